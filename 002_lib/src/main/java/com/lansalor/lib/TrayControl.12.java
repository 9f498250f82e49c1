package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.peer.ComponentPeer;
import java.util.Properties;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {

	private static final String[] OK_CANCEL = new String[] { "OK", "Cancel" };

	private Log log;
	private RuntimeActions runtime;
	private Observer trayObserver;
	private Font font;

	/**
	 * Action base class
	 */
	private abstract class Action implements Runnable {
		
		private boolean runAsync;
		
		public Action() {
			runAsync = true;
		}
		
		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}
		
		public boolean isRunAsync() {
			return runAsync;
		}

		@Override
		public final void run() {
			if (this instanceof ActionUI) {
				// ActionUI's must run on the UI thread
				checkUI(true, "ActionUI.run");
				action();
			}
			else {
				// other Actions must run off the UI thread
				checkUI(false, "Action.run");
				action();
			}
		}
		
		protected abstract void action();
	};
	
	/**
	 * Marker base class for Actions which can only be runs on the UI thread
	 */
	private abstract class ActionUI extends Action {
		
		/**
		 * UI actions are never run asynchronously, so this always passes false.
		 */
		public ActionUI() {
			super(false);
		}
	};
	
	/**
	 * Implements the "update avalailable" dialog
	 */
	private class OfferDialog {
		
		private TrayView trayView;
		private JDialog dialog;
		private boolean populated;
		private Action offerViewedAction;
		private Action nextOfferAction;		
		
		public OfferDialog(TrayView trayView) {
			this.trayView = trayView;
		}

		/**
		 * Does nothing once the runtime is shut down, and then leaves the fields as they are.
		 * Otherwise it clears both offer actions, so callers that still need nextOfferAction must
		 * copy it first.
		 */
		public synchronized void dispose() {
			checkUI(false, "dispose");
			if (runtime.isShutdown()) return;
			if (dialog != null) {
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						// The peer is read before dispose() because AWT detaches it from the
						// window on dispose.
						ComponentPeer dialogPeer = dialog.getPeer();
						dialog.dispose();
						disposePeer(dialogPeer); // ensure native peer is disposed of
					}
				});
				// Set only after invokeUI returns, so the UI action must already have run by then
				// or it would see a null dialog.
				dialog = null;
			}
			populated = false;
			offerViewedAction = null;
			nextOfferAction = null;
		}
		
		/**
		 * Shows the update available dialog
		 * @param serverName
		 * @param packageProps
		 * @param updatePackageProps
		 * @param offerViewedAction Action to run once the offer has been viewed
		 * @param nextOfferAction Action to run after the dialog is closed so caller can offer any queued updates
		 */
		public synchronized void show(final String serverName,
				final Properties packageProps, final Properties updatePackageProps, final Action offerViewedAction, final Action nextOfferAction) {
			
			checkUI(false, "show");
			if (runtime.isShutdown()) return;
			// The dialog must be disposed before the new actions are stored, because dispose()
			// nulls both action fields.
			if (populated) dispose();
			this.offerViewedAction = offerViewedAction;
			this.nextOfferAction = nextOfferAction;
			
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					populateUI(serverName, packageProps, updatePackageProps);
				}
			});
			
			// Set only after populateUI has built the dialog, so a later show() knows there is a
			// dialog to dispose.
			populated = true;
			
			if (isMacOSX()) activateMacOSX();
			
			// The dialog is made visible in a second UI action, after the macOS activation, so
			// that it can come to the front.
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					dialog.setVisible(true);
					dialog.toFront();
				}
			});
		}
		
		private synchronized void disposeNextOffer() {
			Action nextOfferAction = this.nextOfferAction; // save next offer action
			dispose(); // this will destroy current offer action
			if (nextOfferAction != null) nextOfferAction.run(); // run the saved next offer action
		}
		
		private synchronized void runOfferViewedAction() {
			// Cleared after running so that closing the dialog after an install only acknowledges
			// the offer once. If run() throws, the field stays set.
			if (offerViewedAction != null) {
				offerViewedAction.run();
				offerViewedAction = null; // action only runnable once
			}
		}
		
		private void populateUI(final String serverName, final Properties packageProps,
				final Properties updatePackageProps) {
			
			checkUI(true, "populateUI");
			
			// calculate appropriate release notes URL from the package name
			final String releaseNotesURL = "http://" + ("MinimStreamer".equals(packageProps.getProperty(".name")) ? "updates-b" : "updates-a") + ".example/relnotes.html";
			
			dialog = new JDialog((Frame)null, serverName + " Update Available");
			// Closing is handled by windowClosing below, which acknowledges the offer and moves on
			// to the next one, rather than closing the window directly.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			Container contentPane = dialog.getContentPane();
			
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			
			JLabel label = new JLabel("<html>The following online update is available for "+ packageProps.getProperty(".name") + " " + packageProps.getProperty(".version") + ":</html>");
			label.setFont(font);
			Box hbox = new Box(BoxLayout.X_AXIS);
			hbox.add(Box.createHorizontalStrut(30));
			hbox.add(label);
			hbox.add(Box.createHorizontalGlue());
			hbox.add(Box.createHorizontalStrut(30));
			contentPane.add(Box.createVerticalStrut(15));
			contentPane.add(hbox);
			
			String updatePackageFile = updatePackageProps.getProperty(".updatePackage");
			String updateLabelText;
			
			// A missing or empty .updatePackage means the offer is shown as a package name and
			// version. Otherwise it is worded as an update to the installed package, e.g. "Name
			// 1.0 update 1.1".
			if (updatePackageFile == null || "".equals(updatePackageFile)) {
				updateLabelText = updatePackageProps.getProperty(".name") + " "
									+ updatePackageProps.getProperty(".version");
			}
			else {
				updateLabelText = packageProps.getProperty(".name") + " "
						+ packageProps.getProperty(".version") + " update "
						+ updatePackageProps.getProperty(".version");
			}

			JLabel updateLabel = new JLabel("<html>"+ updateLabelText + "</html>");
			updateLabel.setFont(font);
			hbox = new Box(BoxLayout.X_AXIS);
			hbox.add(Box.createHorizontalStrut(40));
			hbox.add(updateLabel);
			hbox.add(Box.createHorizontalGlue());
			hbox.add(Box.createHorizontalStrut(30));
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(hbox);
		
			// build release notes link
			final JEditorPane linkPane = new JEditorPane();
			linkPane.setEditorKit(new HTMLEditorKit());
			linkPane.setEditable(false);
			linkPane.setOpaque(false);
			linkPane.setText("Please install this update to ensure you have the latest fixes. For more information, see "
								+"<a href=\""+ releaseNotesURL + "\">this page</a>.");
			// The HTML pane does not take the Swing font, so a stylesheet rule makes the link text
			// match the labels.
			String fontrule = "body { font-family: "+ font.getFamily() +"; font-size: "+ font.getSize() +"pt; }";
			StyleSheet styles = ((HTMLDocument)linkPane.getDocument()).getStyleSheet();
			styles.addRule(fontrule);
			styles.addRule("a { text-decoration: none; color: blue }");
			linkPane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
							Desktop.isDesktopSupported()) {
						// Failures to open the browser are ignored and leave the dialog unchanged.
						try { Desktop.getDesktop().browse(e.getURL().toURI()); } catch (Exception ex) {}
					}
				}
			});
			// The size is derived from the first label. A 300x16 label gives a 320x42 pane, room
			// for two lines of text.
			linkPane.setPreferredSize(new Dimension(label.getPreferredSize().width + 20,
												   (label.getPreferredSize().height * 2) + 10));
			
			hbox = new Box(BoxLayout.X_AXIS);
			hbox.add(Box.createHorizontalStrut(27));
			hbox.add(linkPane);
			hbox.add(Box.createHorizontalGlue());
			hbox.add(Box.createHorizontalStrut(30));
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(hbox);
			
			hbox = new Box(BoxLayout.X_AXIS);
			hbox.add(Box.createHorizontalStrut(30));
			hbox.add(Box.createHorizontalGlue());
			// A single space rather than an empty string keeps the label's height, so the layout
			// does not jump when a message appears.
			final JLabel offerMessage = new JLabel(" ");
			offerMessage.setFont(font);
			offerMessage.setForeground(Color.RED);
			hbox.add(offerMessage);
			hbox.add(Box.createHorizontalGlue());
			hbox.add(Box.createHorizontalStrut(30));
			contentPane.add(hbox);
			
			final JButton remindButton = new JButton("Remind me later");
			remindButton.setFont(font);
			remindButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					log.debug("closing offer dialog");
					// The default Action runs off the UI thread, so the offer acknowledgement and
					// the next offer never block Swing.
					runAsync(new Action() {
						@Override
						protected void action() {
							runOfferViewedAction();
							disposeNextOffer();
						}
					});
				}
			});
			
			final JButton installButton = new JButton("Install now");
			installButton.setFont(font);
			
			final String packageName = updatePackageProps.getProperty(".package");
			
			installButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					runAsync(new Action() {
						@Override
						protected void action() {
							try {
								installButton.setEnabled(false);
								remindButton.setEnabled(false);
								offerMessage.setText(" ");
								runOfferViewedAction(); // send acknowledgement now when install button clicked
								// Starts as -1 so that anything other than an explicit OK counts
								// as a cancel. It is read only after invokeUI returns.
								final int[] result = new int[] { -1 };
								invokeUI(new ActionUI() {
									@Override
									protected void action() {
										result[0] = showConfirmDialog(dialog,
												"Package '"+ packageName +"' will be installed. Continue with installation?",
												"Confirm Package Installation",
												JOptionPane.OK_CANCEL_OPTION);
										if (result[0] == JOptionPane.OK_OPTION) {
											offerMessage.setText("Installing package '"+ packageName +"'....");
										}
									}
								});
								if (result[0] != JOptionPane.OK_OPTION) { // install not confirmed
									installButton.setEnabled(true);
									remindButton.setEnabled(true);
									return;
								}
								installOffer(packageName, serverName, offerMessage, installButton, remindButton);
							}
							catch (Throwable th) {
								reportFatalExceptionUI(th);
							}
						}
					});
				}
			});
			
			hbox = new Box(BoxLayout.X_AXIS);
			hbox.add(Box.createHorizontalGlue());
			// Windows puts the confirming button first. Other look-and-feels put it last.
			if (isWindowsLookAndFeel()) {
				hbox.add(installButton);
				hbox.add(Box.createHorizontalStrut(10));
				hbox.add(remindButton);
			}
			else {
				hbox.add(remindButton);
				hbox.add(Box.createHorizontalStrut(10));
				hbox.add(installButton);
			}
			hbox.add(Box.createHorizontalGlue());
			
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(hbox);
			contentPane.add(Box.createVerticalStrut(10));

			WindowListener windowListener = new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					runAsync(new Action() {
						@Override
						protected void action() {
							runOfferViewedAction();
							disposeNextOffer();
						}
					});
				}
				@Override
				public void windowOpened(WindowEvent e) {
					dialog.getRootPane().setDefaultButton(installButton);
					installButton.requestFocus();
				}
				@Override
				public void windowClosed(WindowEvent e) {
					// Dropping the listener releases its references to the buttons and the dialog.
					e.getWindow().removeWindowListener(this); // removes reference to window
				}
			};
			dialog.addWindowListener(windowListener);
			
			dialog.pack();
			dialog.setLocationRelativeTo(null);
		}
		
		private void installOffer(final String packageName,
		                          final String serverName,
								  final JLabel offerMessage,
								  final JButton installButton,
								  final JButton remindButton) {

			checkUI(false, "installOffer");
			
			// show warning and cancel if package license check fails
			String msgText = trayView.getControl().checkPackageLicense(packageName);
			// A non-null message means the license check failed. The message is shown, the buttons
			// are re-enabled and nothing is installed.
			if (msgText != null) {
				final String msgTextFinal = msgText;
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						offerMessage.setText(msgTextFinal);
						installButton.setEnabled(true);
						remindButton.setEnabled(true);
					}
				});
				return;
			}

			String removalPackage = null;
			msgText = null;

			try {
				log.debug("installOffer: calling installPackage for " + packageName);
				trayView.getControl().installPackage(packageName, trayObserver != null);
			}
			catch (RuntimeActionException ex) {
				// Code 844 carries the name of the conflicting package as format value 0. Any
				// other code, or 844 without a name, is reported as an ordinary install error.
				if (ex.getCode() == 844) // existing package must be removed first
					removalPackage = ex.getFormatValue(0);
				if (removalPackage == null) {
					msgText = ex.getMessage();
					log.reportError(msgText);
				}
			}
			catch (RuntimeErrorException re) {
				// Server errors go to the tray view and return without re-enabling the buttons.
				trayView.reportServerError(re);
				return;
			}

			if (removalPackage != null) { // ask for confirmation before removing package
				
				final String removalPackageFinal = removalPackage; // for inner class access
				final int[] result = new int[]{ -1 }; // store result in array because inner class
				
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						// OK_CANCEL[0] ("OK") sits at index 0, the same value as
						// JOptionPane.OK_OPTION, which the check below depends on.
						result[0] = showOptionDialog(dialog,
								"Installing package '"+ packageName +"' will remove package '" +
								removalPackageFinal + "'. Do you want to do this?",
								"Confirm removal of existing package",
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
								null, OK_CANCEL, OK_CANCEL[0]);
					}
				});
				
				if (result[0] == JOptionPane.OK_OPTION) { // removal option selected
					// Cleared here so that only a failure of the removal or of the retried install
					// leaves a message.
					msgText = null;
					try {
						log.debug("installOffer: calling removePackage for " + removalPackage);
						trayView.getControl().getRuntime().removePackage(removalPackage);
						log.debug("installOffer: calling installPackage for " + packageName);
						trayView.getControl().installPackage(packageName, trayObserver != null);
					}
					catch (RuntimeActionException ex) {
						msgText = ex.getMessage();
						log.reportError(msgText);
					}
					catch (RuntimeErrorException re) {
						trayView.reportServerError(re);
						return;
					}
				}
				else { // no package removal done
					msgText = "Install operation cancelled";
				}
			}
			
			if (msgText != null) { // install warning/error message
				final String msgTextFinal = msgText;
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						offerMessage.setText(msgTextFinal);
						installButton.setEnabled(true);
						remindButton.setEnabled(true);
					}
				});
				return;
			}
			else { // install succeeded
				// prompt user to relaunch server now or later
				final int[] result = new int[]{ -1 }; // store result in an array because inner class
				
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						result[0] = showConfirmDialog(dialog,
								"Update '"+ packageName +"' has been installed successfully." +
								" Relaunch "+ serverName +" now to activate this update?",
								"Confirm "+ serverName +" Relaunch",
								JOptionPane.OK_CANCEL_OPTION);
					}
				});

				// The dialog is closed and any queued offer started whatever the relaunch answer,
				// and before a relaunch is attempted.
				disposeNextOffer();

				if (result[0] == JOptionPane.OK_OPTION) {
					try {
						trayView.getControl().getRuntime().relaunchRuntime();
					}
					catch (RuntimeErrorException re) {
						trayView.reportServerError(re);
					}
				}
			}
		}
	}

	/**
	 * Interface for all UI items whose value can be highlighted for errors.
	 */
	private static interface PropertyValue {
		/**
		 * Sets error highlighting for this value
		 * @param imageindex index used in highlighting
		 */
		void setHighlight(int imageindex);
		/**
		 * Clears any error highlighting for this value
		 */
		void clearHighlight();
		/**
		 * Gets the current value
		 * @return the current value
		 */
		String getValue();
		/**
		 * Sets the current value
		 * @param value the current value
		 */
		void setValue(String value);
		/**
		 * Gets the initial value
		 * @return the initial value
		 */
		String getInitialValue();
		/**
		 * Sets the initial value
		 * @param initialValue the initial value
		 */
		void setInitialValue(String initialValue);
		/**
		 * Gets the largest highlight index value.
		 * @return the largest index value
		 */
		int getMaxIndex();
	}
}
