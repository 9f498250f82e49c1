/*
 * Builds the tray-side view of a server: a properties dialog whose tabs edit each property either
 * as one text field or as a list of up to eight fields, a log text area fed in chunks from the
 * runtime, and mouse handling for the tray icon and an update message. Work is wrapped in Action
 * objects that carry an async flag, and ActionUI marks those that belong on the UI side.
 * Action.run passes that distinction to checkUI before calling action(). The log counters are
 * shared between ScheduledUpdateTextArea, which fetches chunks, and UpdateTextArea, which appends
 * them, both under logDataLock. Before a close action runs, unsaved edits in the selected
 * properties tab are offered for saving or discarded.
 */
package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;

public class TrayControl {

	/**
	 * Time step in milliseconds; half of it (15) is added to the current time to form
	 * nextLogTextAreaUpdate when a log chunk leaves data still pending.
	 */
	private static int LOG_UPDATE_INTERVAL = 30;
	private Log log;
	private RuntimeActions runtime;
	private Font font;

	/**
	 * Base unit of work; confirmPropertiesTabCloseUI reads isRunAsync to choose between runAsync
	 * and runAction.
	 */
	private abstract class Action implements Runnable {
		private boolean runAsync;

		public Action() {
			//Default is async
			this.runAsync = true;
		}

		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}

		public boolean isRunAsync() {
			return runAsync;
		}

		/**
		 * Final so no subclass can skip the check: ActionUI instances pass true to checkUI and all
		 * other actions pass false, then action() runs in both cases.
		 */
		@Override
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
	 * Always built with runAsync false; confirmPropertiesTabCloseUI runs these inline instead of
	 * handing them to runAsync or runAction.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}

	private class TrayView implements ServerView {
		private com.lansalor.lib.ServerControl control;

		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		/**
		 * Positions in the runtime's log data: notified is where the next fetch starts, available
		 * is the known end, scheduled is the end covered by a pending update, displayed is the end
		 * already appended, and text before start is trimmed from chunks.
		 */
		private int logDataStart, logDataAvailable, logDataScheduled, logDataNotified, logDataDisplayed;
		private long nextLogTextAreaUpdate, lastLogTextAreaUpdate;
		private Object logDataLock = new Object();

		/**
		 * One entry per tab, matched to the tab pane by selected index; read once into a local
		 * snapshot in confirmPropertiesTabCloseUI.
		 */
		private volatile PropertiesPanelInfo[] panelInfo;

		/**
		 * Must run before any PropertyValueMultiple is built, because its setValue reads
		 * propsDialog.isVisible().
		 */
		private void createPropertiesDialogUI(final String propFile) {
			checkUI(true, "createPropertiesDialogUI");

			propsDialog = new JDialog((Frame)null, propFile + " Server Properties");
			WindowAdapter windowAdapter = new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Built with runAsync false, so after the unsaved-changes check the dispose
					// goes through runAction.
					confirmPropertiesTabCloseUI(new Action(false) {
						@Override
						protected void action() {
							disposePropertiesDialog();
						}
					});
				}
				@Override
				public void windowClosed(WindowEvent e) {
					// Dropping the adapter after close leaves the disposed dialog without a
					// reference to this listener.
					e.getWindow().removeWindowListener(this);
				}
			};
			propsDialog.addWindowListener(windowAdapter);
			// Without this, Swing would hide the dialog before the unsaved-changes prompt could
			// cancel the close.
			propsDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}

		private volatile JDialog propsDialog;

		/**
		 * Compares each non-null value of the selected tab, trimmed, with its initial value; e.g.
		 * "  8080 " against "8080" counts as unchanged. The first difference triggers a
		 * Yes/No/Cancel prompt.
		 */
		private void confirmPropertiesTabCloseUI(final Action closeAction) {
			checkUI(true, "confirmPropertiesTabCloseUI");

			PropertiesPanelInfo[] info = panelInfo;
			if (info != null) {
				boolean changed = false;
				// Component 0 of the content pane is taken as the tab pane; a selected index
				// outside panelInfo skips the check and closes directly.
				JTabbedPane tabPane = (JTabbedPane)propsDialog.getContentPane().getComponent(0);
				int cur = tabPane.getSelectedIndex();
				if (cur >= 0 && cur < info.length) {
					final PropertiesPanelInfo propsInfo = info[cur];
					String[] propNames = propsInfo.getPropertyNames();
					PropertyValue[] propVal = propsInfo.getPropertyValues();
					for(int i = 0; i < propNames.length; i++) {
						if (propVal[i] != null) {
							String value = propVal[i].getValue().trim();
							String init = propVal[i].getInitialValue();
							if (!value.equals(init)) {
								if (!changed) {
									int r = JOptionPane.showConfirmDialog(propsDialog,
										"The current properties tab has unsaved changes. Save all changes?", "Unsaved Property Changes", JOptionPane.YES_NO_CANCEL_OPTION);
									if (r == JOptionPane.YES_OPTION) {
										// Saving runs asynchronously, and the close action follows
										// only if propertiesApply returns true, so a failed save
										// keeps the dialog open.
										runAsync(new Action() {
											@Override
											protected void action() {
												if (propertiesApply(propsInfo)) {
													if (closeAction instanceof ActionUI)
														invokeUI((ActionUI)closeAction);
													else closeAction.run();
												}
											}
										});
										// Closing is left to the async action above, so the code
										// below must not run.
										return;
									} else if (r != JOptionPane.NO_OPTION) {
										return;
									}
									// After answering No once, the remaining changed fields are
									// reset to their initial values without further prompts.
									changed = true;
								}
								propVal[i].setValue(init);
							}
						}
					}
				}
			}

			// ActionUI runs inline because this method is itself UI-side; other actions go to
			// runAsync or runAction according to their flag.
			if (closeAction instanceof ActionUI)
				closeAction.run();
			else if (closeAction.isRunAsync())
				runAsync(closeAction);
			else runAction(closeAction);
		}

		public boolean isRelaunchNeeded() {
			checkUI(false, "isRelaunchNeeded");
			// Runtime versions that come before "0.6", compared part by part, never report a
			// relaunch.
			if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0)
				return false;
			String allPackageStatus;
			// A failed status query is logged or reported and treated as needing no relaunch.
			try {
				allPackageStatus = control.getRuntime().getAllPackageStatus();
			} catch(RuntimeActionException e) {
				log.reportError(e.getMessage());
				return false;
			} catch(RuntimeErrorException e) {
				reportServerError(e);
				return false;
			}
			log.debug("isRelaunchNeeded: allPackageStatus="+allPackageStatus);
			//Entries are groups of three comma-separated fields; the third field holds the status
			int start = 0;
			// Example: "a,1,Installed,b,2,Ready" gives i1=1, i2=3, i3=13, and substring(4,13) is
			// "Installed", so the method returns true; contains() also matches any status text
			// that includes that word.
			for(;;) {
				int i1 = allPackageStatus.indexOf(',', start);
				if (i1 == -1)
					break;
				int i2 = allPackageStatus.indexOf(',', i1+1);
				if (i2 == -1)
					break;
				int i3 = allPackageStatus.indexOf(',', i2+1);
				if (i3 == -1)
					i3 = allPackageStatus.length();
				if (allPackageStatus.substring(i2+1, i3).contains("Installed"))
					return true;
				start = i3 + 1;
			}
			return false;
		}

		/**
		 * Only a single left-button release shows the update check; Throwables are routed to
		 * reportFatalExceptionUI so none escapes the listener, and other events are only traced.
		 */
		private class TrayIconMouseListener implements MouseListener {
			@Override
			public void mousePressed(MouseEvent e) {
				log.trace("Tray icon mouse pressed: "+e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				log.trace("Tray icon mouse released: "+e);
				try {
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1)
						checkUpdatesAvailableMessage();
				} catch(Throwable t) {
					reportFatalExceptionUI(t);
				}
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				log.trace("Tray icon mouse entered: "+e);
			}
			@Override
			public void mouseExited(MouseEvent e) {
				log.trace("Tray icon mouse exited: "+e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				log.trace("Tray icon mouse clicked: "+e);
			}
		}

		/**
		 * Keeps the dialog and caption it was built with so that a left click can pass them to
		 * updateMessageShowUpdates.
		 */
		private class UpdateMessageMouseListener implements MouseListener {
			private JDialog dialog;
			private String caption;

			public UpdateMessageMouseListener(JDialog dialog, String caption) {
				this.dialog = dialog;
				this.caption = caption;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				log.trace("Update message mouse pressed: "+e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				log.trace("Update message mouse released: "+e);
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				log.trace("Update message mouse entered: "+e);
			}
			@Override
			public void mouseExited(MouseEvent e) {
				log.trace("Update message mouse exited: "+e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				log.trace("Update message mouse clicked: "+e);
				try {
					if (e.getButton() == MouseEvent.BUTTON1)
						updateMessageShowUpdates(caption, dialog);
				} catch(Throwable t) {
					reportFatalExceptionUI(t);
				}
			}
		}

		//Pushes pending log data to the text area in chunks, rescheduling itself while data remains
		private class ScheduledUpdateTextArea extends Action {
			public ScheduledUpdateTextArea() {
				super(false);
			}
			@Override
			protected void action() {
				// Each pass fetches at most MAX_LOG_CHUNK characters; with notified at 0 and
				// available at MAX_LOG_CHUNK+100, the first pass fetches MAX_LOG_CHUNK and
				// reschedules, and the second fetches the last 100.
				synchronized(logDataLock) {
					nextLogTextAreaUpdate = 0;
					if (!runtime.isShutdown() && logTextArea != null) {
						int toUpd = logDataAvailable - logDataNotified;
						if (toUpd > MAX_LOG_CHUNK) toUpd = MAX_LOG_CHUNK;
						final int endChunk = logDataNotified + toUpd;
						if (endChunk > logDataScheduled)
							logDataScheduled = endChunk;
						final long lastUpd = System.currentTimeMillis();
						final String newLogData = control.getRuntime().getLogData(logDataNotified, toUpd);
						// The append is wrapped in UpdateTextArea and given to invokeUI, so the
						// text area is touched only by an ActionUI.
						runAction(new Action(false) {
							@Override
							protected void action() {
								invokeUI(new UpdateTextArea(newLogData, endChunk));
							}
						});
						// Advanced after the hand-off so that the next pass starts where this
						// chunk ends.
						logDataNotified = endChunk;
						lastLogTextAreaUpdate = lastUpd;
						// When data remains, scheduled is set to available to record that the rest
						// is covered by the rescheduled pass.
						if (logDataNotified < logDataAvailable) {
							nextLogTextAreaUpdate = lastUpd + LOG_UPDATE_INTERVAL/2;
							logDataScheduled = logDataAvailable;
							runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
						}
					}
				}
			}
		}
		private class UpdateTextArea extends ActionUI {
			private String newLogData;
			private int endChunk;

			public UpdateTextArea(String newLogData, int endChunk) {
				this.newLogData = newLogData;
				this.endChunk = endChunk;
			}
			@Override
			protected void action() {
				synchronized(logDataLock) {
					// Keeps only text at or after logDataStart: endChunk 1200, logDataStart 1100
					// and a 200-character chunk leave the last 100 characters. If endChunk is not
					// past logDataStart, nothing is appended and displayed is unchanged.
					if (endChunk > logDataStart) {
						if (newLogData.length() > endChunk - logDataStart)
							newLogData = newLogData.substring(newLogData.length() - (endChunk - logDataStart));
						synchronized(textAreaLock) {
							if (logTextArea != null) {
								Document doc = logTextArea.getDocument();
								// Removes as many leading characters as are about to be appended;
								// if the removal fails, the append still happens.
								if (doc.getLength() > MAX_LOG_DATA) {
									try {
										//Drop the oldest text to keep the document size bounded
										doc.remove(0, newLogData.length());
									} catch(BadLocationException e) {
									}
								}
								logTextArea.append(newLogData);
							}
						}
						logDataDisplayed = endChunk;
					}
				}
			}
		}

		/**
		 * Shows one label and text field row; field width is clamped to 320..420, e.g. a preferred
		 * 150 becomes 320 and a preferred 600 becomes 420.
		 */
		private class PropertyValueSingle implements PropertyValue {
			private final int MIN_TEXT = 320;
			private final int MAX_TEXT = 420;

			private JTextField textField;
			private String initialValue;

			public PropertyValueSingle(String propName, String propVal, Container tabPane) {
				checkUI(true, "PropertyValueSingle");

				JLabel lab = new JLabel(propName);
				lab.setHorizontalAlignment(SwingConstants.TRAILING);
				lab.setFont(font);
				textField = new JTextField();
				textField.setFont(font);
				// The text is set before measuring so that the preferred width reflects it; the
				// initial value is left to setInitialValue.
				setValue(propVal);
				int prefWidth = textField.getPreferredSize().width;
				int width = prefWidth;
				if (width < MIN_TEXT) width = MIN_TEXT;
				else if (width > MAX_TEXT) width = MAX_TEXT;
				if (width != prefWidth)
					textField.setPreferredSize(new Dimension(width, textField.getPreferredSize().height));
				// The large maximum width lets BoxLayout stretch the field across the row while
				// its height stays at the preferred value.
				textField.setMaximumSize(new Dimension(5000, textField.getPreferredSize().height));
				// When the field is narrower than its text, the caret moves to 0 so that the start
				// of the text is visible.
				if (width < prefWidth)
					textField.setCaretPosition(0);
				Box row = new Box(BoxLayout.X_AXIS);
				row.add(Box.createHorizontalStrut(10));
				row.add(lab);
				row.add(Box.createHorizontalStrut(10));
				row.add(textField);
				row.add(Box.createHorizontalStrut(10));
				tabPane.add(Box.createVerticalStrut(10));
				tabPane.add(row);
			}

			@Override
			public void setHighlight(int line) {
				checkUI(true, "setHighlight");
				if (line != 0) log.println("LansaLor internal error: PropertyValueSingle.setHighlight index not zero");
				textField.setForeground(Color.RED);
			}
			@Override
			public void clearHighlight() {
				checkUI(true, "clearHighlight");
				textField.setForeground(Color.BLACK);
			}

			@Override
			public String getValue() {
				checkUI(true, "getValue");
				return textField.getText();
			}
			@Override
			public void setValue(String value) {
				checkUI(true, "setValue");
				textField.setText(value);
			}

			@Override
			public String getInitialValue() {
				checkUI(true, "getInitialValue");
				return initialValue;
			}
			@Override
			public void setInitialValue(String value) {
				checkUI(true, "setInitialValue");
				initialValue = value;
			}

			@Override
			public int getMaxIndex() {
				checkUI(true, "getMaxIndex");
				return 0;
			}
		}

		/**
		 * Holds a newline-separated value as one row per line, at most eight rows. Each row takes
		 * two tabPane slots (a vertical strut, then the row) starting at componentCount. A row's
		 * component 3 is an inner box holding the field at 0, "-" at 2 and "+" at 4.
		 */
		private class PropertyValueMultiple implements PropertyValue {
			private final int MAX_BOXES = 8;
			private final int MIN_TEXT = 220;
			private final int MAX_TEXT = 300;

			private String propName;
			private Container tabPane;
			private int componentCount;
			private ArrayList<Box> boxes = new ArrayList<Box>();
			private String initialValue;

			public PropertyValueMultiple(String propName, String propVal, Container tabPane) {
				checkUI(true, "PropertyValueMultiple");
				this.propName = propName;
				this.tabPane = tabPane;
				// The tab pane's size at construction marks where this property's rows begin.
				componentCount = tabPane.getComponentCount();
				setValue(propVal);
			}

			@Override
			public void setHighlight(int line) {
				checkUI(true, "setHighlight");
				((JTextField)((Box)boxes.get(line).getComponent(3)).getComponent(0)).setForeground(Color.RED);
			}
			@Override
			public void clearHighlight() {
				checkUI(true, "clearHighlight");
				for(int i = 0; i < boxes.size(); i++)
					((JTextField)((Box)boxes.get(i).getComponent(3)).getComponent(0)).setForeground(Color.BLACK);
			}

			@Override
			public String getValue() {
				checkUI(true, "getValue");
				// Joins the rows with '\n'; blank lines dropped by setValue do not come back, so
				// "a\n\nb" reads back as "a\nb".
				StringBuilder buf = new StringBuilder(((JTextField)((Box)boxes.get(0).getComponent(3)).getComponent(0)).getText());
				for(int i = 1; i < boxes.size(); i++)
					buf.append('\n').append(((JTextField)((Box)boxes.get(i).getComponent(3)).getComponent(0)).getText());
				return buf.toString();
			}
			@Override
			public void setValue(String value) {
				checkUI(true, "setValue");
				//Keep the same label if possible
				JLabel lab = boxes.size() > 0 ? ((JLabel)boxes.get(0).getComponent(1)) : null;
				//Accommodate new set of values
				while (boxes.size() > 0) removeBox(0);
				int to;
				// Example: "" yields one empty row, "a\n" yields just "a", and "a\n\nb" skips the
				// empty middle line because from equals to there and from is not 0.
				for(int from = 0; from == 0 || from < value.length(); from = to+1) {
					if (boxes.size() == MAX_BOXES) {
						log.warning("can't have more than "+MAX_BOXES+" values for property '"+propName+"'");
						break;
					}
					to = value.indexOf('\n',from);
					if (to == -1) to = value.length();
					if (from != to || from == 0)
						addBox(value.substring(from, to), boxes.size(), (boxes.size() == 0) ? lab : null);
				}
				checkButtons();
				if (propsDialog.isVisible()) //handle case where already running and adding
					packPropertiesDialogUI();
			}
			/**
			 * Removes the same index twice: the first call removes the strut and shifts the row
			 * into that slot. For example, componentCount 4 and index 1 remove slot 6 twice.
			 */
			private void removeBox(int index) {
				checkUI(true, "removeBox");
				boxes.remove(index);
				tabPane.remove(componentCount + index*2);
				tabPane.remove(componentCount + index*2);
			}

			@Override
			public String getInitialValue() {
				checkUI(true, "getInitialValue");
				return initialValue;
			}
			@Override
			public void setInitialValue(String value) {
				checkUI(true, "setInitialValue");
				initialValue = value;
			}

			@Override
			public int getMaxIndex() {
				checkUI(true, "getMaxIndex");
				return boxes.size() - 1;
			}

			/**
			 * Relies on "-" being disabled when only one row remains; when the first row goes, the
			 * next row's blank label takes the property name.
			 */
			private void removeValue(Box box) {
				checkUI(true, "removeValue");
				int i = boxes.indexOf(box);
				removeBox(i);
				if (i == 0) //New first row
					((JLabel)boxes.get(0).getComponent(1)).setText(propName);
				checkButtons();
				packPropertiesDialogUI();
			}

			/**
			 * Inserts an empty row right after the clicked one and gives its field focus.
			 */
			private void addValue(Box box) {
				checkUI(true, "addValue");
				int i = boxes.indexOf(box);
				addBox("", i+1, null);
				checkButtons();
				((JTextField)((Box)boxes.get(i+1).getComponent(3)).getComponent(0)).requestFocusInWindow();
				packPropertiesDialogUI();
			}

			//Take care of adjusting tab pane
			private void addBox(String text, int index, JLabel lab) {
				checkUI(true, "addBox");
				//Add in new box
				Box row = new Box(BoxLayout.X_AXIS);
				if (lab == null) {
					lab = new JLabel(index == 0 ? propName : " ");
					lab.setHorizontalAlignment(SwingConstants.TRAILING);
					lab.setFont(font);
					if (index > 0) {
						//Get preferred size of other labels of multi values
						Dimension size = ((JLabel)boxes.get(0).getComponent(1)).getPreferredSize();
						lab.setPreferredSize(size);
						lab.setMinimumSize(size);
						lab.setMaximumSize(size);
					}
				}
				row.add(Box.createHorizontalStrut(10));
				row.add(lab);
				JTextField textField = new JTextField();
				textField.setFont(font);
				textField.setText(text);
				int prefWidth = textField.getPreferredSize().width;
				int width = prefWidth;
				if (width < MIN_TEXT) width = MIN_TEXT;
				else if (width > MAX_TEXT) width = MAX_TEXT;
				if (width != prefWidth)
					textField.setPreferredSize(new Dimension(width, textField.getPreferredSize().height));
				textField.setMaximumSize(new Dimension(5000, textField.getPreferredSize().height));
				if (width < prefWidth)
					textField.setCaretPosition(0);
				final Document doc = textField.getDocument();
				doc.addDocumentListener(new DocumentListener() {
					@Override
					public void changedUpdate(DocumentEvent e) {
					}
					@Override
					public void insertUpdate(DocumentEvent e) {
						// Buttons are rechecked only when a field changes between empty and
						// non-empty: here when the whole text is what was just inserted.
						if (doc.getLength() == e.getLength())
							checkButtons();
					}
					@Override
					public void removeUpdate(DocumentEvent e) {
						if (doc.getLength() == 0)
							checkButtons();
					}
				});
				Box box = new Box(BoxLayout.X_AXIS);
				box.add(textField);
				JButton button = new JButton("-");
				button.setFont(font);
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							removeValue(row);
						} catch(Throwable t) {
							reportFatalExceptionUI(t);
						}
					}
				});
				box.add(Box.createHorizontalStrut(10));
				box.add(button);
				button = new JButton("+");
				button.setFont(font);
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							addValue(row);
						} catch(Throwable t) {
							reportFatalExceptionUI(t);
						}
					}
				});
				box.add(Box.createHorizontalStrut(10));
				box.add(button);
				row.add(Box.createHorizontalStrut(10));
				row.add(box);
				row.add(Box.createHorizontalStrut(10));

				boxes.add(index, row);

				tabPane.add(Box.createVerticalStrut(10), componentCount + index*2);
				tabPane.add(row, componentCount + 1 + index*2);
			}

			/**
			 * Example with rows "a", "", "b": "+" is disabled on row 0 (the next row is empty) and
			 * on row 1 (its own field is empty), and enabled on row 2, where t2 is null.
			 * setEnabled is called only when the state must change.
			 */
			private void checkButtons() {
				checkUI(true, "checkButtons");
				//Update enable/disable of "+" and "-" buttons
				String t1, t2 = ((JTextField)((Box)boxes.get(0).getComponent(3)).getComponent(0)).getText();
				for(int i = 0; i < boxes.size(); i++) {
					//"-" button is enabled if more than one text field
					boolean isEn = boxes.size() == 1;
					Box box = (Box)boxes.get(i).getComponent(3);
					JButton button = (JButton)box.getComponent(2);
					if (isEn == button.isEnabled())
						button.setEnabled(!isEn);
					//"+" button is enabled if below the maximum and neither this text field nor the next is empty
					t1 = t2;
					if (i + 1 < boxes.size())
						t2 = ((JTextField)((Box)boxes.get(i+1).getComponent(3)).getComponent(0)).getText();
					else t2 = null;
					isEn = boxes.size() == MAX_BOXES || "".equals(t1) || "".equals(t2);
					button = (JButton)box.getComponent(4);
					if (isEn == button.isEnabled())
						button.setEnabled(!isEn);
				}
			}
		}
	}

	/**
	 * Per-tab holder; names and values are parallel arrays, and null value entries are skipped by
	 * confirmPropertiesTabCloseUI.
	 */
	private class PropertiesPanelInfo {
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;

		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues,
			JLabel propsMessage, int[] propsErrorIndex)
		{
			this.propertyNames = propertyNames;
			this.propertyValues = propertyValues;
			this.propsMessage = propsMessage;
			this.propsErrorIndex = propsErrorIndex;
		}

		public String[] getPropertyNames() {
			return propertyNames;
		}
		public PropertyValue[] getPropertyValues() {
			return propertyValues;
		}
		public JLabel getPropertiesMessage() {
			return propsMessage;
		}
		public int[] getPropertiesErrorIndex() {
			return propsErrorIndex;
		}
	}

	/**
	 * Common face of single and multi-row editors; line indexes run from 0 to getMaxIndex.
	 */
	private interface PropertyValue {
		void setHighlight(int line);
		void clearHighlight();

		String getValue();
		void setValue(String value);

		String getInitialValue();
		void setInitialValue(String value);

		//Return index of last line
		int getMaxIndex();
	}
}
