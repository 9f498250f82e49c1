package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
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
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {
	private static final String[] OK_CANCEL = {"OK", "Cancel"};

	/**
	 * Work unit whose thread is enforced in run(): ActionUI subclasses pass true to checkUI, all
	 * others pass false, so each action() body stays on its own side of the UI thread.
	 */
	private abstract class Action implements Runnable {
		private boolean runAsync;
		
		public Action() {
			this.runAsync = true;
		}
		
		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}
		
		public boolean isRunAsync() {
			return this.runAsync;
		}
		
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
	 * UI-thread action; always built with runAsync false.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}
	
	private class UpdatesDialog {
		private TrayView trayView;
		
		private JDialog dialog;
		private boolean populated;
		private JList<Object> updateList;
		private AboutDialog aboutDialog;
		
		public UpdatesDialog(TrayView trayView) {
			this.trayView = trayView;
		}

		public synchronized void dispose() {
			checkUI(false, "dispose");
			
			if (runtime.isShutdown()) {
				return;
			}
			
			if (dialog != null) {
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
					    // The peer is read before dispose(), because disposing a window releases
					    // its peer and getPeer() would then give null.
					    ComponentPeer peer = dialog.getPeer();
						dialog.dispose();
					    disposePeer(peer);
					}
				});
				
				dialog = null;
			}
			
			populated = false;
			updateList = null;
			aboutDialog = null;
		}
		
		/**
		 * Called off the UI thread. An empty updateNames list closes any open dialog instead of
		 * showing one.
		 */
		public synchronized void show(final String serverName, final ArrayList<String> updateNames, final AboutDialog aboutDialog) {
			checkUI(false, "show");
			
			if (runtime.isShutdown()) {
				return;
			}
			
			if (updateNames.size() == 0) {
				dispose();
				return;
			}

			// A dialog that is already built is thrown away so populateUI below starts from fresh
			// components.
			if (populated) {
				dispose();
			}

			// Kept so installUpdate can tell the about dialog about the new state.
			this.aboutDialog = aboutDialog;
			
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					populateUI(serverName);
				}
			});
			
			populated = true;
			
			if (isMacOSX()) {
				activateMacOSX();
			}
			
			// Runs after populateUI, since refreshUpdateList and setVisible both need the dialog
			// and updateList it creates.
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					refreshUpdateList(updateNames);

					dialog.setVisible(true);
					dialog.toFront();
				}
			});
		}
		
		private void populateUI(final String serverName) {
			checkUI(true, "populateUI");

			dialog = new JDialog((Frame)null, serverName + " Updates");
			// Closing goes through windowClosing below, so dispose() also clears this object's
			// state.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			Container contentPane = dialog.getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			
			JLabel updatesLabel = new JLabel("<html>The following updates are available:</html>");
			updatesLabel.setFont(font);
			
			Box box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(updatesLabel);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));

			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(box);
			
			DefaultListModel<Object> model = new DefaultListModel<Object>();
			updateList = new JList<Object>(model);
			updateList.setFont(font);
			updateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			updateList.setVisibleRowCount(5);
			
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(20));
			box.add(Box.createHorizontalGlue());
			box.add(new JScrollPane(updateList));
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(20));
			
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(box);

			updatesLabel = new JLabel("<html>To install an update, select it and click Install.</html>");
			updatesLabel.setFont(font);
			
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(updatesLabel);
			box.add(Box.createHorizontalGlue());
			// The wider right strut keeps the dialog wide enough for the list and messages.
			box.add(Box.createHorizontalStrut(100));
			
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(box);
			
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(Box.createHorizontalGlue());
			
			// A single space gives the empty message line its height, so later text does not
			// resize the dialog.
			final JLabel updateMessage = new JLabel(" ");
			updateMessage.setFont(font);
			updateMessage.setForeground(Color.RED);
			box.add(updateMessage);
			
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(box);

			final JButton installButton = new JButton("Install");
			installButton.setFont(font);
			
			// shared flag: an install is in progress
			final boolean[] installing = new boolean[1];
			
			installButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// The flag is set before the confirm dialog, so the button cannot start a
						// second install while the first is being confirmed.
						installing[0] = true;
						installButton.setEnabled(false);
						
						final String packageName = (String)updateList.getSelectedValue();
						
						if (showConfirmDialog(dialog, "Package '" + packageName + "' will be installed. Continue with installation?", "Confirm Package Installation", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
							installing[0] = false;
							refreshUpdateInstallButton(installButton, installing);
							return;
						}
						
						updateMessage.setText("Installing package '" + packageName + "'....");
						
						// The install runs off the UI thread; installUpdate re-enables the button
						// on every path that ends with the dialog still open.
						runAsync(new Action() {
							@Override
							protected void action() {
								installUpdate(packageName, serverName, updateMessage, installButton, installing);
							}
						});
					} catch (Throwable t) {
						reportFatalExceptionUI(t);
					}
				}
			});

			refreshUpdateInstallButton(installButton, installing);
			
			final JButton closeButton = new JButton("Close");
			closeButton.setFont(font);
			closeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					log.debug("closing updates dialog");
					
					runAction(new Action(false) {
						@Override
						protected void action() {
							dispose();
						}
					});
				}
			});

			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalGlue());

			// The Windows look and feel puts the default button first; other look and feels put it
			// last.
			if (isWindowsLookAndFeel()) {
				box.add(installButton);
				box.add(Box.createHorizontalStrut(10));
				box.add(closeButton);
			} else {
				box.add(closeButton);
				box.add(Box.createHorizontalStrut(10));
				box.add(installButton);
			}
			
			box.add(Box.createHorizontalGlue());
			
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(box);
			contentPane.add(Box.createVerticalStrut(10));
			
			WindowAdapter windowListener = new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					e.getWindow().removeWindowListener(this);
				}

				@Override
				public void windowClosing(WindowEvent e) {
					runAction(new Action(false) {
						@Override
						protected void action() {
							dispose();
						}
					});
				}

				@Override
				public void windowOpened(WindowEvent e) {
					dialog.getRootPane().setDefaultButton(installButton);
					installButton.requestFocus();
				}
			};
			
			dialog.addWindowListener(windowListener);
			
			ListSelectionListener selectionListener = new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Only the final event of a selection gesture updates the button.
					if (!e.getValueIsAdjusting()) {
						refreshUpdateInstallButton(installButton, installing);
					}
				}
			};
			
			updateList.addListSelectionListener(selectionListener);
			
			dialog.pack();
			dialog.setLocationRelativeTo(null);
		}
		
		private void refreshUpdateInstallButton(JButton installButton, boolean[] installing) {
			checkUI(true, "refreshUpdateInstallButton");
			// Install is enabled only when a row is selected and no install is running.
			installButton.setEnabled(updateList.getSelectedIndex() >= 0 && !installing[0]);
		}
		
		private void refreshUpdateList(ArrayList<String> packages) {
			checkUI(true, "refreshUpdateList");
			
			DefaultListModel<Object> model = (DefaultListModel<Object>) updateList.getModel();
			model.clear();
			
			for (int i = 0; i < packages.size(); i++) {
				model.addElement(packages.get(i));
			}
			
			// Selecting the first row enables Install straight away.
			if (packages.size() > 0) {
				updateList.setSelectedIndex(0);
			}
		}
		
		/**
		 * Runs off the UI thread. Order: license check, install, an optional remove-and-retry when
		 * another package blocks it, then the relaunch prompt.
		 */
		private void installUpdate(final String packageName, final String serverName, final JLabel updateMessage, final JButton installButton, final boolean[] installing) {
			checkUI(false, "installUpdate");
			
			String errorMsg = trayView.getControl().checkPackageLicense(packageName);
			if (errorMsg != null) {
				final String errorMsgFinal = errorMsg;

				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						updateMessage.setText(errorMsgFinal);
						installing[0] = false;
						refreshUpdateInstallButton(installButton, installing);
					}
				});
				return;
			}
			
			String errorCodePackage = null;
			String errorMsgFinal = null;
			
			try {
				log.debug("installUpdate: calling installPackage for " + packageName);
				
				trayView.getControl().installPackage(packageName, trayObserver != null);
			} catch (RuntimeActionException e) {
				// code 844 names an installed package that has to be removed first
				if (e.getCode() == 844) {
					// If the code gives no package name, the message is reported as a normal
					// error.
					errorCodePackage = e.getFormatValue(0);
				}

				if (errorCodePackage == null) {
					errorMsgFinal = e.getMessage();
					log.reportError(errorMsgFinal);
				}
			} catch (RuntimeErrorException e) {
				trayView.reportServerError(e);
				return;
			}
			
			if (errorCodePackage != null) {
				final String errorCodePackageFinal = errorCodePackage;

				// DEFAULT_OPTION is the start value, so anything but an explicit OK counts as
				// cancel. The value is read right after invokeUI, which relies on invokeUI
				// finishing the action before it returns.
				final int[] result = new int[1];
				result[0] = JOptionPane.DEFAULT_OPTION;

				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						result[0] = showOptionDialog(dialog, "Installing package '" + packageName + "' will remove package '" + errorCodePackageFinal + "'. Do you want to do this?", "Confirm removal of existing package", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, OK_CANCEL, OK_CANCEL[0]);
					}
				});
				
				if (result[0] == JOptionPane.OK_OPTION) {
					// Cleared so a successful retry goes on to the relaunch prompt.
					errorMsgFinal = null;

					try {
						log.debug("installUpdate: calling removePackage for " + errorCodePackage);
						trayView.getControl().getRuntime().removePackage(errorCodePackage);
						
						log.debug("installUpdate: calling installPackage for " + packageName);
						trayView.getControl().installPackage(packageName, trayObserver != null);
					} catch (RuntimeActionException e) {
						errorMsgFinal = e.getMessage();
						log.reportError(errorMsgFinal);
					} catch (RuntimeErrorException e) {
						trayView.reportServerError(e);
						return;
					}
				} else {
					errorMsgFinal = "Install operation cancelled";
				}
			}
			
			if (errorMsgFinal != null) {
				final String errorMsgFinal1 = errorMsgFinal;
				
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						updateMessage.setText(errorMsgFinal1);
						installing[0] = false;
						refreshUpdateInstallButton(installButton, installing);
					}
				});
				
				return;
			}
			
			final int[] result = new int[1];
			result[0] = JOptionPane.DEFAULT_OPTION;

			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					result[0] = showConfirmDialog(dialog, "Update '" + packageName + "' has been installed successfully." + " Relaunch " + serverName + " now to activate this update?", "Confirm " + serverName + " Relaunch", JOptionPane.OK_CANCEL_OPTION);
				}
			});
			
			if (result[0] == JOptionPane.OK_OPTION) {
				try {
					trayView.getControl().getRuntime().relaunchRuntime();
				} catch (RuntimeErrorException e) {
					trayView.reportServerError(e);
					return;
				}
			} else {
				// Without a relaunch the update is installed but not active, so the about dialog
				// is told to check for a pending relaunch.
				if (aboutDialog != null)
					aboutDialog.checkApplyRelaunch();
				
				ArrayList<String> updateList = new ArrayList<String>();
				String aboutMessage = null;
				String message = null;
				
				try {
					aboutMessage = trayView.getControl().getUpdateNames(updateList);
				} catch (RuntimeActionException e) {
					message = e.getMessage();
					log.reportError(message);
				} catch (RuntimeErrorException e) {
					trayView.reportServerError(e);
					return;
				}
				
				if (message != null || updateList.size() > 0) {
					// Priority: error message, then the about message, then a single space so the
					// label keeps its height.
					final String messageFinal = message != null ? message : aboutMessage != null ? aboutMessage : " ";
					final ArrayList<String> updateListFinal = updateList;

					invokeUI(new ActionUI() {
						@Override
						protected void action() {
							updateMessage.setText(messageFinal);
							refreshUpdateList(updateListFinal);
							
							installing[0] = false;
							refreshUpdateInstallButton(installButton, installing);
						}
					});
				} else {
					if (aboutDialog != null && aboutMessage != null) {
						// Copied first because dispose() sets the aboutDialog field to null.
						AboutDialog aboutDialog0 = aboutDialog;
						
						dispose();
						aboutDialog0.setMessage(aboutMessage);
					} else {
						dispose();

						invokeUI(new ActionUI() {
							@Override
							protected void action() {
								showMessageDialog(null, "All available updates have been installed. These updates will be activated when the runtime is relaunched.", "Updates installed successfully", JOptionPane.PLAIN_MESSAGE);
							}
						});
					}
				}
			}
		}
	}
	
	private Log log;
	
	private RuntimeActions runtime;
	private Observer trayObserver;
	
	private Font font;
}
