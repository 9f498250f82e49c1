/*
 * Drives system-tray icons for servers: each TrayView loads five status images, builds a tray icon
 * with a popup menu, and adds it to or removes it from the system tray, taking the default view's
 * icon out while another view's icon is shown. Work is split by thread: methods that call checkUI
 * with true are meant for the event thread, the others run off it and pass tray changes to
 * invokeUI as ActionUI objects. Update notices are found by the text of an opened dialog, get
 * mouse listeners that open the update view, and lose them when the dialog closes. Server calls
 * run as background Actions and go through reportServerError on RuntimeErrorException.
 */
package com.lansalor.lib;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

/**
 * Holds the state shared by every TrayView: the log, the runtime whose shutdown flag stops tray
 * work, the observer refreshed after server errors, and the default view.
 */
public class TrayControl {

	// Tray control common attributes //
	
	private Log log;
	/**
	 * Named in the error message that reportServerError shows to the user.
	 */
	private String programName;
	private RuntimeActions runtime;
	
	/**
	 * May be null; reportServerError refreshes it only when it is set.
	 */
	private Observer trayObserver;
	
	/**
	 * When another view shows its icon, this view's icon is removed first, so the two are not in
	 * the tray together.
	 */
	private TrayView defaultTray;
	/**
	 * Target of showUpdates when a watch update notice is clicked, as opposed to the view's own
	 * server control.
	 */
	private ServerControl localControl;

	// Tray control presentation objects supporting classes //
	
	// Code run on a background thread or, as an ActionUI, on the event thread //
	
	private abstract class Action implements Runnable {
		
		/**
		 * True for plain Actions made with the no-argument constructor; ActionUI passes false.
		 */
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
		 * Final so each subclass's action() is always wrapped in the thread check for its kind:
		 * event thread for an ActionUI, off it for any other Action.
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

	// An Action that must be run in the event thread

	private abstract class ActionUI extends Action {

		public ActionUI() {
			super(false);
		}
	}

	// Tray icon and dialogs of one server
	
	private class TrayView implements ServerView {

		/**
		 * The server this view has been created for.
		 */
		private ServerControl control;

		/**
		 * The tray icon image used when the server controlled by this view is starting.
		 */
		private Image iconStarting;

		/**
		 * The tray icon image used when the server controlled by this view is running.
		 */
		private Image iconRunning;

		/**
		 * The tray icon image used when the server controlled by this view is in error.
		 */
		private Image iconError;

		/**
		 * The tray icon image used when the server controlled by this view is stopped.
		 */
		private Image iconStopped;

		/**
		 * The tray icon image used when the state of the server controlled by this view is unknown.
		 */
		private Image iconGrey;

		/**
		 * The tray icon instance for this view.
		 */
		private TrayIcon trayIcon;

		/**
		 * The system tray instance.
		 */
		private SystemTray tray;

		/**
		 * The mouse listener for trayIcon. Only used on non-OS X platforms.
		 */
		private MouseListener mouseListener;

		/**
		 * The action listener for trayIcon. Only used on non-OS X platforms.
		 */
		private ActionListener actionListener;

		/**
		 * Flag if the tray icon for this view is in the tray.
		 */
		private volatile boolean iconInTray;

		/**
		 * The about dialog instance.
		 */
		private AboutDialog aboutDialog;

		/**
		 * Disposed, when set, as part of dispose.
		 */
		private UpdatesDialog updatesDialog;

		private OfferDialog offerDialog;

		/**
		 * Set while a server update notice is pending; read and cleared only on the event thread
		 * through its accessors.
		 */
		private boolean serverUpdatesAvailableMessage;

		/**
		 * Read and cleared under this view's lock in dispose.
		 */
		private Action currentUpdateOfferAction;

		/**
		 * Returns false, leaving tray and trayIcon null, on shutdown, an unsupported system tray,
		 * or any of the five icon resources being absent; showTrayIcon then does nothing, because
		 * it checks those two fields.
		 */
		private boolean createTrayIconUI() {

			checkUI(true, "createTrayIconUI");

			if (runtime.isShutdown() || !SystemTray.isSupported()) {
				return false;
			}
			
			log.debug("TrayView: creating tray icon");
			
			ClassLoader classLoader = getClass().getClassLoader();
			log.debug("TrayView classloader is " + classLoader);
			URL startingURL = classLoader.getResource(ICON_STARTING);

			// On Mac OS X the running state uses a transparent image instead of the running icon.
			URL runningURL = isMacOSX() ? classLoader.getResource(ICON_TRANSPARENT) : classLoader.getResource(ICON_RUNNING);

			URL errorURL = classLoader.getResource(ICON_ERROR);
			URL stoppedURL = classLoader.getResource(ICON_STOPPED);
			URL greyURL = classLoader.getResource(ICON_GREY);

			if (startingURL == null || runningURL == null || errorURL == null || stoppedURL == null || greyURL == null) {

				log.warning("TrayView: icon not available");

				return false;
			}

			iconStarting = Toolkit.getDefaultToolkit().getImage(startingURL);
			iconRunning = Toolkit.getDefaultToolkit().getImage(runningURL);
			iconError = Toolkit.getDefaultToolkit().getImage(errorURL);
			iconStopped = Toolkit.getDefaultToolkit().getImage(stoppedURL);
			iconGrey = Toolkit.getDefaultToolkit().getImage(greyURL);

			// The icon starts grey until a state is shown.
			trayIcon = new TrayIcon(iconGrey, null, createIconMenuUI());

			trayIcon.setImageAutoSize(true);

			// The click and action listeners are attached only off Mac OS X; removeTrayIcon later
			// detaches whichever ones are set.
			if (!isMacOSX()) {
				actionListener = new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						log.trace("Tray icon action event: " + e);
						try {
							checkUpdatesAvailableMessage();
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					}
				};
				trayIcon.addActionListener(actionListener);

				mouseListener = new TrayIconMouseListener();
				trayIcon.addMouseListener(mouseListener);
			}

			// Assigned last, so a non-null tray means the icon was fully built.
			tray = SystemTray.getSystemTray();

			log.debug("TrayView: created tray icon");

			return true;
		}		

		/**
		 * The listener stays registered for all window events until the first matching dialog
		 * opens, then removes itself, so only one dialog per call gets the update listeners.
		 */
		private void addToolkitWindowListener(final String caption) {

			checkUI(true, "addToolkitWindowListener");
			
			// Watch for an untitled dialog showing the caption and attach the update message listeners to it
			AWTEventListener listener = new AWTEventListener() {

				public void eventDispatched(AWTEvent event) {

					try {
						if (event.getID() == WindowEvent.WINDOW_OPENED) {
							Object source = event.getSource();
							if (source instanceof JDialog) {
								JDialog dialog = (JDialog) source;

								// Only dialogs with an empty title are searched; the component
								// tree is walked under the tree lock so it cannot change during
								// the search.
								if ("".equals(dialog.getTitle())) {
									boolean found;
									synchronized (dialog.getTreeLock()) {
										found = checkUpdateDialog(dialog, caption);
									}
									if (found) {
										addUpdateMessageListeners(dialog, caption);
										Toolkit.getDefaultToolkit().removeAWTEventListener(this);
									}
								}
							}
						}
					} catch (Throwable t) {
						reportFatalExceptionUI(t);
					}
				}
			};
			Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
		}

		/**
		 * Depth-first search that is true as soon as any JTextArea's text equals the caption
		 * exactly. JTextArea is tested before Container because a JTextArea is itself a Container
		 * and would otherwise be walked instead of compared.
		 */
		private boolean checkUpdateDialog(java.awt.Component component, String caption) {

			checkUI(true, "checkUpdateDialog");
			
			if (component instanceof JTextArea) {

				JTextArea textArea = (JTextArea) component;
				String text = textArea.getText();
				return caption.equals(text);
			} else {
				if (component instanceof Container) {
	
					Container container = (Container) component;
					java.awt.Component[] components = container.getComponents();
					for (int i=0; i < components.length; i++) {
						if (checkUpdateDialog(components[i], caption)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Listeners are kept in a map keyed by component so the windowClosed handler can take each
		 * one back off and then remove itself, leaving nothing attached to the closed dialog.
		 */
		private void addUpdateMessageListeners(final JDialog dialog, String caption) {

			checkUI(true, "addUpdateMessageListeners");

			final Map<java.awt.Component, MouseListener> mouseListeners = new HashMap<java.awt.Component, MouseListener>();
			addUpdateMessageMouseListeners(mouseListeners, dialog, caption);
			WindowAdapter adapter = new WindowAdapter() {

				@Override
				public void windowClosed(WindowEvent event) {
					removeUpdateMessageMouseListeners(mouseListeners);
					event.getWindow().removeWindowListener(this);
				}
			};
			dialog.addWindowListener(adapter);
		}
	
		private void addUpdateMessageMouseListeners(Map<java.awt.Component, MouseListener> mouseListeners, JDialog dialog, String caption) {
	
			checkUI(true, "addUpdateMessageMouseListeners");

			MouseListener mouseListener = new UpdateMessageMouseListener(dialog, caption);
			dialog.addMouseListener(mouseListener);
			mouseListeners.put(dialog, mouseListener);
			addTextAreaMouseListeners(dialog, mouseListeners, dialog, caption);
		}
	
		/**
		 * Unlike checkUpdateDialog, this adds a listener to every JTextArea in the tree, not only
		 * the one holding the caption.
		 */
		private void addTextAreaMouseListeners(java.awt.Component component, Map<java.awt.Component, MouseListener> mouseListeners, JDialog dialog, String caption) {
	
			checkUI(true, "addTextAreaMouseListeners");

			if (component instanceof JTextArea) {
				MouseListener mouseListener = new UpdateMessageMouseListener(dialog, caption);
				component.addMouseListener(mouseListener);
				mouseListeners.put(component, mouseListener);
			} else {
				if (component instanceof Container) {

					Container container = (Container) component;
					java.awt.Component[] components = container.getComponents();
					for (int i=0; i < components.length; i++) {
						addTextAreaMouseListeners(components[i], mouseListeners, dialog, caption);
					}
				}
			}
		}
	
		private void removeUpdateMessageMouseListeners(Map<java.awt.Component, MouseListener> mouseListeners) {
	
			checkUI(true, "removeUpdateMessageMouseListeners");

			for (Map.Entry<java.awt.Component, MouseListener> entry : mouseListeners.entrySet()) {
				entry.getKey().removeMouseListener(entry.getValue());
			}
		}
	
		/**
		 * Server notices take precedence: if both flags are set, one action handles the server
		 * notice and the watch notice waits for the next. Each flag is cleared on the event thread
		 * before the background call is queued, so a second action event does not start a second
		 * showUpdates.
		 */
		private void checkUpdatesAvailableMessage() {

			checkUI(true, "checkUpdatesAvailableMessage");

			if (isServerUpdatesAvailableMessage()) {
				setServerUpdatesAvailableMessage(false);
				runAsync(new Action() {

					@Override
					protected void action() {
						try {
							control.showUpdates();
						} catch (RuntimeErrorException t) {
							reportServerError(t);
						}
					}

				});
			} else {
				if (isWatchUpdatesAvailableMessage()) {
					setWatchUpdatesAvailableMessage(false);
					runAsync(new Action() {

						@Override
						protected void action() {
							try {
								localControl.showUpdates();
							} catch (RuntimeErrorException t) {
								reportServerError(t);
							}
						}

					});
				}
			}
		}
		
		/**
		 * The caption picks the control: the server caption shows this view's updates, the watch
		 * caption shows localControl's, and any other caption does nothing and leaves the dialog
		 * open. The dialog is disposed on the event thread after showUpdates returns or its
		 * RuntimeErrorException is reported.
		 */
		private void updateMessageShowUpdates(String caption, final JDialog dialog) {
	
			checkUI(true, "updateMessageShowUpdates");

			if (SERVER_UPDATES_AVAILABLE.equals(caption)) {
				runAsync(new Action() {
					
					@Override
					protected void action() {
						try {
							control.showUpdates();
						} catch (RuntimeErrorException t) {
							reportServerError(t);
						}
						invokeUI(new ActionUI() {
							
							@Override
							protected void action() {
								dialog.dispose();
							}
						});
					}
				});
			} else {
				if (WATCH_UPDATES_AVAILABLE.equals(caption)) {
					runAsync(new Action() {

						@Override
						protected void action() {
							try {
								localControl.showUpdates();
							} catch (RuntimeErrorException t) {
								reportServerError(t);
							}
							invokeUI(new ActionUI() {
								
								@Override
								protected void action() {
									dialog.dispose();
								}
							});
						}
					});
				}
			}
		}

		/**
		 * Runs off the event thread: logs the message, adds the full stack trace when the error is
		 * a RuntimeActionException, then tells the user and refreshes the observer.
		 */
		public void reportServerError(RuntimeErrorException t) {
			
			checkUI(false, "reportServerError");

			log.reportError(t.getMessage());
			if ((Object) t instanceof RuntimeActionException) {
				log.errorEx("TrayView.reportServerError called with RuntimeActionException", t);
			}

			showMessage("Error from server " + control.getServerDisplayName() + ": see " + programName + " log for details");
			if (trayObserver != null) {
				trayObserver.refresh();
			}
		}

		/**
		 * A null image keeps the current picture but still puts the icon in the tray if it is not
		 * there.
		 */
		public void showTrayIcon(final Image image) {

			checkUI(false, "showTrayIcon");

			if (runtime.isShutdown() || tray == null || trayIcon == null) {
				return;
			}
			
			if (image != null) {

				invokeUI(new ActionUI() {

					@Override
					protected void action() {
						trayIcon.setImage(image);
					}
				});
			}

			if (!iconInTray) {

				if (defaultTray != null && defaultTray != this) {
					log.debug("removing default tray icon");
					defaultTray.removeTrayIcon();
				}

				try {
					addTrayIcon();
				} catch (AWTException e) {
					reportFatalException(e);
				}
			}
		}

		/**
		 * iconInTray and the tray count change only after the add succeeded; an AWTException
		 * leaves both untouched.
		 */
		private void addTrayIcon() throws AWTException {

			checkUI(false, "addTrayIcon");

			log.debug("TrayView: adding tray icon");

			trayAddIcon();

			iconInTray = true;
			incrementTrayCount();
			log.debug("TrayView: added tray icon");
		}

		private void trayAddIcon() throws AWTException {

			checkUI(false, "trayAddIcon");

			// One-element array that carries an exception thrown inside the event-thread action
			// back to this thread, where it is rethrown.
			final AWTException[] ex = new AWTException[1];
			
			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					try {
						tray.add(trayIcon);
					} catch (AWTException e) {
						ex[0] = e;
					}
				}
			});

			if (ex[0] != null) {
				throw ex[0];
			}
		}

		/**
		 * The popup menu's native peer is released first and the method waits for it to go before
		 * the icon and its listeners are taken off the tray.
		 */
		private void removeTrayIcon() {

			checkUI(false, "removeTrayIcon");

			if ( ! iconInTray || runtime.isShutdown() || tray == null || trayIcon == null) {
				return;
			}

			log.debug("TrayView: removing tray icon");

			final PopupMenu popupMenu = trayIcon.getPopupMenu();

			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					popupMenu.removeNotify();
				}
			});

			// Wait until the popup menu peer has gone, writing a heap dump if it takes too long
			int tries = 0;
			// Polls every 50 ms. The heap dump is written once, when tries reaches 20, and waiting
			// then goes on; an interrupt is logged and the wait resumes. Example: a peer gone
			// after three sleeps logs "3 retries".
			while (popupMenu.getPeer() != null) {

				if (tries++ == 20) {
					String path = log.writeHeapDump();
					log.error("Unable to dispose PopupMenu peer: see " + path);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					log.error("Thread interrupted while waiting to dispose PopupMenu peer");
				}
			}
			log.debug("disposed PopupMenu peer after " + tries + (tries == 1 ? " retry" : " retries"));

			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					tray.remove(trayIcon);

					if (mouseListener != null) {
						trayIcon.removeMouseListener(mouseListener);
						mouseListener = null;
					}
					if (actionListener != null) {
						trayIcon.removeActionListener(actionListener);
						actionListener = null;
					}
				}
			});
			// Cleared only after the event-thread removal is queued; a second call then returns at
			// the first check.
			iconInTray = false;
			decrementTrayCount();

			log.debug("TrayView: removed tray icon");
		}

		/**
		 * Does nothing after runtime shutdown. Otherwise it drops any pending update offer,
		 * disposes the dialogs and log frame, stops log updates, flushes the five images and
		 * removes the icon; a view that is not the default then calls checkDefaultTray.
		 */
		public void dispose() {
			
			checkUI(false, "dispose");

			log.debug("TrayView: dispose");

			if (runtime.isShutdown()) {
				return;
			}

			synchronized (this) {
				if (currentUpdateOfferAction != null) {
					removeUpdateOfferAction(currentUpdateOfferAction);
					currentUpdateOfferAction = null;
				}
			}
			
			if (aboutDialog != null) {
				aboutDialog.dispose();
			}
			if (updatesDialog != null) {
				updatesDialog.dispose();
			}
			if (offerDialog != null) {
				offerDialog.dispose();
			}
			disposePropertiesDialog();
			disposeLogFrame();
			control.setLogUpdates(false);
			
			if (iconStarting != null) {
				iconStarting.flush();
			}
			if (iconRunning != null) {
				iconRunning.flush();
			}
			if (iconError != null) {
				iconError.flush();
			}
			if (iconStopped != null) {
				iconStopped.flush();
			}
			if (iconGrey != null) {
				iconGrey.flush();
			}

			removeTrayIcon();
			
			if (defaultTray != null && defaultTray != this) {
				checkDefaultTray();
			}
			
		}

		/**
		 * May be null only if the view was built without a control; dispose and reportServerError
		 * both use it.
		 */
		public ServerControl getControl() {
			return control;
		}

		public AboutDialog getAboutDialog() {
			return aboutDialog;
		}

		public UpdatesDialog getUpdatesDialog() {
			return updatesDialog;
		}

		/**
		 * @return the serverUpdatesAvailableMessage
		 */
		private boolean isServerUpdatesAvailableMessage() {

			checkUI(true, "isServerUpdatesAvailableMessage");

			return serverUpdatesAvailableMessage;
		}

		/**
		 * @param serverUpdatesAvailableMessage the serverUpdatesAvailableMessage to set
		 */
		private void setServerUpdatesAvailableMessage(boolean serverUpdatesAvailableMessage) {

			checkUI(true, "setServerUpdatesAvailableMessage");

			// The pending flag is consumed by checkUpdatesAvailableMessage, which clears it before
			// acting.
			this.serverUpdatesAvailableMessage = serverUpdatesAvailableMessage;
		}
	}

}
