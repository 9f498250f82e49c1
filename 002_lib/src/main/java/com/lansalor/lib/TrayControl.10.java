package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;

/**
 * Java presentation layer for the LansaLor tray icon.<br><br>
 */
public class TrayControl {
		// fields
	private RuntimeActions runtime;
	private Log log;

	private Font font;

		// abstract classes
	private abstract class Action implements Runnable {
		// fields
		private boolean runAsync;

		// constructors
		public Action() {
			runAsync = true;
		}

		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}

		// methods
		public boolean isRunAsync() {
			return runAsync;
		}

		/**
		 * ActionUI subclasses must run on the UI thread, and every other Action must run off it.
		 */
		public final void run() {
			if (this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");
				action();
			}
			else {
				checkUI(false, "Action.run");
				action();
			}
		}

		protected abstract void action();
	}

	private abstract class ActionUI extends Action {
		// constructor
		public ActionUI() {
			super(false);
		}
	}

		// inner classes
	private class AboutDialog {
		// fields
		private TrayView trayView;
		private JDialog dialog;
		private boolean relaunch;
		private boolean dialogRelaunch;
		private boolean populated;
		private Container contentPane;
		private Box labelBox3;
		private int labelPos;
		private Box buttonBox;
		private JLabel panelMessage;

		// constructor
		public AboutDialog(TrayView trayView) {
			this.trayView = trayView;
		}

		// methods
		public synchronized void dispose() {
			checkUI(false, "dispose");
			// After shutdown, no UI work is queued.
			if (!runtime.isShutdown()) {
				invokeUI(new ActionUI() {
					protected void action() {
						if (dialog != null) {
							// The peer is read before dispose() so it can still be handed to
							// disposePeer afterwards.
							ComponentPeer peer = dialog.getPeer();
							dialog.dispose();
							disposePeer(peer);

							// Clearing this state makes the next show() rebuild the dialog from
							// scratch.
							dialog = null;
							dialogRelaunch = false;
							populated = false;
							contentPane = null;
							labelBox3 = null;
							labelPos = 0;
							buttonBox = null;
							panelMessage = null;
						}
					}
				});
			}
		}

		public void show(String serverName, ArrayList<String> aboutInfoList, String hostAndPort) {
			checkUI(false, "show");
			checkApplyRelaunch();
			showDialog(serverName, aboutInfoList, hostAndPort);
		}

		public synchronized void setMessage(final String message) {
			checkUI(false, "setMessage");
			// Before the dialog is built there is no label, so the message is dropped.
			if (panelMessage != null) {
				invokeUI(new ActionUI() {
					protected void action() {
						panelMessage.setText(message);
					}
				});
			}
		}

		public void checkApplyRelaunch() {
			checkUI(false, "checkApplyRelaunch");
			applyRelaunch(trayView.isRelaunchNeeded());
		}

		private synchronized void showDialog(final String serverName,
				final ArrayList<String> aboutInfoList, final String hostAndPort) {
			checkUI(false, "showDialog");
			if (!populated) {
				invokeUI(new ActionUI() {
					protected void action() {
						populateUI(serverName, aboutInfoList, hostAndPort);
						// populateRelaunchUI packs the dialog itself. Otherwise it is packed here.
						if (relaunch) {
							populateRelaunchUI();
						}
						else
							pack();

						// A null reference centres the dialog on the screen.
						dialog.setLocationRelativeTo(null);
					}
				});
				populated = true;
			}

			if (isMacOSX()) {
				activateMacOSX();
			}
			invokeUI(new ActionUI() {
				protected void action() {
					dialog.setVisible(true);
					dialog.toFront();
				}
			});
		}

		private synchronized void applyRelaunch(final boolean relaunch) {
			checkUI(false, "applyRelaunch");
			this.relaunch = relaunch;
			// The UI is changed only when a built dialog shows the other state. Before it is
			// built, the flag is applied at population time.
			if (populated && dialogRelaunch != this.relaunch) {
				invokeUI(new ActionUI() {
					protected void action() {
						populateRelaunchUI();
					}
				});
			}
		}

		private void populateUI(String serverName, ArrayList<String> aboutInfoList, String hostAndPort) {
			checkUI(true, "populateUI");
			dialog = new JDialog((Frame)null, "About " + serverName);
			// Closing goes through windowClosing, so dispose() always resets the fields below.
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			contentPane = dialog.getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

				// create content of labels and button for adding to content pane of dialog
			contentPane.add(Box.createVerticalStrut(15));
			for (int i = 0; i < aboutInfoList.size(); i++) {
				Box box = new Box(BoxLayout.X_AXIS);
				box.add(Box.createHorizontalStrut(20));
				JLabel label = new JLabel(aboutInfoList.get(i));
				label.setFont(font);
				box.add(label);
				box.add(Box.createHorizontalStrut(20));
				contentPane.add(box);
				contentPane.add(Box.createVerticalStrut(2));
			}
			JLabel labelHostAndPort = null;
			// hostAndPort must not be null. An empty string adds no host line, and a colon selects
			// the host-and-port wording.
			if (!"".equals(hostAndPort)) {
				if (hostAndPort.indexOf(':') != -1)
						labelHostAndPort = new JLabel("Running on host and port "+hostAndPort);
				else
						labelHostAndPort = new JLabel("Running on local host "+hostAndPort);
				labelHostAndPort.setFont(font);
			}

			if (labelHostAndPort != null) {
				Box box = new Box(BoxLayout.X_AXIS);
				box.add(Box.createHorizontalStrut(20));
				box.add(labelHostAndPort);
				box.add(Box.createHorizontalStrut(20));
				contentPane.add(Box.createVerticalStrut(15));
				contentPane.add(box);
			}

			// Remember where the relaunch strut and label will be inserted.
			labelPos = contentPane.getComponentCount();
			// A single space rather than empty text keeps a line of height reserved for later
			// messages.
			panelMessage = new JLabel(" ");
			panelMessage.setFont(font);
			panelMessage.setForeground(Color.RED);
			contentPane.add(Box.createVerticalStrut(10));
			Box box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(Box.createHorizontalGlue());
			box.add(panelMessage);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			contentPane.add(box);
			contentPane.add(Box.createVerticalStrut(10));
			JButton buttonClose = new JButton("Close");
			buttonClose.setFont(font);
			buttonClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					runAction(new Action(false) {
						protected void action() {
							dispose();
						}
					});
				}
			});
			final JButton buttonUpdate;
			// This is a lexicographic string comparison: "0.7" passes, "0.5" does not.
			if ("0.6".compareTo(trayView.getControl().getRuntimeVersion()) <= 0) {
			// updates supported on runtimes with version 0.6 or greater
				buttonUpdate = new JButton("Show updates");
				buttonUpdate.setFont(font);
				buttonUpdate.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						runAsync(new Action() {
							protected void action() {
								if (runtime.isShutdown())
										return;

								ArrayList<String> updateNameList = new ArrayList<String>();
								String warning;
								try {
									warning = trayView.getControl().getUpdateNames(updateNameList);
								}
								catch (RuntimeActionException ex) {
								// report runtime error
									warning = ex.getMessage();
									log.reportError(warning);
								}
								catch (RuntimeErrorException ex) {
								// report server error
									trayView.reportServerError(ex);
									return;
								}

								if (warning != null)
										setMessage(warning);
								else {
									String serverName = trayView.getControl().getServerDisplayName();
									trayView.getUpdatesDialog().show(serverName, updateNameList, AboutDialog.this);
								}
							}
						});
					}
				});
			}
			else
					buttonUpdate = null;

			buttonBox = new Box(BoxLayout.X_AXIS);
			buttonBox.add(Box.createHorizontalGlue());
			if (isWindowsLookAndFeel()) {
			// Windows Look and Feel conventions
				buttonBox.add(buttonClose);
				if (buttonUpdate != null) {
					buttonBox.add(Box.createHorizontalStrut(10));
					buttonBox.add(buttonUpdate);
				}
			}
			else {
			// other Look and Feel conventions
				if (buttonUpdate != null) {
					buttonBox.add(buttonUpdate);
					buttonBox.add(Box.createHorizontalStrut(10));
				}
				buttonBox.add(buttonClose);
			}
			buttonBox.add(Box.createHorizontalGlue());
			contentPane.add(buttonBox);
			contentPane.add(Box.createVerticalStrut(10));

			WindowAdapter windowListener = new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					// Once closed, the listener detaches itself so the dialog holds no reference
					// to it.
					e.getWindow().removeWindowListener(this);
				}

				public void windowClosing(WindowEvent e) {
					runAction(new Action(false) {
						protected void action() {
							dispose();
						}
					});
				}

				public void windowOpened(WindowEvent e) {
					// Close is right after the leading glue on Windows and right before the
					// trailing glue otherwise.
					int pos = isWindowsLookAndFeel() ? 1 : buttonBox.getComponentCount()-2;
					JButton buttonClose = (JButton)buttonBox.getComponent(pos);
					dialog.getRootPane().setDefaultButton(buttonClose);
					buttonClose.requestFocus();
				}
			};
			dialog.addWindowListener(windowListener);
		}

		/**
		 * The button indices assume these layouts. Windows: glue, Close, strut, update button,
		 * glue. Other look and feels: glue, update button, strut, Close, glue. With Relaunch
		 * added, Close ends up at index 3 in both layouts.
		 */
		private void populateRelaunchUI() {
			checkUI(true, "populateRelaunchUI");
			if (relaunch) {
			// label and button to relaunch
				JLabel labelRelaunch = new JLabel(
						"<html><center>New updates have been installed. To relaunch the "+
						"runtime and activate these updates, click Relaunch.</center></html>");
				labelRelaunch.setFont(font);
				labelBox3 = new Box(BoxLayout.X_AXIS);
				labelBox3.add(Box.createHorizontalStrut(10));
				labelBox3.add(labelRelaunch);
				labelBox3.add(Box.createHorizontalStrut(10));
				// labelPos was taken before the message area's strut was added, so the strut and
				// the relaunch label sit just above the message line.
				contentPane.add(Box.createVerticalStrut(10), labelPos);
				contentPane.add(labelBox3, labelPos+1);

				JButton buttonRelaunch = new JButton("Relaunch");
				buttonRelaunch.setFont(font);
				buttonRelaunch.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						runAsync(new Action() {
							protected void action() {
								try {
									trayView.getControl().getRuntime().relaunchRuntime();
								}
								catch (RuntimeErrorException ex) {
								// report server error
									trayView.reportServerError(ex);
								}
							}
						});
					}
				});
				if (isWindowsLookAndFeel()) {
				// Windows Look and Feel conventions
					buttonBox.add(buttonRelaunch, 1);
					buttonBox.add(Box.createHorizontalStrut(10), 2);
				}
				else {
				// other Look and Feel conventions
					buttonBox.add(Box.createHorizontalStrut(10), 4);
					buttonBox.add(buttonRelaunch, 5);
				}
				dialog.getRootPane().setDefaultButton(buttonRelaunch);
				buttonRelaunch.requestFocus();
			}
			else {
			// no label or button to relaunch
				JButton buttonClose = (JButton)buttonBox.getComponent(3);
				dialog.getRootPane().setDefaultButton(buttonClose);
				buttonClose.requestFocus();
				// Remove the higher index first so the lower index still points at the component
				// it was meant for.
				contentPane.remove(labelPos+1);
				contentPane.remove(labelPos);
				if (isWindowsLookAndFeel()) {
				// Windows Look and Feel conventions
					buttonBox.remove(2);
					buttonBox.remove(1);
				}
				else {
				// other Look and Feel conventions
					buttonBox.remove(5);
					buttonBox.remove(4);
				}
			}
			dialogRelaunch = relaunch;
			pack();
		}

		/**
		 * The relaunch label is an HTML label that would otherwise lay out on one wide line. For
		 * packing only, it is given a width of 100 and twice its own preferred height (for example
		 * 16 becomes 100x32), so the text wraps onto two lines and the dialog stays narrow. The
		 * size is then reset to null so later layouts compute it again.
		 */
		private void pack() {
			checkUI(true, "pack");
			if (labelBox3 != null) {
				Dimension d = new Dimension(100, 2*labelBox3.getPreferredSize().height);
				labelBox3.setPreferredSize(d);
			}
			dialog.pack();
			if (labelBox3 != null) {
				labelBox3.setPreferredSize(null);
			}
		}
	}
}
