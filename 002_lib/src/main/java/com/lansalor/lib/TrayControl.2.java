package com.lansalor.lib;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Container;
import java.awt.Font;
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
import java.awt.peer.ComponentPeer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import org.jminim.Component;
import org.jminim.Context;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.RuntimeProxy;
import org.jminim.lib.Observer;
import org.jminim.lib.ObserverCallback;
import org.openhome.net.core.SubnetList;

/**
 * Keeps one tray icon per remote server found by the observer, plus the icon views built from it.
 * Work on AWT objects is done through ActionUI on the UI thread, and other work through Action off
 * it.
 */
public class TrayControl
{
	private String programName;

	private Log log;
	private Context context;
	private Component comp;
	private RuntimeActions runtime;
	private Observer trayObserver;

	private TrayView defaultTray;

	private Map<RuntimeProxy,ServerControl> devices = new HashMap<RuntimeProxy,ServerControl>();
	private Object devicesLock = new Object();

	private Font font;
	private String lookAndFeel;

	private ServerControl localControl;


	private abstract class Action implements Runnable
	{
		private boolean runAsync;
		public Action()
		{
			runAsync = true;
		}
		public Action(boolean runAsync)
		{
			this.runAsync = runAsync;
		}
		public boolean isRunAsync()
		{
			return runAsync;
		}
		/**
		 * Final so that the thread check always runs: an ActionUI must be on the UI thread and a
		 * plain Action must not be, and checkUI is told which.
		 */
		public final void run()
		{
			if (this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");  //debug
				action();
			}
			else {
				checkUI(false, "Action.run");  //debug
				action();
			}
		}
		protected abstract void action();
	}

	private abstract class ActionUI extends Action
	{
		public ActionUI()
		{
			// UI actions are never run async; the callers that read results after invokeUI rely on
			// this flag being false.
			super(false);
		}
	}


	private class PropertiesPanelInfo
	{
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;

		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues, JLabel propsMessage, int[] propsErrorIndex)
		{
			this.propertyNames = propertyNames;
			this.propertyValues = propertyValues;
			this.propsMessage = propsMessage;
			this.propsErrorIndex = propsErrorIndex;
		}

		public String[] getPropertyNames()
		{
			return propertyNames;
		}

		public PropertyValue[] getPropertyValues()
		{
			return propertyValues;
		}

		public JLabel getPropertiesMessage()
		{
			return propsMessage;
		}

		public int[] getPropertiesErrorIndex()
		{
			return propsErrorIndex;
		}
	}


	private class TrayCallback implements ObserverCallback
	{
		public void monitorAdded(RuntimeProxy device)
		{
			log.debug("TrayControl: discovered remote device");
			try {
				String hp = device.getHostAndPort();
				String addr = hp.substring(0, hp.indexOf(':'));
				SubnetList subnets = new SubnetList();
				try {
					for (int i=0; i<subnets.size(); i++) {
						// A device on one of this machine's own addresses is local. If its "watch"
						// property is "trayIcon" or empty, it already shows its own tray icon, so
						// none is made here.
						if (addr.equals(subnets.getSubnet(i).getAddress().getHostAddress())) {
							String watch = device.getProperty("watch", "serverView");
							if (!"trayIcon".equals(watch) && !"".equals(watch)) {
								break;  //allow tray icon to be displayed
							}
							return;  //local device with tray icon view: don't create a tray icon
						}
					}
				}
				finally {
					subnets.destroy();
				}
			}
			catch (RuntimeErrorException e)
			{
				//continue
			}

			ServerControl control = new ServerControl(log, context, comp);
			TrayView view = new TrayView(control, true);
			view.init();
			// A device whose icon cannot be created is never put in the map, so a later
			// monitorRemoved for it finds nothing.
			if (!view.createTrayIcon()) {
				log.warning("TrayControl: unable to create tray icon");
				view.dispose();
				return;
			}
			control.setView(view);
			// devicesLock guards only the map. Disposal happens outside the lock, in
			// monitorRemoved.
			synchronized (devicesLock) {
				devices.put(device, control);
			}
			device.addEventListener(control);
		}
		public void monitorRemoved(RuntimeProxy device)
		{
			ServerControl p = null;
			synchronized (devicesLock) {
				// The result is null for devices that were skipped as local or whose icon failed.
				p = devices.remove(device);
			}
			if (p != null) {
				log.debug("TrayControl: removed remote device");
				p.dispose();
			}
		}
	}


	private class TrayView implements ServerView
	{
		private ServerControl control;  //controller for the server associated with this tray icon
		private boolean remote;  //true if this tray icon is for a remote device
		private TrayIcon trayIcon;
		private SystemTray tray;
		private Image iconStarting;
		private Image iconRunning;
		private Image iconError;
		private Image iconStopped;
		private Image iconGrey;
		/**
		 * Volatile because it is read and written both on and off the UI thread.
		 */
		private volatile boolean iconInTray;  //true while the icon is in the system tray
		private AboutDialog aboutDialog;
		private UpdatesDialog updatesDialog;
		private OfferDialog offerDialog;

		private JDialog logFrame;
		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		private int logDataStart;
		private int logDataDisplayed;
		private Object logDataLockSD = new Object();
		private int logDataAvailable;
		private int logDataScheduled;
		private int logDataNotified;
		private long nextLogTextAreaUpdate;
		private long lastLogTextAreaUpdate;
		private Object logDataLock = new Object();
		private int logLevelIndex;

		private int propsTabIndex;
		private int serverTabIndex;
		private int advancedTabIndex;
		private int systemTabIndex;
		private int packagesTabIndex;
		private int modulesTabIndex;
		private volatile JDialog propsDialog;
		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		private volatile Box multiBox4;
		private volatile JPanel panel4;
		private volatile JPanel panel5;
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;

		private boolean serverUpdatesAvailableMessage;
		private Action currentUpdateOfferAction;

		private ActionListener actionListener;
		private MouseListener mouseListener;


		public TrayView(ServerControl control, boolean remote)
		{
			this.control = control;
			this.remote = remote;
		}

		/**
		 * Dialogs are built on the calling thread. Look and feel and font are set up on the UI
		 * thread.
		 */
		public void init()
		{
			checkUI(false, "init");
			aboutDialog = new AboutDialog(this);
			updatesDialog = new UpdatesDialog(this);
			offerDialog = new OfferDialog(this);
			invokeUI(new ActionUI()
				{
					public void action()
					{
						initUI();
					}
				});
		}
		private void initUI()
		{
			checkUI(true, "initUI");
			try {
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
				log.verbose("System look and feel is " + lookAndFeel);
				UIManager.setLookAndFeel(lookAndFeel);
				UIManager.put("Button.showMnemonics", Boolean.TRUE);
			}
			catch (Exception e)
			{
			}
			// The font is shared by all views and is read only once.
			if (font == null) {
				font = UIManager.getFont("OptionPane.font");
			}
		}

		public boolean createAndShowTrayIcon()
		{
			checkUI(false, "createAndShowTrayIcon");
			if (createTrayIcon()) {
				try {
					addTrayIcon();
					return true;
				}
				catch (Exception e)
				{
					log.warningEx("TrayView: error adding TrayIcon to SystemTray", e);
					// tray is cleared first so that removeTrayIcon in dispose() returns early for
					// an icon that never reached the tray.
					tray = null;
					dispose();
					return false;
				}
			}
			dispose();
			return false;
		}

		public boolean createTrayIcon() //returns true if created
		{
			checkUI(false, "createTrayIcon");
			// The one-element array carries the result out of the anonymous action. It is read
			// once invokeUI returns.
			final Boolean[] result = new Boolean[1];
			invokeUI(new ActionUI()
				{
					public void action()
					{
						result[0] = createTrayIconUI();
					}
				});
			return result[0];
		}

		private boolean createTrayIconUI()
		{
			checkUI(true, "createTrayIconUI");
			if (runtime.isShutdown()) {
				return false;
			}
			if (!SystemTray.isSupported()) {
				return false;
			}
			log.debug("TrayView: creating tray icon");

			ClassLoader loader = getClass().getClassLoader();
			log.debug("TrayView classloader is " + loader);
			URL urlStarting = loader.getResource("IconStarting.png");
			URL urlRunning = isMacOSX() ? loader.getResource("IconTransparent.png") : loader.getResource("IconRunning.png");
			URL urlError = loader.getResource("IconError.png");
			URL urlStopped = loader.getResource("IconStopped.png");
			URL urlGrey = loader.getResource("IconGrey.png");
			// All five images must be found, or no icon is made.
			if (urlStarting == null || urlRunning == null || urlError == null || urlStopped == null || urlGrey == null) {
				log.warning("TrayView: icon not available");
				return false;
			}
			iconStarting = Toolkit.getDefaultToolkit().getImage(urlStarting);
			iconRunning = Toolkit.getDefaultToolkit().getImage(urlRunning);
			iconError = Toolkit.getDefaultToolkit().getImage(urlError);
			iconStopped = Toolkit.getDefaultToolkit().getImage(urlStopped);
			iconGrey = Toolkit.getDefaultToolkit().getImage(urlGrey);

			// The icon starts grey until showTrayIcon sets a status image.
			trayIcon = new TrayIcon(iconGrey, null, createIconMenuUI());
			trayIcon.setImageAutoSize(true);
            // On macOS no click listeners are added, so update messages are not acted on from the
            // icon there.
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
			tray = SystemTray.getSystemTray();
			log.debug("TrayView: created tray icon");
			return true;
		}


		private void addToolkitWindowListener(final String caption)
		{
			checkUI(true, "addToolkitWindowListener");  //caller
			AWTEventListener listener = new AWTEventListener()
				{
					public void eventDispatched(final AWTEvent event)
					{
						try {
							// Watches every window opening until an untitled JDialog whose text
							// area holds the caption appears. It then attaches listeners and
							// unregisters itself, so only the first matching dialog is handled.
							if (event.getID() == WindowEvent.WINDOW_OPENED) {
								Object source = event.getSource();
								if (source instanceof JDialog) {
									final JDialog dialog = (JDialog)source;
									if ("".equals(dialog.getTitle())) {
                                        // The component tree is walked under its tree lock so it
                                        // cannot change during the search.
                                        synchronized (dialog.getTreeLock()) {
                                            if (!checkUpdateDialog(dialog, caption)) {
                                                return;
                                            }
                                        }
										addUpdateMessageListeners(dialog, caption);
										Toolkit.getDefaultToolkit().removeAWTEventListener(this);
									}
								}
							}
						}
						catch (Throwable t)
						{
							reportFatalExceptionUI(t);
						}
					}
				};
			Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
		}

		private boolean checkUpdateDialog(java.awt.Component component, String caption)
		{
			checkUI(true, "checkUpdateDialog");  //caller
			// Searches depth first. A JTextArea is a leaf here and is matched on its whole text.
			if (component instanceof JTextArea) {
				if (caption.equals(((JTextArea)component).getText())) {
					return true;
				}
			}
			else if (component instanceof Container) {
				java.awt.Component[] components = ((Container)component).getComponents();
				for (int i=0; i<components.length; i++) {
					if (checkUpdateDialog(components[i], caption)) {
						return true;
					}
				}
			}
			return false;
		}

		private void addUpdateMessageListeners(final JDialog dialog, final String caption)
		{
			checkUI(true, "addUpdateMessageListeners");  //caller
			// The map records every listener added so that closing the dialog removes exactly
			// those. The window listener then removes itself.
			final Map<java.awt.Component,MouseListener> mouseListeners = new HashMap<java.awt.Component,MouseListener>();
			addUpdateMessageMouseListeners(mouseListeners, dialog, caption);
			dialog.addWindowListener(new WindowAdapter()
				{
					public void windowClosed(WindowEvent event)
					{
						removeUpdateMessageMouseListeners(mouseListeners);
						event.getWindow().removeWindowListener(this);
					}
				});
		}

		private void addUpdateMessageMouseListeners(Map<java.awt.Component,MouseListener> mouseListeners, JDialog dialog, String caption)
		{
			checkUI(true, "addUpdateMessageMouseListeners");  //caller
			UpdateMessageMouseListener listener = new UpdateMessageMouseListener(dialog, caption);
			dialog.addMouseListener(listener);
			mouseListeners.put(dialog, listener);
			addTextAreaMouseListeners(dialog, mouseListeners, dialog, caption);
		}

		private void addTextAreaMouseListeners(java.awt.Component component, Map<java.awt.Component,MouseListener> mouseListeners, JDialog dialog, String caption)
		{
			checkUI(true, "addTextAreaMouseListeners");  //caller
			if (component instanceof JTextArea) {
				UpdateMessageMouseListener listener = new UpdateMessageMouseListener(dialog, caption);
				component.addMouseListener(listener);
				mouseListeners.put(component, listener);
			}
			else if (component instanceof Container) {
				java.awt.Component[] components = ((Container)component).getComponents();
				for (int i=0; i<components.length; i++) {
					addTextAreaMouseListeners(components[i], mouseListeners, dialog, caption);
				}
			}
		}

		private void removeUpdateMessageMouseListeners(Map<java.awt.Component,MouseListener> mouseListeners)
		{
			checkUI(true, "removeUpdateMessageMouseListeners");  //caller
			for (Map.Entry<java.awt.Component,MouseListener> entry : mouseListeners.entrySet()) {
				entry.getKey().removeMouseListener(entry.getValue());
			}
		}

		private void checkUpdatesAvailableMessage()
		{
			checkUI(true, "checkUpdatesAvailableMessage");  //caller
			// The server message wins if both flags are set. Each flag is cleared before the work
			// is queued, so a second click does not open updates twice.
			if (isServerUpdatesAvailableMessage())
			{
				setServerUpdatesAvailableMessage(false);
				// showUpdates runs off the UI thread. Action defaults to async.
				runAsync(new Action()
					{
						protected void action()
						{
							try
							{
								control.showUpdates();
							}
							catch (RuntimeErrorException e)
							{
								reportServerError(e);
							}
						}
					});
			}
			else if (isWatchUpdatesAvailableMessage())
			{
				setWatchUpdatesAvailableMessage(false);
				runAsync(new Action()
					{
						protected void action()
						{
							try
							{
								localControl.showUpdates();
							}
							catch (RuntimeErrorException e)
							{
								reportServerError(e);
							}
						}
					});
			}
		}

		private void updateMessageShowUpdates(String message, final JDialog dialog)
		{
			checkUI(true, "updateMessageShowUpdates");  //caller
			// Matches on exact message text. Any other text does nothing.
			if ("LansaLor updates are available".equals(message))
			{
				runAsync(new Action()
					{
						protected void action()
						{
							try
							{
								control.showUpdates();
							}
							catch (RuntimeErrorException e)
							{
								reportServerError(e);
							}
							invokeUI(new ActionUI()
								{
									protected void action()
									{
										// The peer is read before dispose(), which detaches it
										// from the dialog, so it can still be passed to
										// disposePeer.
										ComponentPeer peer = dialog.getPeer();
										dialog.dispose();
										disposePeer(peer);
									}
								});
						}
					});
			}
			else if ("MinimWatch updates are available".equals(message))
			{
				runAsync(new Action()
					{
						protected void action()
						{
							try
							{
								localControl.showUpdates();
							}
							catch (RuntimeErrorException e)
							{
								reportServerError(e);
							}
							invokeUI(new ActionUI()
								{
									protected void action()
									{
										ComponentPeer peer = dialog.getPeer();
										dialog.dispose();
										disposePeer(peer);
									}
								});
						}
					});
			}
		}

		public void reportServerError(RuntimeErrorException e)
		{
			checkUI(false, "reportServerError");  //caller
			log.reportError(e.getMessage());
			// A RuntimeActionException is also logged with its stack trace, besides the plain
			// error report.
			if (e instanceof RuntimeActionException) {
				log.errorEx("TrayView.reportServerError called with RuntimeActionException", e);
			}
			showMessage("Error from server " + control.getServerDisplayName() + ": see " + programName + " log for details");
			if (trayObserver != null) {
				trayObserver.refresh();
			}
		}

		public void showTrayIcon(final Image image)
		{
			checkUI(false, "showTrayIcon");  //caller
			if (runtime.isShutdown()) {
				return;
			}
			if (tray == null || trayIcon == null) {
				return;
			}
			// A null image leaves the current image and only makes sure the icon is in the tray.
			if (image != null) {
				invokeUI(new ActionUI()
					{
						protected void action()
						{
							trayIcon.setImage(image);
						}
					});
			}
			if (!iconInTray) {
				// Only one icon is shown at a time: the default icon is taken out before this one
				// goes in.
				if (defaultTray != null && defaultTray != this) {
					log.debug("removing default tray icon");
					defaultTray.removeTrayIcon();
				}
				try {
					addTrayIcon();
				}
				catch (AWTException e)
				{
					reportFatalException(e);
				}
			}
		}

		private void addTrayIcon() throws AWTException
		{
			checkUI(false, "addTrayIcon");  //caller
			log.debug("TrayView: adding tray icon");
			// iconInTray and the tray count change only after the add succeeds. A failure throws
			// before either is touched.
			trayAddIcon();
			iconInTray = true;
			incrementTrayCount();
			log.debug("TrayView: added tray icon");
		}

		private void trayAddIcon() throws AWTException
		{
			checkUI(false, "trayAddIcon");  //caller
			// An AWTException thrown on the UI thread is caught there and thrown again on the
			// calling thread.
			final AWTException[] exception = new AWTException[1];
			invokeUI(new ActionUI()
				{
					protected void action()
					{
						try
						{
							tray.add(trayIcon);
						}
						catch (AWTException e)
						{
							exception[0] = e;
						}
					}
				});
			if (exception[0] != null) {
				throw exception[0];
			}
		}

		private void removeTrayIcon()
		{
			checkUI(false, "removeTrayIcon");  //caller
			if (!iconInTray || runtime.isShutdown() || tray == null || trayIcon == null) {
				return;
			}
			log.debug("TrayView: removing tray icon");
			//remove PopupMenu before calling tray.remove()
			final PopupMenu popup = trayIcon.getPopupMenu();
			invokeUI(new ActionUI()
				{
					protected void action()
					{
						popup.removeNotify();
					}
				});
			// Polls every 50 ms. The 21st check, after about one second, writes a heap dump and
			// logs an error once. The loop keeps waiting after that, and an interrupt is only
			// logged.
			int ii=0;
			while (popup.getPeer() != null) {
				if (ii++ == 20) {
					String file = log.writeHeapDump();
					log.error("Unable to dispose PopupMenu peer: see " + file);
				}
				try {
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					log.error("Thread interrupted while waiting to dispose PopupMenu peer");
				}
			}
			log.debug("disposed PopupMenu peer after " + ii + ((ii == 1) ? " retry" : " retries"));
			invokeUI(new ActionUI()
				{
					protected void action()
					{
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
			// The count and flag drop only after the icon has left the tray.
			iconInTray = false;
			decrementTrayCount();
			log.debug("TrayView: removed tray icon");
		}

		public void dispose()
		{
			checkUI(false, "dispose");  //caller
			log.debug("TrayView: dispose");
			// After shutdown nothing is released here.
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
			if (iconStarting != null) iconStarting.flush();
			if (iconRunning != null) iconRunning.flush();
			if (iconError != null) iconError.flush();
			if (iconStopped != null) iconStopped.flush();
			// The icon is removed after the dialogs are closed and the images flushed.
			removeTrayIcon();
			// When a non-default icon goes away, the default view is checked again.
			if (defaultTray != null && defaultTray != this) {
				checkDefaultTray();
			}
		}


		private class RefreshModulesPanel extends Action
		{
			private JLabel panelMessage;
			private JTextArea moduleList;

			public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList)
			{
				this.panelMessage = panelMessage;
				this.moduleList = moduleList;
			}
			protected void action()
			{
				refreshModuleList(moduleList, panelMessage);
			}
		}

		public ServerControl getControl()
		{
			return control;
		}

		public AboutDialog getAboutDialog()
		{
			return aboutDialog;
		}

		public UpdatesDialog getUpdatesDialog()
		{
			return updatesDialog;
		}

		private boolean isServerUpdatesAvailableMessage()
		{
			checkUI(true, "isServerUpdatesAvailableMessage");  //caller
			return serverUpdatesAvailableMessage;
		}
	}
}
