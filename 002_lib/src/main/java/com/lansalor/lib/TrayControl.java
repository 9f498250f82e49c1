package com.lansalor.lib;

import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

import org.jminim.ActionException;
import org.jminim.Component;
import org.jminim.Context;
import org.jminim.Log;
import org.jminim.LogErrorException;
import org.jminim.LogExceptionHandler;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.RuntimeProxy;
import org.jminim.lib.Observer;

public class TrayControl {

	private static final String ICON_STARTING = "IconStarting.png";
	private static final String ICON_RUNNING = "IconRunning.png";
	private static final String ICON_ERROR = "IconError.png";
	private static final String ICON_STOPPED = "IconStopped.png";
	private static final String ICON_GREY = "IconGrey.png";
	private static final String ICON_TRANSPARENT = "IconTransparent.png";
	
	private static final int MAX_LOG_DATA = 500000;
	private static final int MAX_LOG_CHUNK = 30000;
	
	private static int LOG_UPDATE_INTERVAL = 30;
	
	private static final Charset UTF8_CHARSET = Charset.forName ("UTF-8");
	
	private static final String YES_NO_CANCEL[] = {"Yes", "No", "Cancel"};
	private static final String OK_CANCEL[] = {"OK", "Cancel"};

	private static final String SERVER_UPDATES_AVAILABLE = "LansaLor updates are available";
	private static final String WATCH_UPDATES_AVAILABLE = "MinimWatch updates are available";
	
	private Log log;
	private Context context;
	private Component comp;
	private RuntimeActions runtime;
	private Observer trayObserver;
	private TrayView defaultTray;
	private TrayCallback trayCallback;
	private Map <RuntimeProxy, ServerControl> devices = new HashMap <RuntimeProxy, ServerControl> ();
	/**
	 * Guards devices.
	 */
	private Object devicesLock = new Object ();
	private int trayCount;
	private Font font;
	private ServerControl localControl;
	private String programName;
	private ArrayList<Action> pendingUpdateOfferActions = new ArrayList<Action> ();
	private Action activeUpdateOfferAction;
	/**
	 * Guards pendingUpdateOfferActions and activeUpdateOfferAction.
	 */
	private Object updateOfferActionLock = new Object ();
	private Window sharedOwnerFrame;
	private boolean watchUpdatesAvailableMessage;
	private String lookAndFeel;
	
	public TrayControl (Log log, Context context, Component comp) {
	
		this.log = log; // hold on to the logger
		this.context = context;
		
		this.comp = comp;
		
		runtime = (RuntimeActions) context.getService ("org.jminim.lib.RuntimeService", RuntimeActions.class);
		
		programName = context.getSystemProperty (".programName");
		
		try {
		
			// An ownerless JDialog gets Swing's hidden shared owner frame as its parent; this
			// throwaway dialog exists only to get hold of that frame. If this fails,
			// sharedOwnerFrame stays null and dispose skips the focus hand-over.
			JDialog dialog = new JDialog ();
			sharedOwnerFrame = SwingUtilities.getWindowAncestor (dialog);

			dialog.dispose ();
			
		} catch (Throwable e) {}
	
	}
	
	/**
	 * The exception handler, the view and the default tray are set only when the icon is shown. On
	 * false nothing is changed.
	 */
	public boolean createAndShowTrayView (ServerControl sc) {
		
		TrayView tm = new TrayView (sc, false);
		
		tm.init ();
		
		if ( tm.createAndShowTrayIcon ()) {
			
			log.setExceptionHandler (new ServerExceptionHandler ());
			
			sc.setView (tm);
		
			defaultTray = tm;
			
			return true;
			
		} else return false;
		
	}
	
	/**
	 * localControl and its event listener are set up before the icon is tried. If the icon fails
	 * they stay in place, and dispose releases them.
	 */
	public boolean createAndShowTrayView (Observer trayObserver) {
		
		localControl = new ServerControl (log, context, comp);
		
		TrayView tm = new TrayView (localControl, false);
		
		tm.init ();
		
		localControl.setView (tm);
		
		runtime.addEventListener (localControl);
		
		localControl.setServerComponentName ("minimwatch");
		
		localControl.setServerDisplayName ("MinimWatch");
		
		this.trayObserver = trayObserver;

		if ( tm.createAndShowTrayIcon ()) {
			
			log.setExceptionHandler (new WatchExceptionHandler ());
		
			defaultTray = tm;
			
			trayCallback = new TrayCallback ();
			
			this.trayObserver.subscribe (trayCallback);
		
			// Update offers are checked off the calling thread. A RuntimeErrorException from the
			// check is ignored.
			runAsync (new Action () {
				
				protected void action () {
					
					try {
					
						localControl.checkUpdateOffers (); // check for update offers
						
					} catch (RuntimeErrorException e) {}
					
				}
				
			});
			
			return true;
			
		} else {
			
			this.trayObserver = null;
			
			return false;
			
		}
	
	}
	
	public void dispose () {
		
		log.debug ("TrayControl: dispose");
		
		// The queue is emptied first, so a later removeUpdateOfferAction for the running offer
		// finds no successor to start.
		synchronized (updateOfferActionLock) {
			
			pendingUpdateOfferActions.clear ();
			
			activeUpdateOfferAction = null;
			
		}
		
		if (trayObserver != null) {
			
			if (trayCallback != null) {
			
				trayObserver.unsubscribe (trayCallback);
				
				trayCallback = null;
				
			}
			
			trayObserver = null;
		
		}
		
		synchronized (devicesLock) {
		
			for (ServerControl sc: devices.values ()) sc.dispose ();
			
			devices.clear ();
			
		}
		
		if ( defaultTray != null) {	
			
			defaultTray.dispose ();
			
			defaultTray = null;
			
		} if (localControl != null) {
			
			localControl.dispose ();
			
			localControl = null;
			
		}
		
		if ( !runtime.isShutdown ()) {
			
			invokeUI (new ActionUI () { protected void action () {
				
				KeyboardFocusManager kfmgr = KeyboardFocusManager.getCurrentKeyboardFocusManager ();
				Window focusWindowBefore = kfmgr.getFocusedWindow ();
				
				if ((focusWindowBefore != null) && (sharedOwnerFrame != null)) {

					// move focus from the focused window to the shared owner frame
				
					log.debug ("TrayControl: sending WindowEvent.WINDOW_LOST_FOCUS");
					
					// Focus moves to the shared owner frame before the tray views go away, so
					// focus is not left on a window that has been disposed.
					kfmgr.dispatchEvent (new WindowEvent (focusWindowBefore, WindowEvent.WINDOW_LOST_FOCUS, sharedOwnerFrame));
					
					log.debug ("TrayControl: sending WindowEvent.WINDOW_GAINED_FOCUS");
					
					kfmgr.dispatchEvent (new WindowEvent (sharedOwnerFrame, WindowEvent.WINDOW_GAINED_FOCUS, focusWindowBefore));
				
				}
				
				try {
					
					UIManager.setLookAndFeel (UIManager.getCrossPlatformLookAndFeelClassName ());
					
				} catch (Exception e) {}
				
				// getSystemSelection returns null on platforms that have no selection, such as
				// Windows and macOS, so only the clipboard is checked there.
				try { // clear system clipboard and selection unless they hold external content
					
					Clipboard clipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
					Transferable contents = clipboard.getContents (null);
					if (contents != null) {
						if (!"sun.awt.datatransfer.ClipboardTransferable".equals (contents.getClass ().getName ())) {
							clipboard.setContents (new StringSelection (""), null);
						} // if
					} // if
   
					Clipboard selection = Toolkit.getDefaultToolkit ().getSystemSelection ();
					if (selection != null) contents = selection.getContents (null);
					else contents = null;
					if (contents != null) {
						if (!"sun.awt.datatransfer.ClipboardTransferable".equals (contents.getClass ().getName ())) {
							selection.setContents (new StringSelection (""), null);
						} // if
					} // if
					
				} catch (Exception e) {}
				
			}});
	
		}
		
	}
	
	/**
	 * Read and written only on the event dispatch thread.
	 */
	private boolean isWatchUpdatesAvailableMessage () {
		
		checkUI (true, "isWatchUpdatesAvailableMessage");
		
		return watchUpdatesAvailableMessage;
		
	}
	
	private void setWatchUpdatesAvailableMessage (boolean watchUpdatesAvailableMessage) {
		
		checkUI (true, "setWatchUpdatesAvailableMessage");
		
		this.watchUpdatesAvailableMessage = watchUpdatesAvailableMessage;
		
	}
	
	/**
	 * At most one update-offer action runs at a time; later ones queue in arrival order until
	 * removeUpdateOfferAction is called for the active one.
	 */
	private void beginUpdateOfferAction (Action updateOfferAction) {
		
		synchronized (updateOfferActionLock) {
			
			log.debug ("beginUpdateOfferAction: updateOfferAction=" + updateOfferAction + " activeUpdateOfferAction=" + activeUpdateOfferAction);
			
			if (activeUpdateOfferAction == null) {
				
				activeUpdateOfferAction = updateOfferAction;
				
				runAsync (activeUpdateOfferAction);
				
			} else pendingUpdateOfferActions.add (updateOfferAction);
			
		}
		
	}
	
	/**
	 * Removing the active action starts the next queued one, or clears the active slot when the
	 * queue is empty. Removing a queued action only drops it from the queue.
	 */
	private void removeUpdateOfferAction (Action updateOfferAction) {
		
		synchronized (updateOfferActionLock) {
		
			log.debug ("removeUpdateOfferAction: updateOfferAction=" + updateOfferAction + " activeUpdateOfferAction=" + activeUpdateOfferAction);
			
			if (updateOfferAction == activeUpdateOfferAction) {
				
				if (pendingUpdateOfferActions.size () > 0) {
					
					activeUpdateOfferAction = pendingUpdateOfferActions.remove (0);
					
					log.debug ("removeUpdateOfferAction: runAsync activeUpdateOfferAction=" + activeUpdateOfferAction);
					
					runAsync (activeUpdateOfferAction);
					
				} else {
					
					log.debug ("removeUpdateOfferAction: setting activeUpdateOfferAction to null");
					
					activeUpdateOfferAction = null;
					
				}
				
			} else pendingUpdateOfferActions.remove (updateOfferAction);
		
		}
		
	}
	
	/**
	 * Synchronized on this, and callable only off the event dispatch thread.
	 */
	private synchronized void incrementTrayCount () {
		
		checkUI (false, "incrementTrayCount");
		
		++trayCount;
		
	}
	
	private synchronized void decrementTrayCount () {
		
		checkUI (false, "decrementTrayCount");
		
		--trayCount;
		
	}
	
	/**
	 * Shows the default tray icon once no other tray icon is counted. defaultTray must already be
	 * set.
	 */
	private synchronized void checkDefaultTray () {
		
		checkUI (false, "checkDefaultTray");
		
		if (trayCount == 0) {
			log.debug ("showing default tray icon");
			defaultTray.showTrayIcon (null);
		} // if
		
	}
	
	private void showMessage (String message) {
		
		checkUI (false, "showMessage");
		
		invokeUI (new ActionUI () { protected void action () {
			
			showMessageDialog (null, message, programName + " Error", JOptionPane.ERROR_MESSAGE);
			
		}});
		
	}
	
	/**
	 * Never returns normally. It always throws after logging.
	 */
	private void reportFatalException (Throwable e) {
	
		checkUI (false, "reportFatalException");

		log.reportException (e);
	
		throw new ActionException (e);
		
	}
	
	private void reportFatalExceptionUI (Throwable e) {
		
		checkUI (true, "reportFatalExceptionUI");
		
		// LogErrorException is not logged again here. Every exception is still reported to the
		// context and displayed.
		if (!(e instanceof LogErrorException)) log.reportErrorEx ("Unexpected exception " + e, e);
		
		context.reportComponentError (comp, e);
		
		displayFatalExceptionUI (e);

	}
	
	private void displayFatalExceptionUI (Throwable e) {
		
		checkUI (true, "displayFatalExceptionUI");
		
		JPanel panel = new JPanel (false);
		
		panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
		
		if ((e instanceof LogErrorException) && (e.getMessage () != null)) {
			
			panel.add (leftLabelBoxUI ("An unexpected error has occurred:", 0, 10));
			
			panel.add (leftLabelBoxUI (e.getMessage (), 5, 10));
		
		} else {
			
			panel.add (leftLabelBoxUI ("An unexpected exception has occurred:", 0, 10));
			
			panel.add (leftLabelBoxUI (e.toString (), 5, 10));
		
		}
		
		panel.add (Box.createVerticalStrut (10));
	
		panel.add (leftLabelBoxUI ("Diagnostic information has been written to a crash log file.", 0, 50));
		
		panel.add (Box.createVerticalStrut (10));
		
		panel.add (leftLabelBoxUI ("Click OK to relaunch " + programName + " or Cancel to exit.", 0, 10));
		
		panel.add (Box.createVerticalStrut (5));
	
		// OK relaunches the runtime. Cancel and closing the dialog both stop it.
		int option = showConfirmDialog (null, panel, programName + " Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
	
		if (option == JOptionPane.OK_OPTION) runAction (new Action (false) { protected void action () {
			
			runtime.relaunchRuntime ();
			
		}});
		
		else runAction (new Action (false) { protected void action () {
			
			runtime.stopRuntime ();
			
		}});
		
	}
	
	private Box leftLabelBoxUI (String s) {
		
		checkUI (true, "leftLabelBoxUI");

		return leftLabelBoxUI (s, 10, 10);
		
	}
	
	private Box leftLabelBoxUI (String s, int leftSpace, int rightSpace) {
		
		checkUI (true, "leftLabelBoxUI");

		// The html wrapper lets the label render and wrap s as HTML. s is inserted as is, so any
		// markup in it is interpreted.
		JLabel label = new JLabel ("<html>" + s + "</html>");
		
		label.setFont (font);
	
		Box box = new Box (BoxLayout.X_AXIS);
		
		box.add (Box.createHorizontalStrut (leftSpace));
		
		box.add (label);
	
		box.add (Box.createHorizontalGlue ());
		
		box.add (Box.createHorizontalStrut (rightSpace));
		
		return box;
		
	}

	/**
	 * Passing a null loader limits the engine search to engines visible from the bootstrap loader.
	 * Returns null when the engine is missing or the script fails, so null does not tell the two
	 * apart from a null result.
	 */
	private Object runAppleScript (String script) {
		
		checkUI (false, "runAppleScript");
		
		log.debug ("runAppleScript: running script: " + script);
		
        ScriptEngineManager mgr = new ScriptEngineManager (null);
        
        ScriptEngine appleScripter = mgr.getEngineByName ("AppleScript");
        
        if (appleScripter == null) {
        	
        	log.debug ("runAppleScript: script engine not available");
        	
        	return null;
        	
        }
        
        try {
        	
            Object result = appleScripter.eval (script);
            
            log.debug ("runAppleScript: script result: " + result);
        
            return result;
        
        } catch (ScriptException e) {
        	
            log.debug ("runAppleScript: activation script error: " + e);
        
            return null;
        
        }
		
	}
	
	/**
	 * uiState true means the caller must be on the event dispatch thread, false means it must not
	 * be. Either mismatch throws IllegalStateException.
	 */
	private void checkUI (boolean uiState, String methodName) {
		
		if (SwingUtilities.isEventDispatchThread ()) {
			
			if (!uiState) throw new IllegalStateException (methodName + " should be called from non-UI thread");
			
		} else if (uiState) throw new IllegalStateException (methodName + " should be called from UI thread");
		
	}
	
	private void showMessageDialog (java.awt.Component parentComponent, Object message, String title, int messageType) {
		
		JDialog dialog = new JOptionPane (message, messageType).createDialog (parentComponent, title);
	
		dialog.show ();
		
		// The peer must be read before dispose, because a disposed window no longer returns its
		// peer.
		ComponentPeer peer = dialog.getPeer ();
		
		dialog.dispose ();

		disposePeer (peer);
		
	}
	
	private int showConfirmDialog (java.awt.Component parentComponent, Object message, String title, int optionType) {
		
		return showConfirmDialog (parentComponent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
		
	}
	
	/**
	 * A standard option button leaves an Integer in the pane. Closing the window leaves null or a
	 * non-Integer value, which maps to CLOSED_OPTION.
	 */
	private int showConfirmDialog (java.awt.Component parentComponent, Object message, String title, int optionType, int messageType) {
		
		JOptionPane pane = new JOptionPane (message, messageType, optionType);
		
		JDialog dialog = pane.createDialog (parentComponent, title);
	
		pane.selectInitialValue ();
		
		dialog.show ();
		
		ComponentPeer peer = dialog.getPeer ();
		
		dialog.dispose ();
		
		disposePeer (peer);
		
		Object result = pane.getValue ();

		if ((result != null) && (result instanceof Integer)) return (Integer) result;

		else return JOptionPane.CLOSED_OPTION;
		
	}
	
	/**
	 * Returns the index of the chosen entry in options, or CLOSED_OPTION if none matched. options
	 * must not be null.
	 */
	private int showOptionDialog (java.awt.Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object options[], Object initialValue) {
		
		JOptionPane pane = new JOptionPane (message, messageType, optionType, icon, options, initialValue);
		
		JDialog dialog = pane.createDialog (parentComponent, title);
	
		pane.selectInitialValue ();
		
		dialog.show ();
		
		ComponentPeer peer = dialog.getPeer ();
		
		dialog.dispose ();
		
		disposePeer (peer);
		
		Object result = pane.getValue ();

		int size = options.length;

		for (int i = 0; i < size; ++i) if (options[i].equals (result)) return i;

		return JOptionPane.CLOSED_OPTION;
		
	}
	
	/**
	 * Splits on commas without trimming. "a,,b" gives ["a", "", "b"], "a," gives ["a"], ",a" gives
	 * ["", "a"], and "" gives an empty array.
	 */
	private static String[] parseNameList (String list) {
		
		ArrayList<String> array = new ArrayList<String> ();
		
		int offset = 0;
		
		while (offset < list.length ()) {
			
			int end = list.indexOf (',', offset);
			
			if (end == -1) end = list.length ();
			
			array.add (list.substring (offset, end));
			
			offset = end + 1;
			
		}
		
		return array.toArray (new String[array.size ()]);
		
	}

	/**
	 * Remove is disabled for Original and Removed entries and when nothing is selected.
	 */
	private static void refreshPackageRemoveButton(JList<Object> packageList, ArrayList<String> packageLabels, JButton removeButton) {
		
		int index = packageList.getSelectedIndex();
		if (index >= 0) {
			String label = packageLabels.get(index);
			removeButton.setEnabled(!label.contains("Original") && !label.contains("Removed"));
		} else {
			removeButton.setEnabled(false);
		}
		
	}
	
	/**
	 * Undo is enabled only for Installed or Removed entries.
	 */
	private static void refreshPackageUndoButton(JList<Object> packageList, ArrayList<String> packageLabels, JButton undoButton) {
		
		int index = packageList.getSelectedIndex();
		if (index >= 0) {
			String label = packageLabels.get(index);
			undoButton.setEnabled (label.contains ("Installed") || label.contains ("Removed"));
		} else {
			undoButton.setEnabled (false);
		}
		
	}
	
	/**
	 * busyFlag is a one-element array so callers can share a mutable flag. Install is enabled when
	 * a package is selected or a URL is typed, and nothing is busy.
	 */
	private static void refreshPackageInstallButton(JList<Object> packageList, JButton installButton, JTextField packageURLField, boolean[] busyFlag) {
		
		installButton.setEnabled ((packageList.getSelectedIndex () >= 0 || !"".equals (packageURLField.getText ())) && !busyFlag[0]);
		
	}
	
	/**
	 * A missing property gives "" rather than null.
	 */
	private static String getJavaProperty (String property) {
	
		String value = System.getProperty (property);
		
		return value != null ? value : "";
		
	}
	
	/**
	 * Must be called off the event dispatch thread, and it blocks until the action finishes. A
	 * cause that is already an ActionException is not logged again; any other failure is logged
	 * once. Every failure is rethrown as ActionException.
	 */
	private void invokeUI (ActionUI runnable) {
	
		checkUI (false, "invokeUI");
	
		try {
			
			SwingUtilities.invokeAndWait (runnable);
			
		} catch (InterruptedException e) {
		
			throw new ActionException (e);
		
		} catch (InvocationTargetException e) {

			Throwable t = e.getCause ();
	
			if (t instanceof ActionException) throw new ActionException (e);
			
			else {
				
				log.reportException (t);
				
				throw new ActionException (e);
				
			}
	
		} catch (Throwable e) {
			
			log.reportException (e);
			
			throw new ActionException (e);
	
		}
		
	}
	
	/**
	 * Runs at once when already on the event dispatch thread, otherwise queues the action. Any
	 * throwable goes to the fatal error path instead of reaching the caller.
	 */
	private void runUI (ActionUI actionUI) {
		
		Runnable runnable = new Runnable () { public void run () {

			try {
			
				actionUI.run ();
			
			} catch (Throwable e) {
				
				reportFatalExceptionUI (e);
				
			}
				
		}};
		
		if (SwingUtilities.isEventDispatchThread ()) runnable.run ();
		
		else SwingUtilities.invokeLater (runnable);
		
	}
	
	/**
	 * Only non-async actions are accepted. The no-argument Action constructor makes an async
	 * action, so callers here use Action(false).
	 */
	private void runAction (Action action) {
		
		if (action.isRunAsync ()) throw new IllegalStateException ("Can't run async action on the action thread");
		
		runtime.runAction (action);
		
	}
	
	private void runAction (Action action, long delay) {
		
		if (action.isRunAsync ()) throw new IllegalStateException ("Can't run async action on the timer action thread");
		
		runtime.runAction (action, delay);
		
	}
	
	/**
	 * A non-async action is logged but still run.
	 */
	private void runAsync (Action action) {
		
		if (!action.isRunAsync ()) log.debug ("running non-async action on the async thread");
		
		runtime.runAsync (action);
		
	}
	
	private static boolean isMacOSX () {
		
		return System.getProperty ("os.name").startsWith ("Mac OS X");
		
	}
	
	/**
	 * Metal also counts as true here.
	 */
	private boolean isWindowsLookAndFeel () {
		
		checkUI (true, "isWindowsLookAndFeel");
		
		return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel".equals (lookAndFeel) || "javax.swing.plaf.metal.MetalLookAndFeel".equals (lookAndFeel);
		
	}
	
	/**
	 * Does nothing unless the peer is an LWWindowPeer. A failure is logged, not thrown, so closing
	 * the dialog still completes.
	 */
	private void disposePeer (ComponentPeer peer) {
		
		if (peer == null) return;
		
		Class peerClass = peer.getClass ();
		
		if (!"sun.lwawt.LWWindowPeer".equals (peerClass.getName ())) return; 
	
		try {
			
			// clear the target references held by the peer and its platform window
			Field field = Class.forName ("sun.lwawt.LWComponentPeer").getDeclaredField ("target");
			
			field.setAccessible (true);
			
			field.set (peer, null);
			
			field = peerClass.getDeclaredField ("platformWindow");
			
			field.setAccessible (true);

			Object createdWindow = field.get (peer);
			
			field = createdWindow.getClass ().getDeclaredField ("target");
			
			field.setAccessible (true);
			
			field.set (createdWindow, null);
			
		} catch (Exception e) {
			
			log.errorEx ("disposePeer error: " + e, e);
			
		}
		
	}
	
	private void activateMacOSX () {
		
		checkUI (false, "activateMacOSX");
		
		runAppleScript ("tell me to activate\ntell me to activate");  
		
	}
	
	private abstract class Action implements Runnable {
		
		private boolean runAsync;
		
		public Action () {
			
			runAsync = true;
			
		}
		
		public Action (boolean runAsync) {
			
			this.runAsync = runAsync;
			
		}
		
		public boolean isRunAsync () { return runAsync; }
		
		/**
		 * Final, so every action checks its thread: ActionUI bodies must run on the event dispatch
		 * thread, all others off it.
		 */
		public final void run () {
			
			if (this instanceof ActionUI) {
				checkUI (true, "ActionUI.run");
				action ();
			} else {				
				checkUI (false, "Action.run");
				action ();
			}
			
		}
		
		protected abstract void action ();
		
	}
	
	private abstract class ActionUI extends Action {
		
		public ActionUI () {
			
			super (false);
			
		}
		
	}
	
	private class ServerExceptionHandler implements LogExceptionHandler {
		
		public void displayException (Throwable e) {
			checkUI (false, "displayException");
			context.reportComponentError (comp, e);
		}
		
	}
	
	private class WatchExceptionHandler implements LogExceptionHandler {
		
		public void displayException (Throwable e) {
			
			checkUI (false, "displayException");
	
			context.reportComponentError (comp, e);
			
			final Throwable ex = e;
			
			invokeUI (new ActionUI () { protected void action () {
				
				displayFatalExceptionUI (ex);
				
			}});
			
		}
		
	}
	
	
	private class PlainDocumentNoBidi  extends PlainDocument {
		
		private Object defaultI18NProperty;

		public PlainDocumentNoBidi () {
			
			defaultI18NProperty = getProperty ("i18n");
			
		}

		/**
		 * Restores the i18n property that was present at construction before every insert, so
		 * inserted text never switches the document into bidirectional mode.
		 */
		protected void insertUpdate (AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr){
			
			Object i18nProperty = getProperty ("i18n");
			if (!defaultI18NProperty.equals (i18nProperty)) putProperty ("i18n", defaultI18NProperty);
			
			super.insertUpdate (chng, attr);
			
		}
		
	}
	
}
