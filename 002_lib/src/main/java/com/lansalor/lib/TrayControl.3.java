package com.lansalor.lib;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import org.jminim.Log;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {

	private Log log;
	private RuntimeActions runtime;
	private Observer trayObserver;
	private ServerControl localControl;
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
		 * Plain actions must not run on the UI thread and ActionUI actions must, so the same run()
		 * checks the opposite thread depending on the subclass.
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
	 * UI actions pass runAsync false, since they have to run on the UI thread rather than be
	 * handed to a background thread.
	 */
	private abstract class ActionUI extends Action {

		public ActionUI() {
			super(false);
		}

	}

	private class PropertiesListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public PropertiesListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent ev) {
			log.debug("TrayView: properties action");
			runAsync(new Action() {
				protected void action() {
					control.showProperties();
				}
			});
		}

	}

	private class ShowLogListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public ShowLogListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent ev) {
			log.debug("TrayView: show log action");
			runAsync(new Action() {
				protected void action() {
					control.showLog();
				}
			});
		}

	}

	private class StopListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public StopListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent ev) {
			log.debug("TrayView: stop action");
			runAsync(new Action() {
				protected void action() {
					try {
						control.stopServer();
					} catch (RuntimeErrorException e) {
						view.reportServerError(e);
					}
				}
			});
		}

	}

	private class RefreshListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public RefreshListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent ev) {
			log.debug("TrayView: refresh action");
			// Refresh is a no-op without a tray observer.
			if (trayObserver != null) {
				runAsync(new Action() {
					protected void action() {
						trayObserver.refresh();
					}
				});
			}
		}

	}

	private class AboutListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public AboutListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}

		public void actionPerformed(ActionEvent ev) {
			log.debug("TrayView: about action");
			runAsync(new Action() {
				protected void action() {
					try {
						control.showAboutInfo();
					} catch (RuntimeErrorException e) {
						view.reportServerError(e);
					}
				}
			});
		}

	}

	private class TrayView implements ServerView {

		private ServerControl control;
		private TrayIcon trayIcon;
		private Image iconStarting;
		private Image iconRunning;
		private Image iconError;
		private Image iconStopped;

		private AboutDialog aboutDialog;

		private int propsTabIndex;
		private int serverTabIndex;
		private int advancedTabIndex;
		private int systemTabIndex;
		private int packagesTabIndex;
		private int modulesTabIndex;

		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;

		private boolean serverUpdatesAvailableMessage;

		/**
		 * May only be called on the UI thread.
		 */
		private void setServerUpdatesAvailableMessage(boolean status) {
			checkUI(true, "setServerUpdatesAvailableMessage");
			serverUpdatesAvailableMessage = status;
		}

		/**
		 * Must run on the UI thread. Any Throwable from a menu action is reported as fatal instead
		 * of escaping into AWT event dispatch.
		 */
		private PopupMenu createIconMenuUI() {

			checkUI(true, "createIconMenuUI");

			PopupMenu menu = new PopupMenu();

			MenuItem rescanItem = new MenuItem("Rescan");

			rescanItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						log.debug("TrayView: rescan action");
						// Rescan, Restart, Close and Exit go through confirmPropertiesTabCloseUI
						// before acting.
						confirmPropertiesTabCloseUI(new Action() {
							protected void action() {
								try {
									// Without a relaunch the scan flag is set and the server
									// restarted in place; with one it is saved instead, and the
									// whole runtime is relaunched.
									boolean relaunch = checkRelaunch();
									if (!relaunch) {
										control.setProperty("lansalor.restartScan", "true");
										control.restartServer();
									} else {
										control.saveProperty("lansalor.relaunchScan", "true");
										control.getRuntime().relaunchRuntime();
									}
								} catch (RuntimeErrorException e) {
									reportServerError(e);
								}
							}
						});
					} catch (Throwable e) {
						reportFatalExceptionUI(e);
					}
				}
			});

			menu.add(rescanItem);

			MenuItem propertiesItem = new MenuItem("Properties");

			propertiesItem.addActionListener(new PropertiesListener(control, this));

			menu.add(propertiesItem);

			MenuItem showLogItem = new MenuItem("Show log");

			showLogItem.addActionListener(new ShowLogListener(control, this));

			menu.add(showLogItem);

			MenuItem aboutItem = new MenuItem("About");			

			aboutItem.addActionListener(new AboutListener(control, this));

			menu.add(aboutItem);

			menu.addSeparator();

			MenuItem stopItem = new MenuItem("Stop");

			stopItem.addActionListener(new StopListener(control, this));

			menu.add(stopItem);

			MenuItem restartItem = new MenuItem("Restart");

			restartItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						log.debug("TrayView: restart action");
						confirmPropertiesTabCloseUI(new Action() {
							protected void action() {
								try {
									// Same flow as Rescan, differing only in the scan flag value
									// "false".
									boolean relaunch = checkRelaunch();
									if (!relaunch) {
										control.setProperty("lansalor.restartScan", "false");
										control.restartServer();
									} else {
										control.saveProperty("lansalor.relaunchScan", "false");
										control.getRuntime().relaunchRuntime();
									}
								} catch (RuntimeErrorException e) {
									reportServerError(e);
								}
							}
						});
					} catch (Throwable e) {
						reportFatalExceptionUI(e);
					}
				}
			});

			menu.add(restartItem);

			MenuItem closeItem = null;

			// Close and options items shown only when a tray observer is set

			if (trayObserver != null) {

				closeItem = new MenuItem("Close");

				closeItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						try {
							log.debug("TrayView: close action");
							confirmPropertiesTabCloseUI(new Action() {
								protected void action() {
									try {
										control.closeServer();
									} catch (RuntimeErrorException e) {
										reportServerError(e);
									}
								}
							});
						} catch (Throwable e) {
							reportFatalExceptionUI(e);
						}
					}
				});

				menu.add(closeItem);

				menu.addSeparator();

				PopupMenu optionsMenu = new PopupMenu("Options");			

				MenuItem optionsPropertiesItem = new MenuItem("Properties (watch)");

				// Options entries act on localControl, while the top-level entries act on control.
				optionsPropertiesItem.addActionListener(new PropertiesListener(localControl, this));

				optionsMenu.add(optionsPropertiesItem);

				MenuItem optionsShowLogItem = new MenuItem("Show log (watch)");

				optionsShowLogItem.addActionListener(new ShowLogListener(localControl, this));

				optionsMenu.add(optionsShowLogItem);

				MenuItem optionsAboutItem = new MenuItem("About (watch)");			

				optionsAboutItem.addActionListener(new AboutListener(localControl, this));

				optionsMenu.add(optionsAboutItem);

				menu.add(optionsMenu);

				MenuItem refreshItem = new MenuItem("Refresh");

				refreshItem.addActionListener(new RefreshListener(localControl, this));

				menu.add(refreshItem);

			}

			MenuItem exitItem = new MenuItem("Exit");

			exitItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						log.debug("TrayView: exit action");
						// Exit confirms with a UI action, but stopRuntime is then moved back off
						// the UI thread through runAsync.
						confirmPropertiesTabCloseUI(new ActionUI() {
							protected void action() {
								runAsync(new Action() {
									protected void action() {
										runtime.stopRuntime();
									}
								});								
							}
						});
					} catch (Throwable e) {
						reportFatalExceptionUI(e);
					}
				}
			});

			menu.add(exitItem);

			// When the main control is the local one, only Exit and the Options and Refresh
			// entries stay enabled.
			if (control == localControl) {
				rescanItem.setEnabled(false);
				propertiesItem.setEnabled(false);
				showLogItem.setEnabled(false);
				aboutItem.setEnabled(false);
				stopItem.setEnabled(false);
				restartItem.setEnabled(false);
				if (closeItem != null) {
					closeItem.setEnabled(false);
				}
			}

			return menu;

		}

		/**
		 * Must be called off the UI thread; it blocks on a UI confirm dialog only when a relaunch
		 * is needed.
		 */
		private boolean checkRelaunch() {
			checkUI(false, "checkRelaunch");
			if (!isRelaunchNeeded()) {
				return false;
			} else {
				final String serverName = control.getServerDisplayName();
				// The dialog result comes back through this one-element array; the -1 default is
				// not OK_OPTION, so anything but an explicit OK means no relaunch.
				final int[] result = new int[] {-1};
				invokeUI(new ActionUI() {
					protected void action() {
						result[0] = showConfirmDialog(null, "New packages have been installed. "
								+ "Relaunch " + serverName + " now to activate these packages?",
								"Confirm " + serverName + " Relaunch", JOptionPane.OK_CANCEL_OPTION);
					}
				});
				return result[0] == JOptionPane.OK_OPTION;
			}
		}

		public void showStarting(final String message) {

			checkUI(false, "showStarting");

			log.info(message);

			// The message is logged even during shutdown; only the tray update is skipped.
			if (runtime.isShutdown()) return;

			showTrayIcon(iconStarting);

			// On macOS, non-error messages update only the tooltip, without a popup message.
			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showRunning(final String message) {

			checkUI(false, "showRunning");

			log.info(message);

			if (runtime.isShutdown()) return;

			showTrayIcon(iconRunning);

			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});

			// The update offer check runs in the background once the server is running, and its
			// errors are ignored.
			runAsync(new Action() {
				protected void action() {
					try {
						control.checkUpdateOffers();
					} catch (RuntimeErrorException e) {
					}
				}
			});
		}

		public void showStopping(final String message) {

			checkUI(false, "showStopping");

			log.info(message);

			if (runtime.isShutdown()) return;

			// Stopping reuses the starting icon.
			showTrayIcon(iconStarting);

			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showStopped(final String message) {

			checkUI(false, "showStopped");

			log.info(message);

			if (runtime.isShutdown()) return;

			showTrayIcon(iconStopped);

			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showRestarting(final String message) {

			checkUI(false, "showRestarting");

			log.info(message);

			if (runtime.isShutdown()) return;

			// Restarting, closing and exiting change only the text and keep the current icon.
			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showClosing(final String message) {

			checkUI(false, "showClosing");

			log.info(message);

			if (runtime.isShutdown()) return;

			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showExiting(final String message) {

			checkUI(false, "showExiting");

			log.info(message);

			if (runtime.isShutdown()) return;

			invokeUI(new ActionUI() {
				protected void action() {
					if (!isMacOSX()) {
						log.debug("TrayView: displaying tray icon message: " + message);
						trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
					}
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		/**
		 * Errors are not logged here. Unlike the status messages, they show a popup on every
		 * platform, macOS included, with the ERROR type.
		 */
		public void showError(final String message) {

			checkUI(false, "showError");

			if (runtime.isShutdown()) return;

			showTrayIcon(iconError);

			invokeUI(new ActionUI() {
				protected void action() {
					log.debug("TrayView: displaying tray icon message: " + message);
					trayIcon.displayMessage(programName, message, TrayIcon.MessageType.ERROR);
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showFailure(final String message) {

			checkUI(false, "showFailure");

			if (runtime.isShutdown()) return;

			showTrayIcon(iconError);

			invokeUI(new ActionUI() {
				protected void action() {
					log.debug("TrayView: displaying tray icon message: " + message);
					trayIcon.displayMessage(programName, message, TrayIcon.MessageType.ERROR);
					log.debug("TrayView: displaying tray icon tooltip: " + message);
					trayIcon.setToolTip(message);
				}
			});
		}

		public void showAboutInformation(final String legalLink, final ArrayList<String> progressList,
				final String msgBlock) {

			checkUI(false, "showAboutInformation");

			if (runtime.isShutdown()) return;

			// Showing the about dialog needs an accepted server license; declining returns without
			// showing it.
			if (!control.checkServerLicense()) {
				try {
					boolean approved = approveServerLicense();
					if (approved) {
						control.setServerLicenseAccepted();
					} else {
						return;
					}
				} catch (RuntimeErrorException e) {
				}
			}

			aboutDialog.show(legalLink, progressList, msgBlock);

			log.debug("TrayView: returning from showAboutInformation method");
		}

		public void showProperties(final String serverName, final String serverCompName) {

			checkUI(false, "showProperties");

			final String[] fixedPropNames = new String[] {
					"albumSortTags", "alphaGroup", "contentDir", "displayName",
					"indexTags", "listViewAlbums", "tagOptions", "transcode"
			};

			final String[] fixedAdvancedPropNames = new String[] {
					"delayStart", "http.persistent", "http.port", ".logFile", "mergeFolderAlbums", "ohnet.port", "ohnet.subnet", "showExtras",
					"tagUpdates", "upnpComposer", "writeAllTags", "writeTagChanges"
			};

			// Same license gate as the about dialog; declining returns before any property is
			// read.
			if (!control.checkServerLicense()) {
				try {
					boolean approved = approveServerLicense();
					if (approved) {
						control.setServerLicenseAccepted();
					} else {
						return;
					}
				} catch (RuntimeErrorException e) {
				}
			}

			log.debug("TrayControl: getting property names for component " + serverCompName);

			String propertyNames;
			String advancedPropertyNames;

			try {
				propertyNames = control.getRuntime().getProperty(serverCompName, "propNames");
				advancedPropertyNames = control.getRuntime().getProperty(serverCompName, "advancedPropNames");
			} catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			final String[] propertyNameArray;

			// An empty name list from the runtime falls back to the fixed names above.
			if ("".equals(propertyNames)) {
				propertyNameArray = fixedPropNames;
			} else {
				propertyNameArray = parseNameList(propertyNames);
			}

			final String[] advancedPropertyNameList;

			if ("".equals(propertyNames)) {
				advancedPropertyNameList = fixedAdvancedPropNames;
			} else {
				advancedPropertyNameList = parseNameList(advancedPropertyNames);
			}

			// Names containing a dot go to the system tab, the rest to the advanced tab
			final String[] advancedPropertyNameArray;
			final String[] systemPropertyNameArray;

			if (advancedPropertyNameList.length > 0) {
				ArrayList<String> advanced = new ArrayList<String>();
				ArrayList<String> system = new ArrayList<String>();
				for (int i = 0; i < advancedPropertyNameList.length; i ++) {
					String propName = advancedPropertyNameList[i];
					int pos = propName.indexOf('.');
					if (pos == -1) {
						advanced.add(propName);
					} else if (!".logLevel".equals(propName)) {
						system.add(propName);
					}
				}
				advancedPropertyNameArray = advanced.toArray(new String[advanced.size()]);
				systemPropertyNameArray = system.toArray(new String[system.size()]);
			} else {
				advancedPropertyNameArray = new String[] {};
				systemPropertyNameArray = new String[] {};
			}

			// With advanced names, tabs 0 to 4 are server, advanced, system, packages and modules,
			// and there is no props tab. Without them, props is 0, packages 1 and modules 2. An
			// index of -1 means the tab is absent.
			if (advancedPropertyNameArray.length > 0) {
				propsTabIndex = -1;
				serverTabIndex = 0;
				advancedTabIndex = 1;
				systemTabIndex = 2;
				packagesTabIndex = 3;
				modulesTabIndex = 4;
			} else {
				propsTabIndex = 0;
				serverTabIndex = -1;
				advancedTabIndex = -1;
				systemTabIndex = -1;
				packagesTabIndex = 1;
				modulesTabIndex = 2;
			}

			// Taken before the version check below, so the property tab count stays 3 or 1 even
			// when the packages and modules tabs are hidden.
			final int numPropertyTabs = packagesTabIndex;

			// Plain string comparison against the runtime version: "0.5" hides the packages and
			// modules tabs, while "0.6" or "0.7" keeps them.
			if ("0.6".compareTo(control.getRuntimeVersion()) > 0) {
				packagesTabIndex = -1;
				modulesTabIndex = -1;
			}

			// Checked after the slow property lookups and before any dialog work, so nothing is
			// shown once shutdown has begun.
			if (runtime.isShutdown()) return;

			// When showPropertiesDialog reports true, no new dialog is built and no values are
			// fetched.
			if (showPropertiesDialog()) {
				return;
			}

			createPropertiesDialog(serverName);

			// Both panel references are reset each time a new dialog is created.
			refreshPackagesPanel = null;
			refreshModulesPanel = null;

			final String[] propertyValues;
			final String[] advancedPropertyValues;
			final String[] systemPropertyValues;

			// Values are fetched here, off the UI thread, only for tabs whose index is not -1;
			// absent tabs get null.
			try {
				if (propsTabIndex >= 0 || serverTabIndex >= 0) {
					propertyValues = getPropertyValues(propertyNameArray, serverCompName);
				} else {
					propertyValues = null;
				}
				if (advancedTabIndex >= 0) {
					advancedPropertyValues = getPropertyValues(advancedPropertyNameArray, serverCompName);
				} else {
					advancedPropertyValues = null;
				}
				if (systemTabIndex >= 0) {
					systemPropertyValues = getPropertyValues(systemPropertyNameArray, serverCompName);
				} else {
					systemPropertyValues = null;
				}
			} catch(RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			if (isMacOSX()) {
				activateMacOSX();
			}

			// Only the final arrays computed above are handed to the UI thread.
			invokeUI(new ActionUI() {
				protected void action() {
					doShowPropertiesUI(serverName, serverCompName, numPropertyTabs, propertyNameArray,
							advancedPropertyNameArray, systemPropertyNameArray,
							propertyValues, advancedPropertyValues, systemPropertyValues);
				}
			});

			log.debug("TrayView: returning from doShowProperties method");

		}

	}

}
