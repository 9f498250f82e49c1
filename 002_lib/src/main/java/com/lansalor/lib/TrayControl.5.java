package com.lansalor.lib;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.Document;
import org.jminim.Log;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {

	/**
	 * Minimum gap between text area refreshes.
	 */
	private static int LOG_UPDATE_INTERVAL = 30; // Milliseconds

	private Log log;
	private RuntimeActions runtime;
	private Observer trayObserver;
	private TrayView defaultTray;
	private Font font;
	private String programName;

	private abstract class Action implements Runnable {

		private boolean runAsync;

		public Action() {
			this.runAsync = true;
		}

		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}

		public boolean isRunAsync() {
			return runAsync;
		}

		/**
		 * ActionUI instances must run on the UI thread and all others off it; checkUI enforces
		 * this before the action runs.
		 */
		public final void run() {
			if (this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");
				action();
			} else {
				checkUI(false, "Action.run");
				action();
			}
		}

		protected abstract void action();
	}


	/**
	 * Never async; these actions are meant for the UI thread.
	 */
	private abstract class ActionUI extends Action {

		public ActionUI() {
			super(false);
		}

	}


	private interface PropertyValue {

		public void setHighlight(int index); // assumes UI thread

		public void clearHighlight(); // assumes UI thread

		public String getValue();

		public void setValue(String value);

		public String getInitialValue();

		public void setInitialValue(String value);

		public int getMaxIndex(); // assumes UI thread
	}


	private class PropertiesPanelInfo {

		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex; // no errors if -1

		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues, JLabel propsMessage, int[] propsErrorIndex) {
			this.propertyNames = propertyNames;
			this.propertyValues = propertyValues;
			this.propsMessage = propsMessage;
			this.propsErrorIndex = propsErrorIndex;
		}

		public String[] getPropertyNames()       { return propertyNames; }
		public PropertyValue[] getPropertyValues() { return propertyValues; }
		public JLabel getPropertiesMessage()     { return propsMessage; }
		public int[] getPropertiesErrorIndex()   { return propsErrorIndex; }
	}

	
	private class TrayView implements ServerView {

		private ServerControl control;
		private TrayIcon trayIcon;
		private java.awt.SystemTray tray;
		private OfferDialog offerDialog;
		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		private int logDataStart; // The displayed log information starts at this offset
		private int logDataDisplayed; // logDataDisplayed - logDataStart is the length of the information in logTextArea.getText()
		private Object logDataLockSD = new Object(); // lock on SwingDispatcher 
		private int logDataAvailable; // last offset available
		private int logDataScheduled; // final offset for a scheduled update; will be different from logDataAvailable if multiple updates
		private int logDataNotified; // last offset notified
		private long nextLogTextAreaUpdate; // next time in milliseconds when the text area should be updated (0 if no outstanding "delayed" update)
		private long lastLogTextAreaUpdate; // last time in milliseconds when the text area was updated
		private Object logDataLock = new Object(); // lock on control.getLogData()
		private Action currentUpdateOfferAction; // If non-null, the first Action on the offerDialog list

		@Override
		public void offerUpdates(ArrayList<UpdateOffer> updateOffers) {
			checkUI(false, "offerUpdates");
			if (runtime.isShutdown()) {
				return;
			}
			// Offers are shown only after the license is accepted. Declining ends the call; a
			// failure while recording acceptance is ignored and the offers are still shown.
			if (!control.checkServerLicense()) {
				try {
					if (!approveServerLicense()) {
						return;
					}
					control.setServerLicenseAccepted();
				} catch (RuntimeErrorException e) { }
			}
			int size = updateOffers.size();
			Action[] offerViewedActions = new Action[size];
			Action[] offerDialogActions = new Action[size + 1];

			final Action[] currentActionFinal;
			if (size > 0) {
				currentActionFinal = null;
				// Tail of the chain: once every offer has been shown, the server is asked to check
				// for offers again.
				offerDialogActions[size] = new Action() {
					public void action() {
						log.debug("calling control.checkUpdateReminder");
						try {
							control.checkUpdateOffers();
						} catch (RuntimeErrorException e) { }
					}
				};
			} else {
				// With no offers the chain is only this tail action, so it must remove itself; the
				// one-element array is filled in under the lock below, once offerDialogActions[0]
				// exists.
				currentActionFinal = new Action[1];
				final Action[] currentActionFinal1 = currentActionFinal;
				offerDialogActions[size] = new Action() {
					public void action() {
						log.debug("TrayView.offerUpdates " + control.getServerDisplayName() + ": calling removeUpdateOfferAction currentActionFinal[0]=" + currentActionFinal1[0]);
						removeUpdateOfferAction(currentActionFinal1[0]);
						Action delayedAction = new Action(false) {
							public void action() {
								log.debug("running delayedAction");
								runtime.runAsync(new Action() {
									public void action() {
										log.debug("calling control.checkUpdateReminder");
										try {
											control.checkUpdateReminder();
										} catch (RuntimeErrorException e) { }
									}
								});
							}
						};
						// Spreads reminders over 30 to 90 seconds in steps of 10; for example, a
						// clock value with remainder 4 modulo 7 gives 10 * (3 + 4) = 70 seconds.
						int delaySeconds = 10 * (3 + (int) (System.currentTimeMillis() % 7));
						long delayTime = System.currentTimeMillis() + (delaySeconds * 1000);
						runtime.runAction(delayedAction, delayTime);					
					}
				};
			}

			// Built from the end backwards so each dialog action can capture the next action,
			// which already exists, and the viewed-marker for its own offer.
			for (int i = size - 1; i >= 0; i--) {
				UpdateOffer updateOffer = updateOffers.get(i);
				final String serverName = updateOffer.getServerName();
				final Properties packageProps = updateOffer.getPackageProps();
				final Properties updatePackageProps = updateOffer.getUpdatePackageProps();
				final UpdateOffer updateOfferFinal = updateOffer;
				offerViewedActions[i] =new Action() {
					public void action() {
						try {
							updateOfferFinal.writeOfferViewed();
						} catch (RuntimeErrorException e) {
							reportServerError(e);
						}
					}
				};
				final Action offerViewedAction = offerViewedActions[i];
				final Action nextOfferAction = offerDialogActions[i + 1];
				offerDialogActions[i] = new Action() {
					public void action() {
						offerDialog.show(serverName, packageProps, updatePackageProps, offerViewedAction, nextOfferAction);
					}
				};
			}

			// Only one offer chain is active per view: any pending chain is removed before the new
			// head is started.
			synchronized (this) {
				if (currentUpdateOfferAction != null) {
					log.debug("TrayView.offerUpdates " + control.getServerDisplayName() + 
												": calling removeUpdateOfferAction currentUpdateOfferAction=" + currentUpdateOfferAction);
					removeUpdateOfferAction(currentUpdateOfferAction);
				}
				currentUpdateOfferAction = offerDialogActions[0];
				if (currentActionFinal != null) {
					currentActionFinal[0] = currentUpdateOfferAction;
				}
				log.debug("TrayView.offerUpdates " + control.getServerDisplayName() + 
											": calling beginUpdateOfferAction currentUpdateOfferAction=" + currentUpdateOfferAction);
				beginUpdateOfferAction(currentUpdateOfferAction);
			}
			log.debug("TrayView: returning from offerUpdates method");
		}

		private void showUpdatesAvailableMessage() {
			checkUI(false, "showUpdatesAvailableMessage");
			invokeUI(new ActionUI() {
				public void action() {
					TrayIcon trayIcon = null;
					// The default view has no icon of its own and uses the first icon in the
					// system tray, if any.
					if (TrayView.this != defaultTray) {
						trayIcon = TrayView.this.trayIcon;
					} else if (tray != null) {
						java.awt.TrayIcon[] trayIcons = tray.getTrayIcons();
						if (trayIcons.length > 0) {
							trayIcon = trayIcons[0];
						}
					}
					if (trayIcon != null) {
						log.debug("TrayView: displaying tray icon updates available message");
						String message = "Click here for details.";
						if (isMacOSX()) {
							// The version strings are compared lexicographically; below "1.7" on
							// macOS the balloon gets no body text.
							if ("1.7".compareTo(getJavaProperty("java.runtime.version")) > 0) {
								message = null;
							}
						}
						final String title;
						if (TrayView.this != defaultTray || (trayObserver == null)) {
							title = "LansaLor updates are available";
						} else {
							title = "MinimWatch updates are available";
						}
						if (isMacOSX()) {
							addToolkitWindowListener(title);
						} else if ("LansaLor updates are available".equals(title)) {
							setServerUpdatesAvailableMessage(true);
						} else {
							setWatchUpdatesAvailableMessage(true);
						}
						trayIcon.displayMessage(title, message, java.awt.TrayIcon.MessageType.NONE);
					}
				}
			});
		}

		@Override
		public void updateLog(int logDataSize) {
			TextAreaUpdates textAreaUpdates = null;
			synchronized (logDataLock) {
				if (logDataSize > logDataAvailable) {
					logDataAvailable = logDataSize;
				}
				// Logical log data is read in chunks of at most 30000 characters, no more often
				// than every LOG_UPDATE_INTERVAL ms. For example, with logDataNotified 0 and 70000
				// available, 0 to 30000 is read now; unless 30 ms pass, the rest is left to one
				// delayed update.
				while (!runtime.isShutdown() && (logTextArea != null) && (logDataScheduled < logDataAvailable)) {
					long time = System.currentTimeMillis();
					// When a delayed update is pending, only the target offset moves forward; that
					// update picks up the rest.
					if (nextLogTextAreaUpdate > 0) {
						// An update is already scheduled
						logDataScheduled = logDataAvailable;
					} else if (time >= lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL) {
						int maxLogDocumentSize = 30000;
						int requestLen = logDataAvailable - logDataNotified;
						if (requestLen > maxLogDocumentSize) {
							// Break a large log update into smaller text area updates
							requestLen = maxLogDocumentSize;
						}
						int endChunk = logDataNotified + requestLen;
						if (endChunk > logDataScheduled) {
							logDataScheduled = endChunk;
						}
						String newLogData = control.getRuntime().getLogData(logDataNotified, requestLen);
						logDataNotified = endChunk;
						lastLogTextAreaUpdate = time;
						if (textAreaUpdates == null) {
							textAreaUpdates = new TextAreaUpdates(newLogData, endChunk);
						} else {
							textAreaUpdates.addUpdate(newLogData, endChunk);
						}
					} else {
						nextLogTextAreaUpdate = lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL;
						logDataScheduled = logDataAvailable;
						runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
					}
				}
			}
			// The UI update is queued after logDataLock is released, so the text area is never
			// updated while that lock is held.
			if (textAreaUpdates != null) {
				runUI(textAreaUpdates);
			}
		}

		private class TextAreaUpdates extends ActionUI {

			private String newLogData;
			private int endChunk;
			private ArrayList<TextAreaUpdate> updateList;
				
			public TextAreaUpdates(String newLogData, int endChunk) {
				this.newLogData = newLogData;
				this.endChunk  = endChunk;
			}

			public synchronized void addUpdate(String newLogData, int endChunk) {
				if (updateList == null) {
					updateList = new ArrayList<TextAreaUpdate>();
				}
				updateList.add(new TextAreaUpdate(newLogData, endChunk));
			}

			public synchronized void action() {
				synchronized (logDataLockSD) {
					if (updateList == null) {
						updateTextArea(newLogData, endChunk);
					} else {
						updateTextArea(newLogData, endChunk);
						for (int i = 0; i < updateList.size(); i++) {
							updateList.get(i).doUpdate();
						}
					}
				}
			}

		}

		@Override
		public void updateLogStart(int logDataStartIn) {
			checkUI(false, "updateLogStart");
			invokeUI(new ActionUI() {
				public void action() {
					synchronized (logDataLockSD) {
						// The start offset only moves forward; older or repeated notifications are
						// ignored.
						if (logDataStartIn > logDataStart) {
							logDataStart = logDataStartIn;
							synchronized (textAreaLock) {
								Document logDocument = logTextArea.getDocument();
								// The document holds offsets logDataDisplayed - length up to
								// logDataDisplayed. For example, displayed 50000 and length 20000
								// means it starts at 30000; a new start of 35000 removes 5000
								// leading characters.
								if (logDataStart > logDataDisplayed - logDocument.getLength()) {
									int excess = (logDataStart + logDocument.getLength()) - logDataDisplayed;
									if (excess > logDocument.getLength()) {
										// Remove at most the whole document
										excess = logDocument.getLength();
									}
									if (excess > 0) {
										try {
											logDocument.remove(0, excess);
										} catch (javax.swing.text.BadLocationException e) {
											// ignore
										}	
									}
								}
							}
						}
					}
				}
			});
		}

		@Override
		public File getContentDir() {
			checkUI(false, "getContentDir");
			// A one-element array carries the selection out of the UI action; it stays null when
			// no directory is approved.
			final File[] contentDir = new File[1];
			invokeUI(new ActionUI() {
				public void action() {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setDialogTitle("LansaLor: Select Content Directory");
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fileChooser.setApproveButtonText("Select");
					if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
						contentDir[0] = fileChooser.getSelectedFile();
					}
				}
			});
			return contentDir[0];
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		private PropertiesPanelInfo initPropsPanelUI(final JPanel propertiesPanel, String contentDir, final String[] propertyNames, final String[] propertyInitValues) {
			checkUI(true, "initPropsPanelUI");
			propertiesPanel.setLayout(new BoxLayout(propertiesPanel, BoxLayout.Y_AXIS));
			JLabel headerLabel = new JLabel("Enter updated values and click Apply or OK to save changes:");
			headerLabel.setFont(font);
			javax.swing.Box headerBox = new javax.swing.Box(BoxLayout.X_AXIS);
			headerBox.add(Box.createHorizontalStrut(10));
			headerBox.add(headerLabel);
			headerBox.add(Box.createHorizontalGlue());
			headerBox.add(Box.createHorizontalStrut(10));
			propertiesPanel.add(Box.createVerticalStrut(10));
			propertiesPanel.add(headerBox);
			// Each property is expected to add two components, with its Box second; the sizing
			// loop below steps by 2 from the first Box.
			int firstPropIndex = propertiesPanel.getComponentCount() + 1;
			int maxPreferredWidth = 0;
			int maxPreferredHeight = 0;
			PropertyValue[] propertyValues = new PropertyValue[propertyNames.length];
			for (int i = 0; i < propertyNames.length; i++) {
				if (true) {
					if ("contentDir".equals(propertyNames[i])) {
						propertyValues[i] = new PropertyValueMultiple(propertyNames[i], propertyInitValues[i], propertiesPanel);
					} else {
						propertyValues[i] = new PropertyValueSingle(propertyNames[i], propertyInitValues[i], propertiesPanel);
					}
					// The baseline is taken from the field itself, so propertiesApply compares
					// against the displayed form rather than the raw input.
					propertyValues[i].setInitialValue(propertyValues[i].getValue());
					Box propBox = (Box) propertiesPanel.getComponent(propertiesPanel.getComponentCount() - 1);
					Component propValue = propBox.getComponent(1);
					Dimension prefSize = propValue.getPreferredSize();
					if (prefSize.width > maxPreferredWidth) {
						maxPreferredWidth = prefSize.width;
					}
					if (prefSize.height > maxPreferredHeight) {
						maxPreferredHeight = prefSize.height;
					}
				}
			}
			// All value components get the largest preferred size, so the fields line up in a
			// column; component 1 of each Box must be a JLabel.
			for (int i = firstPropIndex; i < propertiesPanel.getComponentCount(); i += 2) {
				Box propBox = (Box) propertiesPanel.getComponent(i);
				Component propValue = propBox.getComponent(1);
				Dimension propValueSize = new Dimension(maxPreferredWidth, maxPreferredHeight);
				((JLabel) propValue).setPreferredSize(propValueSize);
				((JLabel) propValue).setMinimumSize(propValueSize);
				((JLabel) propValue).setMaximumSize(propValueSize);
			}
			Box propsMessageBox = new Box(BoxLayout.X_AXIS);
			propsMessageBox.add(Box.createHorizontalStrut(10));
			propsMessageBox.add(Box.createHorizontalGlue());
			final JLabel propsMessage = new JLabel(" ");
			propsMessage.setFont(font);
			propsMessage.setForeground(Color.RED);
			propsMessageBox.add(propsMessage);
			propsMessageBox.add(Box.createHorizontalGlue());
			propsMessageBox.add(Box.createHorizontalStrut(10));
			propertiesPanel.add(Box.createVerticalStrut(10));
			propertiesPanel.add(propsMessageBox);
			// A one-element array lets the UI actions share the index of the highlighted property;
			// -1 means no highlight.
			final int[] propsErrorIndex = new int[1];
			propsErrorIndex[0] = -1;
			final PropertiesPanelInfo propsInfo = new PropertiesPanelInfo(propertyNames, propertyValues, propsMessage, propsErrorIndex);
			JButton applyButton = new JButton("Apply");
			applyButton.setFont(font);
			applyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Apply and OK run propertiesApply off the UI thread because it makes repeated
					// invokeUI round trips and saves to the server.
					runAsync(new Action() {
						public void action() {
							propertiesApply(propsInfo);
						}
					});
				}
			});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.setFont(font);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					runAction(new Action(false) {
						public void action() {
							disposePropertiesDialog();
						}
					});
				}
			});
			JButton okButton = new JButton("OK");
			okButton.setFont(font);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					runAsync(new Action() {
						public void action() {
							// The dialog closes only when every changed property was saved.
							if (propertiesApply(propsInfo)) {
								disposePropertiesDialog();
							}
						}
					});
				}
			});
			javax.swing.Box okApplyCancelBox = new javax.swing.Box(BoxLayout.X_AXIS);
			okApplyCancelBox.add(Box.createHorizontalGlue());
			// The button order depends on the look and feel; Apply and OK take Cancel's preferred
			// size so all three match.
			if (isWindowsLookAndFeel()) {
				okApplyCancelBox.add(okButton);
				okApplyCancelBox.add(Box.createHorizontalStrut(10));
				okApplyCancelBox.add(cancelButton);
				okApplyCancelBox.add(Box.createHorizontalStrut(10));
				okApplyCancelBox.add(applyButton);
			} else {
				okApplyCancelBox.add(applyButton);
				okApplyCancelBox.add(Box.createHorizontalStrut(10));
				okApplyCancelBox.add(cancelButton);
				okApplyCancelBox.add(Box.createHorizontalStrut(10));
				okApplyCancelBox.add(okButton);
			}
			okApplyCancelBox.add(Box.createHorizontalGlue());
			Dimension maxSize = cancelButton.getPreferredSize();
			applyButton.setPreferredSize(maxSize);
			applyButton.setMinimumSize(maxSize);
			applyButton.setMaximumSize(maxSize);
			okButton.setPreferredSize(maxSize);
			okButton.setMinimumSize(maxSize);
			okButton.setMaximumSize(maxSize);
			propertiesPanel.add(Box.createVerticalStrut(10));
			propertiesPanel.add(okApplyCancelBox);
			propertiesPanel.add(Box.createVerticalStrut(5));
			return propsInfo;
		}

		private boolean propertiesApply(final PropertiesPanelInfo propsInfo) {
			checkUI(false, "propertiesApply");
			final String[] propertyNames = propsInfo.getPropertyNames();
			final PropertyValue[] propertyValues = propsInfo.getPropertyValues();
			final JLabel propsMessage = propsInfo.getPropertiesMessage();
			final int[] propsErrorIndex = propsInfo.getPropertiesErrorIndex();
			// The previous error message and highlight are cleared before validation starts, so
			// only the current failure is shown.
			invokeUI(new ActionUI() {
				public void action() {
					propsMessage.setText(" ");
					if (propsErrorIndex[0] != -1) {
						int i = propsErrorIndex[0];
						propertyValues[i].clearHighlight();
						propsErrorIndex[0] = -1;
					}
				}
			});
			for (int i = 0; i < propertyNames.length; i++) {
				final int iFinal = i;
				if (propertyValues[iFinal] != null) {
					final String[] values = new String[2];
					invokeUI(new ActionUI() {
						public void action() {
							values[0] = propertyValues[iFinal].getValue().trim();
							values[1] = propertyValues[iFinal].getInitialValue();
						}
					});
					String propValue = values[0];
					// Only changed values are saved. Properties are saved in order and the loop
					// stops at the first failure, so earlier changes stay saved.
					if (!values[1].equals(propValue)) {
						int valueIndex = 0;
						String errorMsg;
						try {
							errorMsg = control.saveProperty(propertyNames[iFinal], propValue);
							// An empty message means success. The stored value is read back
							// because the server may normalize it; the field shows it and it
							// becomes the new baseline for change detection.
							if ("".equals(errorMsg)) {
								String newValue = control.getProperty(propertyNames[iFinal]).trim();
								final String newValueFinal = newValue;
								final String propValueFinal = propValue;
								invokeUI(new ActionUI() {
									public void action() {
										if (!newValueFinal.equals(propValueFinal)) {
											propertyValues[iFinal].setValue(newValueFinal);
										}
										propertyValues[iFinal].setInitialValue(newValueFinal);
									}
								});
							} else {
								// errorMsg is non-empty here. A leading "{n}" names the part of
								// the value at fault: "{2}bad path" highlights index 2 and shows
								// "bad path". The prefix is kept in the message when n is not a
								// number or exceeds getMaxIndex.
								if ((errorMsg.charAt(0) == '{')) {
									int indexEnd = errorMsg.indexOf('}', 1); 
									if (indexEnd > 1) {
										int errIndex = -1;
										try {
											errIndex = new Integer(errorMsg.substring(1, indexEnd));
										} catch (NumberFormatException e) { }
										if (errIndex >= 0) {
											final int[] maxIndex = new int[1];
											invokeUI(new ActionUI() {
												public void action() {
													maxIndex[0] = propertyValues[iFinal].getMaxIndex();
												}
											});
											if (errIndex <= maxIndex[0]) {
												// Valid error index for property value
												valueIndex = errIndex;
												errorMsg = errorMsg.substring(indexEnd + 1);
											}
										}
									}
								}
							}
						} catch (RuntimeErrorException e) {
							log.reportError(e.getMessage());
							showMessage("Unable to save updated property: see " + programName + " log for details"); 
							if (trayObserver != null) {
								trayObserver.refresh();
							}
							return false;
						}
						if (!"".equals(errorMsg)) {
							final String errorMsgFinal = errorMsg;
							final int valueIndexFinal = valueIndex;
							invokeUI(new ActionUI() {
								public void action() {
									propsMessage.setText(errorMsgFinal + "; correct highlighted value and retry");
									propertyValues[iFinal].setHighlight(valueIndexFinal);
									propsErrorIndex[0] = iFinal;
								}
							});
							return false;
						}
					}
				}
			}
			return true;
		}

	}

}
