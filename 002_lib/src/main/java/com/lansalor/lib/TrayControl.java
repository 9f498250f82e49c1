/*
 * Builds and runs the system-tray user interface for a runtime. In the Observer variant it also
 * adds one tray icon for each remote runtime the observer reports, and TrayView owns one icon
 * together with its menu, log window, properties, packages, about, updates and update-offer
 * dialogs. Swing objects are touched only inside ActionUI bodies run on the event dispatch thread
 * through invokeUI or runUI. Server calls run in Action bodies on the runtime's action or async
 * threads, and checkUI throws IllegalStateException when a method is entered on the wrong thread.
 * ServerControl calls the TrayView show and update methods, which block on invokeUI for each UI
 * step. A shared tray count decides when the default icon comes back, and update offers pass
 * through a queue that runs one at a time.
 */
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
import sun.awt.AWTAccessor;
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
import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.net.URL;
import javax.swing.JTextArea;
import org.jminim.RuntimeActionException;
import org.jminim.lib.ObserverCallback;
import org.openhome.net.core.SubnetList;
import java.awt.MenuItem;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import java.util.Properties;
import javax.swing.JFileChooser;
import javax.swing.text.Document;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import javax.swing.JFrame;
import javax.swing.text.BadLocationException;
import java.awt.event.MouseEvent;
import javax.swing.WindowConstants;
import javax.swing.text.Element;
import java.awt.event.WindowListener;

/**
 * Java presentation layer for the LansaLor tray icon.<br><br>
 * Keeps one tray icon per remote server found by the observer, plus the icon views built from it.
 * Work on AWT objects is done through ActionUI on the UI thread, and other work through Action off
 * it.
 */
public class TrayControl {

	/**
	 * Resource names resolved through the class loader in createTrayIconUI. The starting, running,
	 * error, stopped and grey images must all resolve, with the running image swapped for the
	 * transparent one on macOS, or no tray icon is created.
	 */
	private static final String ICON_STARTING = "IconStarting.png";
	private static final String ICON_RUNNING = "IconRunning.png";
	private static final String ICON_ERROR = "IconError.png";
	private static final String ICON_STOPPED = "IconStopped.png";
	private static final String ICON_GREY = "IconGrey.png";
	private static final String ICON_TRANSPARENT = "IconTransparent.png";
	
	/**
	 * Size limit for the log text area: once its document holds more than this many characters,
	 * updateTextArea cuts about as much old text from the front as it appends.
	 */
	private static final int MAX_LOG_DATA = 500000;
	/**
	 * Upper bound for one getLogData request and for each slice written by writeLogFile. A
	 * 70000-character backlog is fetched as 30000, then 30000, then 10000.
	 */
	private static final int MAX_LOG_CHUNK = 30000;
	/** The interval between log panel updates in milliseconds. */
	private static int LOG_UPDATE_INTERVAL = 30;
	
	/**
	 * Saved log files are always written as UTF-8, whatever the platform default encoding is.
	 */
	private static final Charset UTF8_CHARSET = Charset.forName ("UTF-8");
	/**
	 * Option labels whose indexes 0, 1 and 2 equal JOptionPane.YES_OPTION, NO_OPTION and
	 * CANCEL_OPTION, because showOptionDialog returns the index of the chosen label rather than a
	 * JOptionPane constant.
	 */
	private static final String YES_NO_CANCEL[] = {"Yes", "No", "Cancel"};
// ============================================================================================
// Private Constants
// ============================================================================================
	private static final String[] OK_CANCEL = new String[] { "OK", "Cancel" };

	/**
	 * Used as the tray balloon title, and compared with the clicked caption in
	 * updateMessageShowUpdates to choose whose updates to show: the view's own control for this
	 * one, localControl for the next.
	 */
	private static final String SERVER_UPDATES_AVAILABLE = "LansaLor updates are available";
	private static final String WATCH_UPDATES_AVAILABLE = "MinimWatch updates are available";
// ============================================================================================
// Private Member Variables
// ============================================================================================
	private Log log;
	/**
	 * Context and component are passed to reportComponentError and to the local property calls for
	 * the last log directory.
	 */
	private Context context;
	private Component comp;
		// fields
	private RuntimeActions runtime;
	/**
	 * Non-null only in the Observer variant after its default icon was created. It adds the Close,
	 * Options and Refresh menu items and lets server errors trigger an observer refresh.
	 */
	private Observer trayObserver;
	/**
	 * The first view created; checkDefaultTray shows its icon again whenever no view has an icon
	 * in the tray.
	 */
	private TrayView defaultTray;
	private TrayCallback trayCallback;
	/**
	 * Maps each remote runtime reported by the observer to its control. It is read and changed
	 * only while holding devicesLock.
	 */
	private Map <RuntimeProxy, ServerControl> devices = new HashMap <RuntimeProxy, ServerControl> ();
	private Object devicesLock = new Object ();
	/**
	 * Number of views whose icon is currently in the system tray. Only addTrayIcon and
	 * removeTrayIcon change it, through synchronized methods called off the UI thread.
	 */
	private int trayCount;
	/**
	 * Dialog font taken from the look and feel by the first initUI call. All labels, buttons and
	 * HTML style rules reuse it, so dialogs built before initUI would get a null font.
	 */
	private Font font;
	/**
	 * Control for this process in the Observer variant. The menu's "(watch)" items and
	 * checkUpdatesAvailableMessage use it, and the default view disables its server items when its
	 * control is this one.
	 */
	private ServerControl localControl;
	private String programName;
	/**
	 * Update-offer actions waiting their turn. Only activeUpdateOfferAction runs, and the next one
	 * starts when the active one is removed.
	 */
	private ArrayList<Action> pendingUpdateOfferActions = new ArrayList<Action> ();
	private Action activeUpdateOfferAction;
	private Object updateOfferActionLock = new Object ();
	/**
	 * Swing's hidden owner frame for ownerless dialogs. dispose hands keyboard focus to it, and it
	 * stays null if the lookup in the constructor failed.
	 */
	private Window sharedOwnerFrame;
	/**
	 * Set when the second balloon title is shown off macOS, and cleared by the next tray icon
	 * click, which then shows localControl's updates. It is read and written only on the UI
	 * thread.
	 */
	private boolean watchUpdatesAvailableMessage;
	/**
	 * System look-and-feel class name recorded by initUI. isWindowsLookAndFeel reads it to decide
	 * the button order.
	 */
	private String lookAndFeel;
	
	public TrayControl (Log log, Context context, Component comp) {
	
		this.log = log; // hold on to the logger
		this.context = context;
		
		this.comp = comp;
		
		// The runtime service gives access to the action, async and timed threads, shutdown state,
		// relaunch and stop.
		runtime = context.getService ("org.jminim.lib.RuntimeService", RuntimeActions.class);
		
		programName = context.getSystemProperty (".programName");
		
		try {
		
			// A JDialog built with no owner is parented to Swing's shared hidden frame, so its
			// window ancestor is that frame. The dialog is disposed right away, and any failure
			// leaves sharedOwnerFrame null.
			JDialog dialog = new JDialog ();
			sharedOwnerFrame = SwingUtilities.getWindowAncestor (dialog);

			dialog.dispose ();
			
		} catch (Throwable e) {}
	
	}
	
	/**
	 * Server variant: creates the view for the given control and puts its icon in the tray. On
	 * failure createAndShowTrayIcon has already disposed the view, and nothing else changes.
	 */
	public boolean createAndShowTrayView (ServerControl sc) {
		
		TrayView defaultView = new TrayView (sc, false);
		
		defaultView.init ();
		
		if ( defaultView.createAndShowTrayIcon ()) {
			
			// The exception handler is replaced only once the icon is visible, so an earlier
			// failure keeps the logger's previous handler.
			log.setExceptionHandler (new ServerExceptionHandler ());
			
			sc.setView (defaultView);
		
			defaultTray = defaultView;
			
			return true;
			
		} else return false;
		
	}
	
	/**
	 * Observer variant: the view belongs to a new local control, and remote runtimes get their own
	 * icons through TrayCallback once the subscription is made.
	 */
	public boolean createAndShowTrayView (Observer trayObserver) {
		
		localControl = new ServerControl (log, context, comp);
		
		TrayView defaultView = new TrayView (localControl, false);
		
		defaultView.init ();
		
		localControl.setView (defaultView);
		
		// The local control receives runtime events, which drive the show* methods of its view.
		runtime.addEventListener (localControl);
		
		localControl.setServerComponentName ("minimwatch");
		
		localControl.setServerDisplayName ("MinimWatch");
		
		// Set before the icon is built, because createIconMenuUI reads trayObserver and
		// localControl to decide whether to add the Close, Options and Refresh items and whether
		// to disable the server items.
		this.trayObserver = trayObserver;

		if ( defaultView.createAndShowTrayIcon ()) {
			
			log.setExceptionHandler (new WatchExceptionHandler ());
		
			defaultTray = defaultView;
			
			trayCallback = new TrayCallback ();
			
			// Subscribing only after the default icon exists means every remote view created by
			// monitorAdded finds defaultTray set when it later shows its own icon.
			this.trayObserver.subscribe (trayCallback);
		
			// The first update-offer check runs on the async thread, and a RuntimeErrorException
			// from it is dropped.
			runAsync (new Action () {
				
				protected void action () {
					
					try {
					
						localControl.checkUpdateOffers (); // check for update offers
						
					} catch (RuntimeErrorException e) {}
					
				}
				
			});
			
			return true;
			
		} else {
			
			// Cleared again so that dispose does not try to unsubscribe a callback that was never
			// registered.
			this.trayObserver = null;
			
			return false;
			
		}
	
	}
	
	/**
	 * Tears down in order: the offer queue, the observer subscription, remote controls, the
	 * default view, then the local control. UI cleanup follows only while the runtime is still
	 * running.
	 */
	public void dispose () {
		
		log.debug ("TrayControl: dispose");
		
		synchronized (updateOfferActionLock) {
			
			// Clearing the queue first means no queued offer action starts while the views are
			// being disposed.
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
		
			// Each remote control is disposed while devicesLock is held, so a concurrent
			// monitorAdded or monitorRemoved waits until the map is empty.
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
			
			// Runs on the UI thread and blocks until done; it is skipped once the runtime reports
			// shutdown.
			invokeUI (new ActionUI () { protected void action () {
				
				KeyboardFocusManager kfmgr = KeyboardFocusManager.getCurrentKeyboardFocusManager ();
				Window focusWindowBefore = kfmgr.getFocusedWindow ();
				
				// Sends a synthetic lost-focus event to the focused window, then a gained-focus
				// event to the shared owner frame, each naming the other as the opposite window,
				// so focus no longer rests on a window this code created.
				if ((focusWindowBefore != null) && (sharedOwnerFrame != null)) {

					// move focus from the focused window to the shared owner frame
				
					log.debug ("TrayControl: sending WindowEvent.WINDOW_LOST_FOCUS");
					
					kfmgr.dispatchEvent (new WindowEvent (focusWindowBefore, WindowEvent.WINDOW_LOST_FOCUS, sharedOwnerFrame));
					
					log.debug ("TrayControl: sending WindowEvent.WINDOW_GAINED_FOCUS");
					
					kfmgr.dispatchEvent (new WindowEvent (sharedOwnerFrame, WindowEvent.WINDOW_GAINED_FOCUS, focusWindowBefore));
				
				}
				
				try {
					
					// Puts back the cross-platform look and feel that initUI replaced with the
					// system one; failures are ignored.
					UIManager.setLookAndFeel (UIManager.getCrossPlatformLookAndFeelClassName ());
					
				} catch (Exception e) {}
				
				try { // clear system clipboard and selection unless they hold external content
					
					Clipboard clipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
					Transferable contents = clipboard.getContents (null);
					if (contents != null) {
						// Only the class name is checked: contents of any other class, such as a
						// StringSelection put there by this process, are replaced with an empty
						// string.
						if (!"sun.awt.datatransfer.ClipboardTransferable".equals (contents.getClass ().getName ())) {
							clipboard.setContents (new StringSelection (""), null);
						} // if
					} // if
   
					// getSystemSelection returns null on platforms without a selection clipboard,
					// and then only the main clipboard is handled.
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
	 * UI-thread-only accessor; the flag is never touched off the event dispatch thread, so it
	 * needs no lock.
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
	 * Starts the action at once on the async thread if none is active, and otherwise appends it to
	 * the pending list. Example: with A active, B is queued; removing A later starts B.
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
	 * Removing the active action starts the oldest pending one or leaves the slot empty; removing
	 * a pending one just drops it. With A active and B and C pending, removing C leaves A running
	 * and B waiting.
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
	 * Synchronized on TrayControl together with decrementTrayCount and checkDefaultTray, so the
	 * count test in checkDefaultTray sees finished increments and decrements.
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
	 * When the last view icon has left the tray, showTrayIcon(null) puts the default icon back
	 * without changing its image.
	 */
	private synchronized void checkDefaultTray () {
		
		checkUI (false, "checkDefaultTray");
		
		if (trayCount == 0) {
			log.debug ("showing default tray icon");
			defaultTray.showTrayIcon (null);
		} // if
		
	}
	
	/**
	 * Off the UI thread only; blocks until the user dismisses the error dialog.
	 */
	private void showMessage (String message) {
		
		checkUI (false, "showMessage");
		
		invokeUI (new ActionUI () { protected void action () {
			
			showMessageDialog (null, message, programName + " Error", JOptionPane.ERROR_MESSAGE);
			
		}});
		
	}
	
	/**
	 * Logs the exception, then throws ActionException so that the action running the caller stops.
	 */
	private void reportFatalException (Throwable e) {
	
		checkUI (false, "reportFatalException");

		log.reportException (e);
	
		throw new ActionException (e);
		
	}
	
	/**
	 * Logs unless the exception is a LogErrorException, reports it for the component, then shows
	 * the relaunch-or-exit dialog.
	 */
	private void reportFatalExceptionUI (Throwable e) {
		
		checkUI (true, "reportFatalExceptionUI");
		
		if (!(e instanceof LogErrorException)) log.reportErrorEx ("Unexpected exception " + e, e);
		
		context.reportComponentError (comp, e);
		
		displayFatalExceptionUI (e);

	}
	
	/**
	 * Modal dialog: a LogErrorException with a message shows that message, and anything else shows
	 * toString(). OK relaunches the runtime and any other answer, including closing the dialog,
	 * stops it.
	 */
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
	
		int option = showConfirmDialog (null, panel, programName + " Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
	
		// Both answers are handed to the runtime's action thread as non-async actions, because
		// runAction rejects async ones.
		if (option == JOptionPane.OK_OPTION) runAction (new Action (false) { protected void action () {
			
			runtime.relaunchRuntime ();
			
		}});
		
		else runAction (new Action (false) { protected void action () {
			
			runtime.stopRuntime ();
			
		}});
		
	}
	
	/**
	 * Same as the three-argument form with 10-pixel margins on both sides.
	 */
	private Box leftLabelBoxUI (String s) {
		
		checkUI (true, "leftLabelBoxUI");

		return leftLabelBoxUI (s, 10, 10);
		
	}
	
	private Box leftLabelBoxUI (String s, int leftSpace, int rightSpace) {
		
		checkUI (true, "leftLabelBoxUI");

		// Wrapping in html makes the label render HTML and wrap long text; any markup in the
		// string is interpreted.
		JLabel label = new JLabel ("<html>" + s + "</html>");
		
		label.setFont (font);
	
		Box box = new Box (BoxLayout.X_AXIS);
		
		box.add (Box.createHorizontalStrut (leftSpace));
		
		box.add (label);
	
		// The glue takes the spare width, so the label stays at the left edge.
		box.add (Box.createHorizontalGlue ());
		
		box.add (Box.createHorizontalStrut (rightSpace));
		
		return box;
		
	}

	private Object runAppleScript (String script) {
		
		checkUI (false, "runAppleScript");
		
		log.debug ("runAppleScript: running script: " + script);
		
        // A null class loader limits the lookup to engines bundled with the platform. Without an
        // AppleScript engine, or when the script fails, the method returns null and only logs.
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
	 * Throws IllegalStateException when uiState does not match the current thread: true demands
	 * the event dispatch thread, false demands any other thread.
	 */
	private void checkUI (boolean uiState, String methodName) {
		
		if (SwingUtilities.isEventDispatchThread ()) {
			
			if (!uiState) throw new IllegalStateException (methodName + " should be called from non-UI thread");
			
		} else if (uiState) throw new IllegalStateException (methodName + " should be called from UI thread");
		
	}
	
	private void showMessageDialog (java.awt.Component parentComponent, Object message, String title, int messageType) {
		
		// createDialog returns a modal dialog, so show() blocks until the user closes it.
		JDialog dialog = new JOptionPane (message, messageType).createDialog (parentComponent, title);
	
		dialog.show ();
		
		// The peer is read before dispose so that disposePeer can still clear its references
		// afterward.
		ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(dialog);
		
		dialog.dispose ();

		disposePeer (peer);
		
	}
	
	private int showConfirmDialog (java.awt.Component parentComponent, Object message, String title, int optionType) {
		
		// Defaults the message type to a question icon.
		return showConfirmDialog (parentComponent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
		
	}
	
	private int showConfirmDialog (java.awt.Component parentComponent, Object message, String title, int optionType, int messageType) {
		
		JOptionPane pane = new JOptionPane (message, messageType, optionType);
		
		JDialog dialog = pane.createDialog (parentComponent, title);
	
		pane.selectInitialValue ();
		
		dialog.show ();
		
		ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(dialog);
		
		dialog.dispose ();
		
		disposePeer (peer);
		
		// The value is an Integer for the standard buttons; when the dialog is closed without
		// choosing, it is not an Integer and CLOSED_OPTION (-1) is returned.
		Object result = pane.getValue ();

		if ((result != null) && (result instanceof Integer)) return (Integer) result;

		else return JOptionPane.CLOSED_OPTION;
		
	}
	
	/**
	 * Returns the index of the chosen entry in options rather than a JOptionPane constant, or
	 * CLOSED_OPTION when none matches. With OK_CANCEL, choosing "Cancel" gives 1.
	 */
	private int showOptionDialog (java.awt.Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object options[], Object initialValue) {
		
		JOptionPane pane = new JOptionPane (message, messageType, optionType, icon, options, initialValue);
		
		JDialog dialog = pane.createDialog (parentComponent, title);
	
		pane.selectInitialValue ();
		
		dialog.show ();
		
		ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(dialog);
		
		dialog.dispose ();
		
		disposePeer (peer);
		
		Object result = pane.getValue ();

		int size = options.length;

		for (int i = 0; i < size; ++i) if (options[i].equals (result)) return i;

		return JOptionPane.CLOSED_OPTION;
		
	}
	
	/**
	 * Splits on commas with no trimming. "a,,b" gives "a", "", "b"; ",a" gives "", "a"; a trailing
	 * comma adds nothing, so "a," gives just "a"; an empty string gives an empty array.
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
	 * Remove is enabled for a selected package whose status contains neither "Original" nor
	 * "Removed"; with no selection it is off.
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
	 * Undo is enabled only for a selected package with a pending change, that is a status
	 * containing "Installed" or "Removed".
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
	 * Install needs a list selection or non-empty text in the package field, and no install may be
	 * in progress. The flag is a one-element array shared with the listeners.
	 */
	private static void refreshPackageInstallButton(JList<Object> packageList, JButton installButton, JTextField packageURLField, boolean[] busyFlag) {
		
		installButton.setEnabled ((packageList.getSelectedIndex () >= 0 || !"".equals (packageURLField.getText ())) && !busyFlag[0]);
		
	}
	
	/**
	 * Returns "" instead of null for a missing system property.
	 */
	private static String getJavaProperty (String property) {
	
		String value = System.getProperty (property);
		
		return value != null ? value : "";
		
	}
	
	/**
	 * Runs the action on the UI thread and waits for it, so the caller must be off that thread.
	 * Every failure comes back as ActionException.
	 */
	private void invokeUI (ActionUI runnable) {
	
		checkUI (false, "invokeUI");
	
		try {
			
			SwingUtilities.invokeAndWait (runnable);
			
		} catch (InterruptedException e) {
		
			throw new ActionException (e);
		
		} catch (InvocationTargetException e) {

			Throwable t = e.getCause ();
	
			// A cause that is already an ActionException was logged where it was thrown, so it is
			// only wrapped; any other cause is logged first.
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
	 * Does not wait: on the UI thread the action runs at once, and otherwise it is queued. Any
	 * Throwable ends in reportFatalExceptionUI, which shows the relaunch-or-exit dialog.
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
	
	private void runAction (Action action) {
		
		// The action thread takes only actions built with Action(false); an async action here is a
		// programming error.
		if (action.isRunAsync ()) throw new IllegalStateException ("Can't run async action on the action thread");
		
		runtime.runAction (action);
		
	}
	
	/**
	 * Same rule for the timed form, which runs the action at the given time in milliseconds since
	 * the epoch.
	 */
	private void runAction (Action action, long time) {
		
		if (action.isRunAsync ()) throw new IllegalStateException ("Can't run async action on the timer action thread");
		
		runtime.runAction (action, time);
		
	}
	
	private void runAsync (Action action) {
		
		// A non-async action is still run, and only a debug line records the mismatch.
		if (!action.isRunAsync ()) log.debug ("running non-async action on the async thread");
		
		runtime.runAsync (action);
		
	}
	
	private static boolean isMacOSX () {
		
		// Decided from the os.name prefix.
		return System.getProperty ("os.name").startsWith ("Mac OS X");
		
	}
	
	private boolean isWindowsLookAndFeel () {
		
		checkUI (true, "isWindowsLookAndFeel");
		
		// The Windows and Metal look and feels both count as Windows style, which puts the
		// affirmative button first in the dialogs built here.
		return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel".equals (lookAndFeel) || "javax.swing.plaf.metal.MetalLookAndFeel".equals (lookAndFeel);
		
	}
	
	/**
	 * Only peers of class sun.lwawt.LWWindowPeer are handled; null peers and other classes return
	 * at once. The peer and its platformWindow get their target fields set to null by reflection,
	 * and failures are only logged.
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

			// The platform window object is read from the peer class's own field, and its target
			// is cleared as well.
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
		
		// Asks the scripting engine to bring this application to the front, so the window shown
		// next is not hidden behind other applications.
		runAppleScript ("tell me to activate\ntell me to activate");  
		
	}

	/**
	 * Runnable base class for all work units. runAsync tells whether the unit belongs on the async
	 * thread (true, the default) or the action thread (false).
	 */
	private abstract class Action implements Runnable {
		private boolean runAsync = true;

		/** Run an action asynchronously in background thread. */
		public Action() { runAsync = true; }
		/** @param runAsync True to run in a background thread. */
		public Action(boolean runAsync) { this.runAsync = runAsync; }

		// methods
		public boolean isRunAsync() {
			return runAsync;
		}
		public final void run()
		{
			// run() checks that the thread matches the unit's kind: an ActionUI must be on the
			// event dispatch thread and a plain Action must not be. A mismatch throws
			// IllegalStateException before action() runs.
			if (this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");  //debug
				action();
			}
			else {
				checkUI(false, "Action.run");  //debug
				action();
			}
		}
		/** The body of the action. */
		protected abstract void action();
	} // Action

	/**
	 * UI-thread unit: never async, so runAction accepts it. run() insists on the event dispatch
	 * thread.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI()
		{
			super(false);
		}
	} // ActionUI
	
	private class ServerExceptionHandler implements LogExceptionHandler {
		
		/**
		 * Server variant: reports the exception to the context and shows nothing.
		 */
		public void displayException (Throwable e) {
			checkUI (false, "displayException");
			context.reportComponentError (comp, e);
		}
		
	}
	
	private class WatchExceptionHandler implements LogExceptionHandler {
		
		/**
		 * Observer variant: reports the exception, then blocks on the relaunch-or-exit dialog, so
		 * it must be called off the UI thread.
		 */
		public void displayException (Throwable e) {
			
			checkUI (false, "displayException");
	
			context.reportComponentError (comp, e);
			
			invokeUI (new ActionUI () { protected void action () {
				
				displayFatalExceptionUI (e);
				
			}});
			
		}
		
	}
	
	// Restores the document's initial "i18n" property whenever inserted text changes it.
	private class PlainDocumentNoBidi extends PlainDocument {
		
		private Object defaultI18NProperty;

		public PlainDocumentNoBidi () {
			
			// The value captured here, from a fresh empty document, is what every later insert
			// restores.
			defaultI18NProperty = getProperty ("i18n");
			
		}

		protected void insertUpdate (AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr){
			
			Object i18nProperty = getProperty ("i18n");
			// The check runs before the superclass updates its structure for the insert.
			if (!defaultI18NProperty.equals (i18nProperty)) putProperty ("i18n", defaultI18NProperty);
			
			super.insertUpdate (chng, attr);
			
		}
		
	}
	
	/**
	 * One entry per property tab: parallel name and value arrays, the tab's red message label, and
	 * a one-element error-row holder that UI actions update in place.
	 */
	private class PropertiesPanelInfo {
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		/**
		 * The number is the row in propertyValues that is highlighted, so the next apply clears
		 * exactly that row.
		 */
		private int[] propsErrorIndex; // no errors if -1

		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues, JLabel propsMessage, int[] propsErrorIndex) {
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
	} // PropertiesPanelInfo


	/**
	 * Receives remote runtimes from the observer and creates or removes one view per runtime.
	 */
	private class TrayCallback implements ObserverCallback
	{
		public void monitorAdded(RuntimeProxy device)
		{
			log.debug("TrayControl: discovered remote device");
			try {
				String hp = device.getHostAndPort();
				// The address is the host part of host:port, up to the first colon.
				String addr = hp.substring(0, hp.indexOf(':'));
				SubnetList subnets = new SubnetList();
				try {
					for (int i=0; i<subnets.size(); i++) {
						if (addr.equals(subnets.getSubnet(i).getAddress().getHostAddress())) {
							String watch = device.getProperty("watch", "serverView");
							// A runtime at one of this machine's subnet addresses is skipped only
							// when its "watch" property is "trayIcon" or empty. Any other value,
							// including the default "serverView", still gets an icon here.
							if (!"trayIcon".equals(watch) && !"".equals(watch)) {
								break;  //allow tray icon to be displayed
							}
							return;  //local device with tray icon view: don't create a tray icon
						}
					}
				}
				finally {
					// The subnet list is destroyed on every path, including the early return.
					subnets.destroy();
				}
			}
			catch (RuntimeErrorException e)
			{
				//continue
			}

			// A failed property read (RuntimeErrorException) skips the address check and goes on
			// to create the icon.
			ServerControl control = new ServerControl(log, context, comp);
			TrayView view = new TrayView(control, true);
			view.init();
			// The icon is only created here, not added to the tray; the first showing event from
			// the runtime adds it through showTrayIcon.
			if (!view.createTrayIcon()) {
				log.warning("TrayControl: unable to create tray icon");
				view.dispose();
				return;
			}
			control.setView(view);
			// The map entry exists before events are enabled, so monitorRemoved can find and
			// dispose this control even if events begin at once.
			synchronized (devicesLock) {
				devices.put(device, control);
			}
			device.addEventListener(control);
		}
		public void monitorRemoved(RuntimeProxy device)
		{
			// The entry is taken out under the lock and disposed outside it, so slow UI teardown
			// does not hold devicesLock.
			ServerControl control = null;
			synchronized (devicesLock) {
				control = devices.remove(device);
			}
			if (control != null) {
				log.debug("TrayControl: removed remote device");
				control.dispose();
			}
		}
	}

/** server view for the tray UI **/
	private class TrayView implements ServerView
	{
		private ServerControl control;  //controller for the server associated with this tray icon
		private boolean remote;  //true if this tray icon is for a remote device
		/**
		 * Built by createTrayIconUI, which also loads the five images; it stays null when the tray
		 * is unsupported or an image is missing.
		 */
		private TrayIcon trayIcon;
		/**
		 * Non-null once the icon exists; createAndShowTrayIcon resets it to null when adding to
		 * the tray fails, which makes showTrayIcon and removeTrayIcon do nothing.
		 */
		private SystemTray tray;
		private Image iconStarting;
		private Image iconRunning;
		private Image iconError;
		private Image iconStopped;
		private Image iconGrey;
		private volatile boolean iconInTray;  //true while the icon is in the system tray
		private AboutDialog aboutDialog;
		private UpdatesDialog updatesDialog;
		private OfferDialog offerDialog;

		/**
		 * Non-null while a log window exists; the synchronized createLogFrame, showLogFrame and
		 * disposeLogFrame manage it.
		 */
		private JDialog logFrame;

		/** Server log text area. */
		private JTextArea logTextArea;
		/** Lock for updating logTextArea. */
		private Object textAreaLock = new Object();

		/** Server log panel state. */
		private int logDataStart; // The displayed log information starts at this offset
		private int logDataDisplayed; // logDataDisplayed - logDataStart is the length of the information in logTextArea.getText()
		private Object logDataLockSD = new Object(); // lock on SwingDispatcher 

		/** Server data available, scheduled and notified values. */
		private int logDataAvailable; // last offset available
		private int logDataScheduled; // final offset for a scheduled update; will be different from logDataAvailable if multiple updates
		private int logDataNotified; // last offset notified
		private long nextLogTextAreaUpdate; // next time in milliseconds when the text area should be updated (0 if no outstanding "delayed" update)
		private long lastLogTextAreaUpdate; // last time in milliseconds when the text area was updated
		private Object logDataLock = new Object(); // lock on control.getLogData()
		/**
		 * Index into the log level combo box of the last level saved without error; a failed save
		 * resets the combo box to it.
		 */
		private int logLevelIndex;

		/**
		 * Each tab index is -1 when that tab is absent; showProperties sets them before building
		 * the dialog, and the tabbed pane listener maps a selected index back to a title suffix.
		 */
		private int propsTabIndex;
		private int serverTabIndex;
		private int advancedTabIndex;
		private int systemTabIndex;
		private int packagesTabIndex;
		private int modulesTabIndex;
		/**
		 * Non-null while a properties dialog exists; showPropertiesDialog uses this to bring it
		 * forward instead of building a second one.
		 */
		private volatile JDialog propsDialog;
		/** Multipart properties tabs panels. */
		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		private volatile Box multiBox4;
		private volatile JPanel packagesTabPanel;
		private volatile JPanel modulesTabPanel;
		/** Panel info indexed by tab. */
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;

		/**
		 * Set when the server-updates balloon is shown off macOS, and consumed by the next tray
		 * icon action or left click.
		 */
		private boolean serverUpdatesAvailableMessage;
		private Action currentUpdateOfferAction; // If non-null, the first Action on the offerDialog list

		/**
		 * Attached only off macOS, and removed and cleared by removeTrayIcon so a later re-add
		 * does not double them.
		 */
		private ActionListener actionListener;
		private MouseListener mouseListener;


		public TrayView(ServerControl control, boolean remote)
		{
			this.control = control;
			this.remote = remote;
		}

		/**
		 * The dialog helpers are created off the UI thread; the look and feel and font are then
		 * set on it, blocking until done.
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
				// Replaces the global look and feel with the system one for every view; the font
				// is taken only by the first view.
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
				log.verbose("System look and feel is " + lookAndFeel);
				UIManager.setLookAndFeel(lookAndFeel);
				UIManager.put("Button.showMnemonics", Boolean.TRUE);
			}
			catch (Exception e)
			{
			}
			if (font == null) {
				font = UIManager.getFont("OptionPane.font");
			}
		}

		/**
		 * Creates the icon, then adds it and counts it. Any exception while adding clears tray and
		 * disposes the view, and false is always paired with a disposed view.
		 */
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
			// The UI action stores its result in a one-element array, because invokeUI returns
			// nothing.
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
			// Nothing is created after shutdown or where the platform has no system tray.
			if (runtime.isShutdown()) {
				return false;
			}
			if (!SystemTray.isSupported()) {
				return false;
			}
			log.debug("TrayView: creating tray icon");

			ClassLoader loader = getClass().getClassLoader();
			log.debug("TrayView classloader is " + loader);
			URL urlStarting = loader.getResource(ICON_STARTING);
			// On macOS the running state uses the transparent image.
			URL urlRunning = isMacOSX() ? loader.getResource(ICON_TRANSPARENT) : loader.getResource(ICON_RUNNING);
			URL urlError = loader.getResource(ICON_ERROR);
			URL urlStopped = loader.getResource(ICON_STOPPED);
			URL urlGrey = loader.getResource(ICON_GREY);
			// Every image must resolve; one missing resource means no icon at all.
			if (urlStarting == null || urlRunning == null || urlError == null || urlStopped == null || urlGrey == null) {
				log.warning("TrayView: icon not available");
				return false;
			}
			iconStarting = Toolkit.getDefaultToolkit().getImage(urlStarting);
			iconRunning = Toolkit.getDefaultToolkit().getImage(urlRunning);
			iconError = Toolkit.getDefaultToolkit().getImage(urlError);
			iconStopped = Toolkit.getDefaultToolkit().getImage(urlStopped);
			iconGrey = Toolkit.getDefaultToolkit().getImage(urlGrey);

			// The icon starts grey, with the popup menu built on this thread.
			trayIcon = new TrayIcon(iconGrey, null, createIconMenuUI());
			trayIcon.setImageAutoSize(true);
            // Click handling is attached only off macOS, where it consumes the updates-available
            // flags.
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


		/**
		 * Installs a one-shot window listener for the whole toolkit. The first untitled JDialog
		 * that opens with a text area whose text equals the caption gets click listeners, and the
		 * listener then removes itself.
		 */
		private void addToolkitWindowListener(final String caption)
		{
			checkUI(true, "addToolkitWindowListener");  //caller
			AWTEventListener listener = new AWTEventListener()
				{
					public void eventDispatched(final AWTEvent event)
					{
						try {
							if (event.getID() == WindowEvent.WINDOW_OPENED) {
								Object source = event.getSource();
								if (source instanceof JDialog) {
									final JDialog dialog = (JDialog)source;
									if ("".equals(dialog.getTitle())) {
                                        // The tree lock keeps the dialog's children from changing
                                        // while they are searched.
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

		/**
		 * Depth-first search for any JTextArea whose text equals the caption exactly.
		 */
		private boolean checkUpdateDialog(java.awt.Component component, String caption)
		{
			checkUI(true, "checkUpdateDialog");  //caller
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

		/**
		 * Listeners are recorded in a map and taken off again when the dialog closes, together
		 * with the window listener itself.
		 */
		private void addUpdateMessageListeners(final JDialog dialog, final String caption)
		{
			checkUI(true, "addUpdateMessageListeners");  //caller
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

		/**
		 * Adds a click listener to every JTextArea below the component and records each one in the
		 * map.
		 */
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
			// The server flag is tested first, and one click consumes only one flag: with both
			// set, the first click shows this control's updates and the second shows
			// localControl's.
			if (isServerUpdatesAvailableMessage())
			{
				setServerUpdatesAvailableMessage(false);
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
			// The caption decides whose updates to show; after showUpdates returns, the balloon
			// dialog is disposed on the UI thread whether or not it failed.
			if (SERVER_UPDATES_AVAILABLE.equals(message))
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
										ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(dialog);
										dialog.dispose();
										disposePeer(peer);
									}
								});
						}
					});
			}
			else if (WATCH_UPDATES_AVAILABLE.equals(message))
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
										ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(dialog);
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
			// Off the UI thread: logs the message, adds a stack trace for RuntimeActionException,
			// shows a blocking error dialog, then asks the observer to refresh, if there is one.
			checkUI(false, "reportServerError");  //caller
			log.reportError(e.getMessage());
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
			// No-op after shutdown or when this view has no icon.
			if (runtime.isShutdown()) {
				return;
			}
			if (tray == null || trayIcon == null) {
				return;
			}
			// A null image keeps the current image and only makes sure the icon is in the tray.
			if (image != null) {
				invokeUI(new ActionUI()
					{
						protected void action()
						{
							trayIcon.setImage(image);
						}
					});
			}
			// A non-default view takes the default icon out before adding its own, so the default
			// icon and view icons are not shown together.
			if (!iconInTray) {
				if (defaultTray != null && defaultTray != this) {
					log.debug("removing default tray icon");
					defaultTray.removeTrayIcon();
				}
				try {
					addTrayIcon();
				}
				catch (AWTException e)
				{
					// An add failure here is fatal: it is logged and the running action stops with
					// ActionException.
					reportFatalException(e);
				}
			}
		}

		private void addTrayIcon() throws AWTException
		{
			checkUI(false, "addTrayIcon");  //caller
			log.debug("TrayView: adding tray icon");
			trayAddIcon();
			// The flag is set before the count changes, so a concurrent removeTrayIcon sees the
			// icon as present.
			iconInTray = true;
			incrementTrayCount();
			log.debug("TrayView: added tray icon");
		}

		private void trayAddIcon() throws AWTException
		{
			checkUI(false, "trayAddIcon");  //caller
			// The AWTException is carried out of the UI action in a one-element array and rethrown
			// on the calling thread.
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

		// Synchronized so that two views taking out the one default icon at once remove and count
		// it once: the second finds iconInTray false. The UI thread never locks a TrayView.
		private synchronized void removeTrayIcon()
		{
			checkUI(false, "removeTrayIcon");  //caller
			// Also a no-op after shutdown or when the icon never existed, so the count is not
			// decremented for an icon that was not added.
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
			// Polls every 50 ms until the popup's peer is gone. After 20 retries, about one
			// second, it writes a heap dump and logs the file once, then keeps waiting without
			// limit.
			int retries=0;
			while (AWTAccessor.getMenuComponentAccessor().getPeer(popup) != null) {
				if (retries++ == 20) {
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
			log.debug("disposed PopupMenu peer after " + retries + ((retries == 1) ? " retry" : " retries"));
			// The icon leaves the tray only after the popup peer is gone; the listeners are
			// detached in the same UI step.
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
			// Cleared and counted down only after the UI removal has finished.
			iconInTray = false;
			decrementTrayCount();
			log.debug("TrayView: removed tray icon");
		}

		/**
		 * Skipped entirely after shutdown. Otherwise it cancels this view's queued offer, disposes
		 * its dialogs and log window, stops log updates, frees the images and removes the icon.
		 */
		public void dispose()
		{
			checkUI(false, "dispose");  //caller
			log.debug("TrayView: dispose");
			if (runtime.isShutdown()) {
				return;
			}
			synchronized (this) {
				// Locks the view itself, like offerUpdates, so the current offer is not replaced
				// while it is being removed.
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
			if (iconGrey != null) iconGrey.flush();
			removeTrayIcon();
			// A remote view that leaves the tray lets the default icon come back if it was the
			// last one shown.
			if (defaultTray != null && defaultTray != this) {
				checkDefaultTray();
			}
		}
		
		/**
		 * Async action that reloads the modules tab text; the modules tab runs it each time it is
		 * selected.
		 */
		private class RefreshModulesPanel extends Action {
			private JLabel panelMessage;
			private JTextArea moduleList;

			public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList)
			{
				this.panelMessage = panelMessage;
				this.moduleList = moduleList;
			} // constructor
			protected void action() {
				refreshModuleList(moduleList, panelMessage);
			} // action
		} // RefreshModulesPanel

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

		/**
		 * UI-thread-only accessors, like the outer class's watch-flag pair.
		 */
		private boolean isServerUpdatesAvailableMessage()
		{
			checkUI(true, "isServerUpdatesAvailableMessage");  //caller
			return serverUpdatesAvailableMessage;
		}

		private void setServerUpdatesAvailableMessage(boolean status) {
			checkUI(true, "setServerUpdatesAvailableMessage");
			serverUpdatesAvailableMessage = status;
		}

		/**
		 * Builds the popup on the UI thread. The server items act on this view's control; the
		 * "(watch)" submenu, Close and Refresh exist only when trayObserver is set.
		 */
		private PopupMenu createIconMenuUI() {

			checkUI(true, "createIconMenuUI");

			PopupMenu menu = new PopupMenu();

			MenuItem rescanItem = new MenuItem("Rescan");

			rescanItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						log.debug("TrayView: rescan action");
						// Rescan and Restart first let the user save or discard unsaved property
						// edits, then run on the async thread.
						confirmPropertiesTabCloseUI(new Action() {
							protected void action() {
								try {
									// If packages are pending and the user agrees to relaunch, the
									// scan flag is saved and the whole runtime relaunches;
									// otherwise the flag is set and only the server restarts.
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

			// Properties, Show log and About open their dialogs for this view's control on the
			// async thread.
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

				// The Options submenu holds the same three commands aimed at localControl.
				PopupMenu optionsMenu = new PopupMenu("Options");			

				MenuItem optionsPropertiesItem = new MenuItem("Properties (watch)");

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
						// An ActionUI close action runs on the UI thread, and it then hands the
						// stop to the async thread.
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

			// The default view of the Observer variant cannot drive a server, so its server items,
			// including Close, are disabled.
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
		 * Asks only when isRelaunchNeeded reports an installed package. It returns true only when
		 * the user picks OK, and a closed dialog counts as no.
		 */
		private boolean checkRelaunch() {
			checkUI(false, "checkRelaunch");
			if (!isRelaunchNeeded()) {
				return false;
			} else {
				final String serverName = control.getServerDisplayName();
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

			// Every state change is logged at info level before the shutdown check, so it is
			// logged even when nothing is shown.
			log.info(message);

			if (runtime.isShutdown()) return;

			// Starting uses the starting image, which also adds the icon to the tray if it is not
			// there yet.
			showTrayIcon(iconStarting);

			invokeUI(new ActionUI() {
				protected void action() {
					// Off macOS the message also appears as a balloon; the tooltip is set on every
					// platform.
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

			// Each time the server reports running, update offers are checked again on the async
			// thread, and a RuntimeErrorException is ignored.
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

			// Stopping reuses the starting image.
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

			// Restarting, closing and exiting leave the image unchanged and only show the balloon
			// and tooltip.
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

		public void showError(final String message) {

			checkUI(false, "showError");

			if (runtime.isShutdown()) return;

			// Errors and failures are not logged here; the balloon uses the ERROR type on every
			// platform, macOS included.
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

		public void showAboutInformation(final String serverName, final ArrayList<String> aboutInfoList,
				final String hostAndPort) {

			checkUI(false, "showAboutInformation");

			if (runtime.isShutdown()) return;

			// If the license was never accepted, it is shown first. Declining returns without the
			// About dialog, while a RuntimeErrorException from the license fetch is ignored and
			// the dialog still opens.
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

			aboutDialog.show(serverName, aboutInfoList, hostAndPort);

			log.debug("TrayView: returning from showAboutInformation method");
		}

		/**
		 * Off the UI thread: reads the names and values of the server properties, picks the tabs,
		 * then builds and shows the dialog on the UI thread. An open dialog is only brought
		 * forward.
		 */
		public void showProperties(final String serverName, final String serverCompName) {

			checkUI(false, "showProperties");

			// Fallback names, used when the server reports an empty "propNames".
			final String[] fixedPropNames = new String[] {
					"albumSortTags", "alphaGroup", "contentDir", "displayName",
					"indexTags", "listViewAlbums", "tagOptions", "transcode"
			};

			final String[] fixedAdvancedPropNames = new String[] {
					"delayStart", "http.persistent", "http.port", ".logFile", "mergeFolderAlbums", "ohnet.port", "ohnet.subnet", "showExtras",
					"tagUpdates", "upnpComposer", "writeAllTags", "writeTagChanges"
			};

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
				// Both lists come from the server as comma-separated names; a read failure is
				// reported and ends the call.
				propertyNames = control.getRuntime().getProperty(serverCompName, "propNames");
				advancedPropertyNames = control.getRuntime().getProperty(serverCompName, "advancedPropNames");
			} catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			final String[] propertyNameArray;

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

			// Example: "delayStart" has no dot and goes to advanced, "http.port" and ".logFile" go
			// to system, and ".logLevel" is dropped from both.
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

			// With any advanced names there are Server, Advanced and System tabs; otherwise there
			// is one Properties tab. Packages and Modules follow the property tabs.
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

			// Number of property tabs, taken before the version check can clear the packages
			// index: 3 with advanced names, 1 without. panelInfo has this length.
			final int numPropertyTabs = packagesTabIndex;

			// Compared part by part with the runtime version: "0.5" hides the packages and
			// modules tabs, while "0.6", "0.7" or "0.10" keeps them.
			if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
				// With no Packages or Modules tab, their indexes never match a selected tab.
				packagesTabIndex = -1;
				modulesTabIndex = -1;
			}

			if (runtime.isShutdown()) return;

			// An existing dialog is brought forward instead, and the values are not read again.
			if (showPropertiesDialog()) {
				return;
			}

			// Any earlier dialog is disposed and a new empty one is created before the values are
			// read.
			createPropertiesDialog(serverName);

			refreshPackagesPanel = null;
			refreshModulesPanel = null;

			final String[] propertyValues;
			final String[] advancedPropertyValues;
			final String[] systemPropertyValues;

			try {
				// Values are read only for tabs that exist; a null array marks an absent tab.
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

			// All Swing building happens in one blocking UI step.
			invokeUI(new ActionUI() {
				protected void action() {
					doShowPropertiesUI(serverName, serverCompName, numPropertyTabs, propertyNameArray,
							advancedPropertyNameArray, systemPropertyNameArray,
							propertyValues, advancedPropertyValues, systemPropertyValues);
				}
			});

			log.debug("TrayView: returning from doShowProperties method");

		}

		/**
		 * Turns on Clear and Save as once the first log text has been loaded, and not before.
		 */
		private class EnableLogButtons extends ActionUI {
			private JButton clearButton;
			private JButton saveButton;
			
			public EnableLogButtons(JButton clearButton, JButton saveButton) {
				super();
				this.clearButton = clearButton;
				this.saveButton = saveButton;
			}
			
			protected void action() {
				clearButton.setEnabled(true);
				saveButton.setEnabled(true);
			} // action
		} // EnableLogButtons

		/**
		 * Runs off the UI thread. Each name is resolved to a section and a key. ".logLevel" gives
		 * (null, "logLevel"), "net.port" gives ("net", "port") since only the first dot splits,
		 * and "port" gives (serverCompName, "port"). A missing value becomes "", and every value is trimmed.
		 */
		private String[] getPropertyValues(String[] names, String serverCompName) throws RuntimeErrorException {
			checkUI(false, "getPropertyValues");
			
			String[] values = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				String section = serverCompName;
				String key = names[i];
				if (key.charAt(0) == '.') {
					section = null;
					key = key.substring(1);
				}
				else {
					int dot = key.indexOf('.');
					if (dot > 0) {
						section = key.substring(0, dot);
						key = key.substring(dot + 1);
					}
				}
				String value = control.getRuntime().getProperty(section, key);
				if (value == null) {
					value = "";
				}
				values[i] = value.trim();
			}
			return values;
		}
		
		/**
		 * Builds the tabbed pane and one panel per tab that has an index. panelInfo gets an entry
		 * only for the property tabs, and the dialog is packed, centered and shown.
		 */
		private void doShowPropertiesUI(final String serverName, final String serverCompName, final int tabCount, final String[] names,
				final String[] advancedNames, final String[] systemNames, final String[] propsValues, final String[] advancedValues,
				final String[] systemValues) {
			checkUI(true, "doShowPropertiesUI");
			
			JTabbedPane tabbedPane = new JTabbedPane() {
				public void setSelectedIndex(final int index) {
					// Every change of tab goes through the unsaved-changes check. The switch, the
					// title update and any refresh of the packages or modules tab happen only if
					// the close action finally runs.
					if (index != getSelectedIndex()) {
						confirmPropertiesTabCloseUI(new ActionUI() {
							protected void action() {
								superSetSelectedIndex(index);
								
								String suffix;
								if (index == propsTabIndex) {        
									suffix = " Properties";
								}
								else if (index == serverTabIndex) {        
									suffix = " Server Properties";
								}
								else if (index == advancedTabIndex) {        
									suffix = " Advanced Properties";
								}
								else if (index == systemTabIndex) {        
									suffix = " System Properties";
								}
								else if (index == packagesTabIndex) {        
									suffix = " Packages";
								}
								else if (index == modulesTabIndex) {        
									suffix = " Modules";
								}
								else {      
									suffix = "";
								}
								propsDialog.setTitle(serverName + suffix);
								
								if (index == packagesTabIndex) {
									if (refreshPackagesPanel != null) {
										refreshPackagesPanel.setStatus("Updating list of available packages....");										
										runAsync(refreshPackagesPanel);
									}
								}
								else if (index == modulesTabIndex) {
									if (refreshModulesPanel != null) {
										runAsync(refreshModulesPanel);
									}
								}
							}
						});
					}
				}

				// Exposes the superclass setter, because the overridden one only asks first.
				public void superSetSelectedIndex(int i) {
					super.setSelectedIndex(i);
				}
			};
			propsDialog.add(tabbedPane);
			
			panelInfo = new PropertiesPanelInfo[tabCount];
			if (propsTabIndex >= 0) {
				JPanel panel0 = new JPanel(false);
				// The Properties and Server tabs share the same names and values; only one of them
				// exists at a time.
				panelInfo[propsTabIndex] = initPropsPanelUI(panel0, serverCompName, names, propsValues);
				tabbedPane.addTab("Properties", panel0);
				JLabel label0 = new JLabel("Properties ");
				label0.setFont(font);
				tabbedPane.setTabComponentAt(propsTabIndex, label0);
			}
			if (serverTabIndex >= 0) {
				JPanel panel1 = new JPanel(false);
				panelInfo[serverTabIndex] = initPropsPanelUI(panel1, serverCompName, names, propsValues);
				tabbedPane.addTab("Server", panel1);
				JLabel label1 = new JLabel(" Server ");
				label1.setFont(font);
				tabbedPane.setTabComponentAt(serverTabIndex, label1);
			}
			if (advancedTabIndex >= 0) {
				JPanel panel2 = new JPanel(false);
				panelInfo[advancedTabIndex] = initPropsPanelUI(panel2, serverCompName, advancedNames, advancedValues);
				tabbedPane.addTab("Advanced", panel2);
				JLabel label2 = new JLabel("Advanced ");
				label2.setFont(font);
				tabbedPane.setTabComponentAt(advancedTabIndex, label2);
			}
			if (systemTabIndex >= 0) {
				JPanel panel3 = new JPanel(false);
				panelInfo[systemTabIndex] = initPropsPanelUI(panel3, serverCompName, systemNames, systemValues);
				tabbedPane.addTab("System", panel3);
				JLabel label3 = new JLabel(" System ");
				label3.setFont(font);
				tabbedPane.setTabComponentAt(systemTabIndex, label3);
			}
			if (packagesTabIndex >= 0) {
				packagesTabPanel = new JPanel(false);
				initPackagesPanelUI(packagesTabPanel, serverName);
				tabbedPane.addTab("Packages", packagesTabPanel);
				JLabel label4 = new JLabel("Packages ");
				label4.setFont(font);
				tabbedPane.setTabComponentAt(packagesTabIndex, label4);
			}
			if (modulesTabIndex >= 0) {
				modulesTabPanel = new JPanel(false);
				initModulesPanelUI(modulesTabPanel, serverName);
				tabbedPane.addTab("Modules", modulesTabPanel);
				JLabel label5 = new JLabel("Modules ");
				label5.setFont(font);
				tabbedPane.setTabComponentAt(modulesTabIndex, label5);
			}
			// Packing happens while the dialog is still hidden, so the multipart boxes get their
			// temporary sizes.
			packPropertiesDialogUI();
			propsDialog.setLocationRelativeTo(null);
			propsDialog.setVisible(true);
			propsDialog.toFront();
			
			log.debug("TrayView: returning from doShowPropertiesUI method");
		}
		
		/**
		 * Off the UI thread: checks the license, reads the runtime's log level, builds the log
		 * window, then loads the text from the runtime's log start and enables live updates.
		 */
		public void showLog(final String serverName, final int logDataAvailable) {
			checkUI(false, "showLog");
			
			final String[] logLevels = { "Info", "Verbose", "Debug", "Trace" };

			if (runtime.isShutdown()) {
				return;
			}

			if (!control.checkServerLicense()) {
				try {
					if (approveServerLicense()) {
						control.setServerLicenseAccepted();
					}
					else {
						return;
					}
				} catch (RuntimeErrorException e1) {}
			}
			
			// An open window is only brought forward.
			if (showLogFrame()) {
				return;
			}
			
			String logLevelProperty = null;
			try {
				logLevelProperty = control.getRuntime().getProperty(null, "logLevel");
			} catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			int i = 0;
			for (; i < logLevels.length; i++) {
				// The property is matched against the lower-cased labels: "debug" gives index 2.
				if (logLevels[i].toLowerCase().equals(logLevelProperty)) {
					break;
				}
			}
			
			log.debug("Remote runtime log level: " + logLevelProperty);
			
			String message = null;
			// An unknown value falls back to "Info" and is shown in red under the log.
			if (i == logLevels.length) {
				message = "Unexpected logLevel property value: " + logLevelProperty;
				i = 0;
			}
			logLevelIndex = i;
			
			createLogFrame(serverName + " Log");
			 
			if (isMacOSX()) {
				activateMacOSX();
			}
			 
			final String message0 = message;
			ActionUI[] enableButtons = new ActionUI[1];
			JTextArea[] initialTextArea = new JTextArea[1];
			// The UI step returns the enable action and the new text area through one-element
			// arrays.
			invokeUI(new ActionUI() {
				protected void action() {
					doShowLogUI(logLevels, enableButtons, initialTextArea, message0);
				}
			});
			ActionUI enableButton = enableButtons[0];
			JTextArea textArea0 = initialTextArea[0];
			
			// The start offset never moves backward: a start left from an earlier Clear is kept if
			// it is later than the runtime's.
			int logStart = control.getRuntime().getLogStart();
			// The SD lock is taken before the data lock, the same order as disposeLogFrame, and
			// all three offsets restart at the start offset.
			synchronized (logDataLockSD) {
				synchronized (logDataLock) {
					logTextArea = textArea0;
					if (logStart > logDataStart) {
						logDataStart = logStart;
					}
					logDataScheduled = logDataStart;
					logDataNotified = logDataStart;
					logDataDisplayed = logDataStart;
				}
			}
			
			// Loads what the runtime already has, up to the available size passed in, before the
			// buttons are enabled and live updates begin.
			updateLog(logDataAvailable);
			invokeUI(enableButton);
			control.setLogUpdates(true);
			
			log.debug("TrayView: returning from doShowLog method");
		}
		
		/**
		 * UI thread: builds the log window and shows it. The enable action and the text area are
		 * handed back through the arrays, because the caller must wire offsets before Clear and
		 * Save work.
		 */
		private void doShowLogUI(final String[] logLevels, ActionUI[] enableButtons, JTextArea[] initialTextArea, final String message) {
			checkUI(true, "doShowLogUI");
			
			JPanel panel0;
			int LOG_TEXT_AREA_ROWS = 25;
			int LOG_TEXT_AREA_COLUMNS = 50;
			
			logFrame.setLayout(new BorderLayout());
	        
	        panel0 = new JPanel(new GridLayout(0, 1));
	        logFrame.add(panel0, BorderLayout.CENTER);
	        
	        // Create the text area for the status log and configure it.
	        JTextArea logArea = new JTextArea(new PlainDocumentNoBidi(), null, LOG_TEXT_AREA_ROWS, LOG_TEXT_AREA_COLUMNS);
	        logArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
	        logArea.setEditable(false);
	        
	        // Add the text area to the content pane.
	        panel0.add(new JScrollPane(logArea));
	        
	        JPanel panel1 = new JPanel(new BorderLayout());
			panel1.setBorder(new EmptyBorder(5, 5, 5, 5));
			logFrame.add(panel1, BorderLayout.SOUTH);
			
			final JLabel logMessage = new JLabel("", SwingConstants.CENTER);
			logMessage.setFont(font);
			logMessage.setForeground(Color.RED);
			if (message != null) {
				logMessage.setText(message);
			}
			panel1.add(logMessage, BorderLayout.CENTER);
			
			JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
			panel1.add(panel2, BorderLayout.WEST);
			
			JLabel label1 = new JLabel("Logging level:");
			label1.setFont(font);
			panel2.add(label1);
			
			final JComboBox levelSelection = new JComboBox(logLevels);
			levelSelection.setFont(font);
			levelSelection.setSelectedIndex(logLevelIndex);
			// Changing the level saves it on the async thread, and a save with no error message
			// makes it the new fallback index.
			levelSelection.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						logMessage.setText("");
						final int newLogLevelIndex = levelSelection.getSelectedIndex();
						final String newLogLevel = logLevels[newLogLevelIndex].toLowerCase();
						log.debug("User changed log level: " + newLogLevel);
						TrayControl.this.runAsync(new Action() {
							protected void action() {
								String errorMsg = null;
								try {
									errorMsg = control.getRuntime().saveProperty(null, "logLevel", newLogLevel);
								} catch (RuntimeErrorException e1) {
									reportServerError(e1);
									return;
								}
								// An empty string means the save succeeded.
								if ("".equals(errorMsg)) {
									logLevelIndex = newLogLevelIndex;
								}
								else {
									// On failure the error is shown and the combo box is set back
									// to the last level that was saved successfully. The reset
									// fires the listener again, which clears the message, so the
									// message is set after it.
									final String errorMsg0 = errorMsg;
									TrayControl.this.invokeUI(new ActionUI() {
										protected void action() {
											levelSelection.setSelectedIndex(logLevelIndex);
											logMessage.setText(errorMsg0);
										}
									});
								}
							}
						});
					} catch (Throwable e1) {
						reportFatalExceptionUI(e1);
					}
				}
			});
			panel2.add(levelSelection);
			
			JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
			panel1.add(panel3, BorderLayout.EAST);

			JButton clearButton = new JButton("Clear");
			clearButton.setEnabled(false);
			clearButton.setFont(font);
			clearButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						synchronized(logDataLockSD) {
							// Clear only moves the start to the last displayed offset, so later
							// data still appends; the runtime is told the new start on the async
							// thread.
							if (logDataStart < logDataDisplayed) {
								logDataStart = logDataDisplayed;
								synchronized (textAreaLock) {
									if (logTextArea != null) {
										logTextArea.setText("");
									}
								}
								TrayControl.this.runAsync(new Action() {
									protected void action() {
										control.getRuntime().setLogStart(logDataStart);
									}
								});
							}	
						}
					} catch (Throwable e1) {
						reportFatalExceptionUI(e1);
					}
				}
			});
			panel3.add(clearButton);

			JButton saveButton = new JButton("Save as...");
			saveButton.setEnabled(false);
			saveButton.setFont(font);
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						logMessage.setText("");
						// The file is chosen on the UI thread and written on the async thread.
						// Cancelling the chooser ends the click, and a write error is shown in
						// red.
						final File logFile = getSaveLogFile();
						if (logFile == null) {
							return;
						}
						TrayControl.this.runAsync(new Action() {
							protected void action() {
								final String errorMsg = writeLogFile(logFile);
								if (!"".equals(errorMsg)) {
									TrayControl.this.invokeUI(new ActionUI() {
										protected void action() {
											logMessage.setText(errorMsg);
										}
									});
								}
							}
						});
					} catch (Throwable e1) {
						reportFatalExceptionUI(e1);
					}
				}
			});
			panel3.add(saveButton);
			
			// Finish initializing the log frame.
			logFrame.pack();
			logFrame.setLocationRelativeTo(null);
			logFrame.setVisible(true);
			logFrame.toFront();
			
			// The buttons start disabled and are enabled by the caller's later invokeUI.
			enableButtons[0] = new EnableLogButtons(clearButton, saveButton);
			initialTextArea[0] = logArea;
		}
			
		/**
		 * Returns true only when "Accept", index 0, is picked; "Decline", a closed dialog and
		 * shutdown all give false.
		 */
		public boolean approvePackageLicense(final String packageName, final String licenseText) {
			checkUI(false, "approvePackageLicense");
			
			if (runtime.isShutdown()) {
				return false;
			}
			
			int[] result = new int[1];
			invokeUI(new ActionUI() {
				protected void action() {
					approvePackageLicenseUI(packageName, licenseText, result);
				}
			});
			return result[0] == JOptionPane.YES_OPTION;
		}
		
		private void approvePackageLicenseUI(String packageName, String licenseText, int[] results) {
			checkUI(true, "approvePackageLicenseUI");
			
			JPanel dialogPanel = new JPanel(false);
			dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
			
			Box labelBox = leftLabelBoxUI("Please review the license terms and click Accept or Decline:", 5, 5);
			dialogPanel.add(labelBox);

			dialogPanel.add(Box.createVerticalStrut(5));

			JTextArea textArea = new JTextArea(22, 44);
			textArea.setFont(font);
			textArea.setEditable(false);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			JScrollPane jScrollPane = new JScrollPane(textArea);
			Box labelBox2 = new Box(BoxLayout.X_AXIS);
	        labelBox2.add(Box.createHorizontalStrut(5));
	        labelBox2.add(jScrollPane);
	        labelBox2.add(Box.createHorizontalStrut(5));
			dialogPanel.add(labelBox2);

			dialogPanel.add(Box.createVerticalStrut(5));

			textArea.setText(licenseText);
			textArea.setCaretPosition(0);
			
			String[] options = new String[] { "Accept" , "Decline" };
			// "Decline" gets the initial focus.
			results[0] = showOptionDialog(
					null, 
			    	dialogPanel, 
			    	"Approve " + packageName + " License", 
			    	JOptionPane.DEFAULT_OPTION, 
			    	JOptionPane.PLAIN_MESSAGE,
			    	null, 
			    	options, 
			    	options[1]);
		}
		
		/**
		 * The license HTML is read from the server off the UI thread; a read failure propagates to
		 * the caller.
		 */
		public boolean approveServerLicense() throws RuntimeErrorException {
			checkUI(false, "approveServerLicense");
			
			if (runtime.isShutdown()) {
				return false;
			}
			
			final String licenseHTML = control.getProperty("licenseHTML");
			int[] result = new int[1];
			invokeUI(new ActionUI() {
				protected void action() {
					approveServerLicenseUI(licenseHTML, result);
				}
			});
			return result[0] == JOptionPane.YES_OPTION;
		}
		
		private void approveServerLicenseUI(String licenseHTML, int[] results) {
			checkUI(true, "approveServerLicenseUI");
			
			JPanel dialogPanel = new JPanel(false);
			dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
			
            Box labelBox = leftLabelBoxUI("Please review the license terms and click Accept or Decline:", 5, 5);
            dialogPanel.add(labelBox);

            dialogPanel.add(Box.createVerticalStrut(10));

			JEditorPane textPane = new JEditorPane();
			textPane.setEditorKit(new HTMLEditorKit());
			textPane.setEditable(false);
			JScrollPane jScrollPane = new JScrollPane(textPane);

			// Gives the HTML the same font family and size as the rest of the dialogs.
			String cssRule = "body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }";
			StyleSheet styleSheet = ((HTMLDocument) textPane.getDocument()).getStyleSheet();
			styleSheet.addRule(cssRule);
			styleSheet.addRule("a { text-decoration: none; color: blue }");
			styleSheet.addRule("p { margin-top: 6px; margin-bottom: 0px }");
			styleSheet.addRule("ol { padding-left: 6px; margin-left: 6px; margin-top: 0px }");
			styleSheet.addRule("li { margin-top: 6px }");

			// Activated links open in the desktop browser where that is supported; failures are
			// ignored.
			textPane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent hle) {
					if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()) && Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(hle.getURL().toURI());
						} catch (Exception e1) {}
					}
				}
			});

			// Fixed preferred size for the license pane inside its scroll pane.
			int prefWidth = 501;
			int prefHeight = 304;
			textPane.setPreferredSize(new Dimension(prefWidth, prefHeight));
			
			Box labelBox2 = new Box(BoxLayout.X_AXIS);
	        labelBox2.add(Box.createHorizontalStrut(5));
	        labelBox2.add(jScrollPane);
	        labelBox2.add(Box.createHorizontalStrut(5));
			dialogPanel.add(labelBox2);

			dialogPanel.add(Box.createVerticalStrut(5));

			textPane.setText(licenseHTML);
			textPane.setCaretPosition(0);
			
			String[] options = new String[] { "Accept" , "Decline" };
			results[0] = showOptionDialog(
					null, 
			    	dialogPanel, 
			    	control.getServerDisplayName() + " License", 
			    	JOptionPane.DEFAULT_OPTION, 
			    	JOptionPane.PLAIN_MESSAGE,
			    	null, 
			    	options, 
			    	options[1]);
		}

		public void showUpdates(String title, ArrayList<String> updates) {
			checkUI(false, "showUpdates");
			
			if (runtime.isShutdown()) {
				return;
			}
			
			// A null AboutDialog means the updates dialog was not opened from About.
			updatesDialog.show(title, updates, null);
			
			log.debug("TrayView: returning from showUpdates method");
		}
		
		public void showUpdatesAvailable(String serverName) {
			checkUI(false, "showUpdatesAvailable");
			
			showUpdatesAvailableMessage();
		}

		/**
		 * Builds a chain of actions: action i shows offer i and, when that dialog closes, runs
		 * action i+1. The extra last action either rechecks the offers or, for an empty list,
		 * frees the queue slot and schedules a reminder.
		 */
		@Override
		public void offerUpdates(ArrayList<UpdateOffer> updateOffers) {
			checkUI(false, "offerUpdates");
			if (runtime.isShutdown()) {
				return;
			}
			// An unaccepted license must be accepted first; declining drops every offer, while a
			// license fetch error is ignored and the offers go ahead.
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
			// With offers, the last action rechecks offers on the thread it runs on and does not
			// leave the queue itself; its slot is freed when a later call replaces
			// currentUpdateOfferAction or when dispose runs.
			if (size > 0) {
				currentActionFinal = null;
				offerDialogActions[size] = new Action() {
					public void action() {
						log.debug("calling control.checkUpdateReminder");
						try {
							control.checkUpdateOffers();
						} catch (RuntimeErrorException e) { }
					}
				};
			} else {
				// With no offers, the final action is also the first one and must remove itself
				// from the queue, so it refers to itself through this array, filled in below.
				currentActionFinal = new Action[1];
				offerDialogActions[size] = new Action() {
					public void action() {
						log.debug("TrayView.offerUpdates " + control.getServerDisplayName() + ": calling removeUpdateOfferAction currentActionFinal[0]=" + currentActionFinal[0]);
						removeUpdateOfferAction(currentActionFinal[0]);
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
						// Reminder delay of 30 to 90 seconds in steps of 10, chosen from the
						// clock's millisecond count: a remainder of 4 modulo 7 gives 10 * 7 = 70
						// seconds.
						int delaySeconds = 10 * (3 + (int) (System.currentTimeMillis() % 7));
						long delayTime = System.currentTimeMillis() + (delaySeconds * 1000);
						// The timed action runs on the action thread, which is why it is built
						// with Action(false) and hands the reminder check to the async thread.
						runtime.runAction(delayedAction, delayTime);					
					}
				};
			}

			// Built from the last offer backward, so each show action can capture the action for
			// the next offer, which already exists.
			for (int i = size - 1; i >= 0; i--) {
				UpdateOffer updateOffer = updateOffers.get(i);
				final String serverName = updateOffer.getServerName();
				final Properties packageProps = updateOffer.getPackageProps();
				final Properties updatePackageProps = updateOffer.getUpdatePackageProps();
				offerViewedActions[i] =new Action() {
					public void action() {
						try {
							updateOffer.writeOfferViewed();
						} catch (RuntimeErrorException e) {
							reportServerError(e);
						}
					}
				};
				final Action offerViewedAction = offerViewedActions[i];
				final Action nextOfferAction = offerDialogActions[i + 1];
				offerDialogActions[i] = new Action() {
					public void action() {
						// The viewed action writes that the offer was seen; the dialog runs it
						// once, on Remind or on Install.
						offerDialog.show(serverName, packageProps, updatePackageProps, offerViewedAction, nextOfferAction);
					}
				};
			}

			// Replacing this view's earlier offer chain removes it from the shared queue before
			// the new chain is queued.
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

		/**
		 * Shows the updates-available balloon on the UI thread and prepares for the click that
		 * follows it.
		 */
		private void showUpdatesAvailableMessage() {
			checkUI(false, "showUpdatesAvailableMessage");
			invokeUI(new ActionUI() {
				public void action() {
					TrayIcon trayIcon = null;
					// The default view uses the first icon in the tray, which may belong to
					// another view, because its own icon may not be in the tray.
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
							// On macOS the message text is dropped when java.runtime.version sorts
							// before "1.7" in a plain string comparison.
							if ("1.7".compareTo(getJavaProperty("java.runtime.version")) > 0) {
								message = null;
							}
						}
						final String title;
						// The second title is used only for the default view in the Observer
						// variant; every remote view, and the Server variant, uses the first.
						if (TrayView.this != defaultTray || (trayObserver == null)) {
							title = SERVER_UPDATES_AVAILABLE;
						} else {
							title = WATCH_UPDATES_AVAILABLE;
						}
						// macOS gets the click through the balloon window's listener; elsewhere a
						// flag marks the next tray click as a request to show updates.
						if (isMacOSX()) {
							addToolkitWindowListener(title);
						} else if (SERVER_UPDATES_AVAILABLE.equals(title)) {
							setServerUpdatesAvailableMessage(true);
						} else {
							setWatchUpdatesAvailableMessage(true);
						}
						trayIcon.displayMessage(title, message, java.awt.TrayIcon.MessageType.NONE);
					}
				}
			});
		}

		/**
		 * Called with the runtime's current log size. It fetches new text at most every
		 * LOG_UPDATE_INTERVAL ms and MAX_LOG_CHUNK characters at a time, and hands anything
		 * fetched to the UI thread without waiting.
		 */
		@Override
		public void updateLog(int logDataSize) {
			TextAreaUpdates textAreaUpdates = null;
			synchronized (logDataLock) {
				// The available size only grows; a smaller report is ignored.
				if (logDataSize > logDataAvailable) {
					logDataAvailable = logDataSize;
				}
				// Example: with 0 notified and 70000 available, the first pass fetches 30000. The
				// next pass falls within 30 ms, so it schedules a timed update and marks 70000 as
				// scheduled, which ends the loop.
				while (!runtime.isShutdown() && (logTextArea != null) && (logDataScheduled < logDataAvailable)) {
					long time = System.currentTimeMillis();
					// A timed update is already pending and will fetch the rest, so this pass only
					// raises the scheduled target.
					if (nextLogTextAreaUpdate > 0) {
						// An update is already scheduled
						logDataScheduled = logDataAvailable;
					} else if (time >= lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL) {
						int requestLen = logDataAvailable - logDataNotified;
						if (requestLen > MAX_LOG_CHUNK) {
							// Break a large log update into smaller text area updates
							requestLen = MAX_LOG_CHUNK;
						}
						int endChunk = logDataNotified + requestLen;
						// The scheduled mark never moves backward, because of the test.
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
						// The next fetch is timed for one interval after the last, and the timed
						// action runs on the action thread.
						nextLogTextAreaUpdate = lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL;
						logDataScheduled = logDataAvailable;
						runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
					}
				}
			}
			// runUI does not wait, so the data lock is not held while the UI thread appends.
			if (textAreaUpdates != null) {
				runUI(textAreaUpdates);
			}
		}

		/** Updates the logTextArea later on the UI thread. */
		private class TextAreaUpdates extends ActionUI
		{

			/**
			 * The first chunk; later chunks from the same updateLog pass go into updateList and
			 * are applied after it, in order.
			 */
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

			protected synchronized void action()
			{
				// The whole batch runs under the SD lock, so Clear and start changes cannot fall
				// between chunks.
				synchronized(logDataLockSD) {
					if (updateList == null)
						updateTextArea(newLogData, endChunk);
					else {
						updateTextArea(newLogData, endChunk);
						for (int i = 0; i < updateList.size(); ++i)
							updateList.get(i).doUpdate();
					}
				}
			}
		}

		/**
		 * Raises the display start to the runtime's new value and cuts text before it from the
		 * document; a lower value is ignored.
		 */
		@Override
		public void updateLogStart(int logDataStartIn) {
			checkUI(false, "updateLogStart");
			invokeUI(new ActionUI() {
				public void action() {
					synchronized (logDataLockSD) {
						if (logDataStartIn > logDataStart) {
							logDataStart = logDataStartIn;
							synchronized (textAreaLock) {
								Document logDocument = logTextArea.getDocument();
								// displayed minus the document length is the log offset of the
								// first character on screen. Example: 1000 displayed and 400 in
								// the document put the first character at 600.
								if (logDataStart > logDataDisplayed - logDocument.getLength()) {
									// Continuing the example, a new start of 750 cuts 150
									// characters, and a start of 1200 would cut 600, capped at the
									// 400 present.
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

		/**
		 * Blocking directory chooser on the UI thread; returns null when the user cancels.
		 */
		@Override
		public File getContentDir() {
			checkUI(false, "getContentDir");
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

		/**
		 * UI thread: adds a header, one row per property (a multi-line row for "contentDir"), a
		 * red message line and OK, Apply and Cancel buttons. It returns the tab's info record.
		 */
		private PropertiesPanelInfo initPropsPanelUI(final JPanel propertiesPanel, String serverCompName, final String[] propertyNames, final String[] propertyInitValues) {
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
			// Every property adds a strut and then its row, so the first row sits one past the
			// current count, and rows follow every second component.
			int firstPropIndex = propertiesPanel.getComponentCount() + 1;
			int maxPreferredWidth = 0;
			int maxPreferredHeight = 0;
			PropertyValue[] propertyValues = new PropertyValue[propertyNames.length];
			for (int i = 0; i < propertyNames.length; i++) {
				if ("contentDir".equals(propertyNames[i])) {
					propertyValues[i] = new PropertyValueMultiple(propertyNames[i], propertyInitValues[i], propertiesPanel);
				} else {
					propertyValues[i] = new PropertyValueSingle(propertyNames[i], propertyInitValues[i], propertiesPanel);
				}
				// The shown value becomes the baseline for change detection.
				propertyValues[i].setInitialValue(propertyValues[i].getValue());
				// After each property the last component is its row; component 1 of a row is the
				// name label, whose size is measured.
				Box propBox = (Box) propertiesPanel.getComponent(propertiesPanel.getComponentCount() - 1);
				java.awt.Component propValue = propBox.getComponent(1);
				Dimension prefSize = propValue.getPreferredSize();
				if (prefSize.width > maxPreferredWidth) {
					maxPreferredWidth = prefSize.width;
				}
				if (prefSize.height > maxPreferredHeight) {
					maxPreferredHeight = prefSize.height;
				}
			}
			// All name labels get the largest width and height found, so the value fields line up
			// in one column.
			for (int i = firstPropIndex; i < propertiesPanel.getComponentCount(); i += 2) {
				Box propBox = (Box) propertiesPanel.getComponent(i);
				java.awt.Component propValue = propBox.getComponent(1);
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
			// -1 means no row is highlighted.
			final int[] propsErrorIndex = new int[1];
			propsErrorIndex[0] = -1;
			final PropertiesPanelInfo propsInfo = new PropertiesPanelInfo(propertyNames, propertyValues, propsMessage, propsErrorIndex);
			JButton applyButton = new JButton("Apply");
			applyButton.setFont(font);
			// Apply saves on the async thread and keeps the dialog open; OK closes it only if
			// every change saved.
			applyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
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
					// Cancel closes on the action thread without the unsaved-changes question, so
					// edits are dropped.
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
							if (propertiesApply(propsInfo)) {
								disposePropertiesDialog();
							}
						}
					});
				}
			});
			javax.swing.Box okApplyCancelBox = new javax.swing.Box(BoxLayout.X_AXIS);
			okApplyCancelBox.add(Box.createHorizontalGlue());
			// Windows-style order is OK, Cancel, Apply; the other order is reversed.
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
			// Apply and OK are forced to Cancel's preferred size so the three buttons match.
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

		/**
		 * Off the UI thread: saves each changed value in order and stops at the first error.
		 * Returns true only when every changed value saved, and each value is read and written
		 * through a UI step.
		 */
		private boolean propertiesApply(final PropertiesPanelInfo propsInfo) {
			checkUI(false, "propertiesApply");
			final String[] propertyNames = propsInfo.getPropertyNames();
			final PropertyValue[] propertyValues = propsInfo.getPropertyValues();
			final JLabel propsMessage = propsInfo.getPropertiesMessage();
			final int[] propsErrorIndex = propsInfo.getPropertiesErrorIndex();
			// The previous error message and highlight are cleared first.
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
					// Compared with the baseline after trimming; an unchanged value is not sent.
					if (!values[1].equals(propValue)) {
						int valueIndex = 0;
						String errorMsg;
						try {
							errorMsg = control.saveProperty(propertyNames[iFinal], propValue);
							if ("".equals(errorMsg)) {
								// The server's stored value is read back and shown if it differs
								// from what was typed, for example after the server normalized it;
								// it becomes the new baseline.
								String newValue = control.getProperty(propertyNames[iFinal]).trim();
								invokeUI(new ActionUI() {
									public void action() {
										if (!newValue.equals(propValue)) {
											propertyValues[iFinal].setValue(newValue);
										}
										propertyValues[iFinal].setInitialValue(newValue);
									}
								});
							} else {
								// An error of the form "{n}text" with n no greater than the
								// highest row index moves the highlight to row n and drops the
								// prefix. For "{2}bad folder" on a three-row property, row 2 turns
								// red and "bad folder" is shown.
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
							// A server failure is logged and shown in a blocking dialog and ends
							// the apply; the observer refreshes, if there is one.
							log.reportError(e.getMessage());
							showMessage("Unable to save updated property: see " + programName + " log for details"); 
							if (trayObserver != null) {
								trayObserver.refresh();
							}
							return false;
						}
						// The error text gets a retry hint, the chosen row turns red, and its
						// index is kept so the next apply can clear it.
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


		// Packages panel

		private void initPackagesPanelUI(final JPanel panel, String serverName)
		{
			// UI thread: builds the available column (list, other-package field, Install) and the
			// installed column (list, Remove, Undo), hint text, a message line and Close and
			// Relaunch buttons.
			checkUI(true, "initPackagesPanelUI");


			final JLabel panelMessage;
			final JList<Object> apPackageList; // available packages list
			// for installed packages and available packages
			final JList<Object> ipPackageList; // installed packages list
			final JTextField apTextField;
			final JButton installButton;
			final ArrayList<String> ipStatusList;
			final JButton removeButton;
			JButton undoButton;
			final JButton closeButton;
			final JButton relaunchButton;
			final JScrollPane ipScrollPane;
			final JScrollPane apScrollPane;

			DefaultListModel<Object> ipModel;
			DefaultListModel<Object> apModel;

			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(Box.createVerticalStrut(5));

			Box listsRow = new Box(BoxLayout.X_AXIS);
			panel.add(listsRow);

			listsRow.add(Box.createHorizontalGlue());

			Box availColumn = new Box(BoxLayout.Y_AXIS);
			listsRow.add(availColumn);

			listsRow.add(Box.createHorizontalGlue());

			Box installedColumn = new Box(BoxLayout.Y_AXIS);
			listsRow.add(installedColumn);

			listsRow.add(Box.createHorizontalGlue());

			// Info panels
			panel.add(Box.createVerticalStrut(5));
			Box infoColumn = new Box(BoxLayout.Y_AXIS);
			panel.add(infoColumn);
			panel.add(Box.createVerticalStrut(10));

			Box messageRow = new Box(BoxLayout.X_AXIS);
			panel.add(messageRow);
			panel.add(Box.createVerticalStrut(10));

			Box buttonRow = new Box(BoxLayout.X_AXIS);
			panel.add(buttonRow);
			panel.add(Box.createVerticalStrut(5));

			messageRow.add(Box.createHorizontalStrut(10));
			messageRow.add(Box.createHorizontalGlue());
			panelMessage = new JLabel(" ");
			panelMessage.setFont(font);
			panelMessage.setForeground(Color.RED);
			messageRow.add(panelMessage);
			messageRow.add(Box.createHorizontalGlue());
			messageRow.add(Box.createHorizontalStrut(10));

			// Setup the packages lists
			// Installed list
			JLabel installedLabel = new JLabel("Installed packages:");
			installedLabel.setFont(font);
			Box ilRow = new Box(BoxLayout.X_AXIS);
			ilRow.add(Box.createHorizontalStrut(3));
			ilRow.add(installedLabel);
			ilRow.add(Box.createHorizontalGlue());
			ilRow.setMaximumSize(new Dimension(5000, ilRow.getPreferredSize().height));
			installedColumn.add(Box.createVerticalStrut(2));
			installedColumn.add(ilRow);
			installedColumn.add(Box.createVerticalStrut(2));

			ipModel = new DefaultListModel<Object>();
			ipPackageList = new JList<Object>(ipModel);

			// Available packages list
			apModel = new DefaultListModel<Object>();
			apPackageList = new JList<Object>(apModel);

			// Common setup
			ipPackageList.setFont(font);
			ipPackageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ipPackageList.setVisibleRowCount(6);
			// One status per row of the installed model, kept at the same indexes;
			// refreshPackageList clears and refills both together.
			ipStatusList = new ArrayList<String>();

			// Prefix each installed package with a marker for its status
			ipPackageList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    java.awt.Component superComp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    // The prefix comes from the parallel status list: "+ " for a pending install,
                    // "- " for a pending removal, "* " for an original package, and nothing
                    // otherwise.
                    String valueString = (String) ((DefaultListModel) list.getModel()).get(index);
                    String status = ipStatusList.get(index);
                    JLabel label = (JLabel) superComp;

                    if (status.contains("Installed"))
                        label.setText("+ " + valueString);
                    else if (status.contains("Removed"))
                        label.setText("- " + valueString);
                    else if (status.contains("Original"))
                        label.setText("* " + valueString);

                    return superComp;
                }});

			ipScrollPane = new JScrollPane(ipPackageList);
			Box ipRow = new Box(BoxLayout.X_AXIS);
			ipRow.add(ipScrollPane);
			installedColumn.add(ipRow);

			Box buttonRowI = new Box(BoxLayout.X_AXIS);
			// Remove button
			removeButton = new JButton("Remove");
			removeButton.setFont(font);
			removeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Remove runs on the async thread. On success the message becomes a blank and
					// both lists reload, while a failure message is shown and the lists stay as
					// they are.
					try {
						final String packageName = (String) ipPackageList.getSelectedValue();
						if (packageName == null)
							panelMessage.setText("No package selected");
						else
						{
							runAsync(new Action()
							{
								@Override
								public void action()
								{
									String errorMsg = " ";

									try {
										// Delete package from the package list
										control.getRuntime().removePackage(packageName);
									}
									catch (RuntimeActionException e)
									{
										errorMsg = e.getMessage();
										log.reportError(errorMsg);
									}
									catch (RuntimeErrorException e)
									{
										reportServerError(e);
										return;
									}

									final String finalErrorMsg = errorMsg;

									invokeUI(new ActionUI() { @Override
                                        protected void action()
									{
										panelMessage.setText(finalErrorMsg);
									} });

									// A single blank is what this code uses to mean success.
									if (" ".equals(errorMsg))
									{
										refreshPackageList(ipPackageList, ipStatusList, panelMessage);
										refreshAvailPackageList(apPackageList, panelMessage);
									}
								}
							});
						}
					}
					catch (Throwable t)
					{
						reportFatalExceptionUI(t);
					}
				}
			});

			buttonRowI.add(Box.createHorizontalGlue());
			buttonRowI.add(removeButton);

			// Undo button
			undoButton = new JButton("Undo");
			undoButton.setFont(font);
			undoButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try {
						final String packageName = (String) ipPackageList.getSelectedValue();
						if (packageName == null)
							panelMessage.setText("No package selected");
						else
						{
							runAsync(new Action()
							{
								@Override
								public void action()
								{ undoInstalledPackage(packageName, panelMessage, ipPackageList, ipStatusList, apPackageList); }
							});
						}
					}
					catch (Throwable t)
					{
						reportFatalExceptionUI(t);
					}
				}
			});

			buttonRowI.add(Box.createHorizontalStrut(10));
			buttonRowI.add(undoButton);
			buttonRowI.add(Box.createHorizontalGlue());

			removeButton.setEnabled(false);
			undoButton.setEnabled(false);
			ipPackageList.addListSelectionListener(new InstPackageSelectionListener(
					ipPackageList, ipStatusList, removeButton, undoButton));

			installedColumn.add(Box.createVerticalStrut(5));
			installedColumn.add(buttonRowI);

			// Available packages list
			JLabel availableLabel = new JLabel("Available packages:");
			availableLabel.setFont(font);
			Box alRow = new Box(BoxLayout.X_AXIS);
			alRow.add(Box.createHorizontalStrut(3));
			alRow.add(availableLabel);
			alRow.add(Box.createHorizontalGlue());
			alRow.setMaximumSize(new Dimension(5000, alRow.getPreferredSize().height));
			availColumn.add(Box.createVerticalStrut(2));
			availColumn.add(alRow);
			availColumn.add(Box.createVerticalStrut(2));

			apPackageList.setFont(font);
			apPackageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			apPackageList.setVisibleRowCount(4);
			apScrollPane = new JScrollPane(apPackageList);

			// Both lists are sized to the width of 25 characters in the dialog font.
			int packageNameWidth = SwingUtilities.computeStringWidth(
					ipPackageList.getFontMetrics(font),
					"1234567890123456789012345");

			Dimension sizeI = ipScrollPane.getPreferredSize();
			sizeI.width = packageNameWidth;
			ipScrollPane.setPreferredSize(sizeI);

			Dimension sizeA = apScrollPane.getPreferredSize();
			sizeA.width = packageNameWidth;
			apScrollPane.setPreferredSize(sizeA);

			Box apRow = new Box(BoxLayout.X_AXIS);
			apRow.add(apScrollPane);
			availColumn.add(apRow);

			// Other package panel
			JLabel otherLabel = new JLabel("Other package:");
			otherLabel.setFont(font);
			Box oapRow = new Box(BoxLayout.X_AXIS);
			oapRow.add(Box.createHorizontalStrut(3));
			oapRow.add(otherLabel);
			oapRow.add(Box.createHorizontalGlue());
			oapRow.setMaximumSize(new Dimension(5000, oapRow.getPreferredSize().height));
			availColumn.add(Box.createVerticalStrut(2));
			availColumn.add(oapRow);
			availColumn.add(Box.createVerticalStrut(2));

			apTextField = new JTextField(1);
			apTextField.setFont(font);
			apTextField.setMaximumSize(new Dimension(5000, apTextField.getPreferredSize().height));
			Box apFieldRow = new Box(BoxLayout.X_AXIS);
			apFieldRow.add(apTextField);
			availColumn.add(apFieldRow);

			// Buttons
			Box buttonRowA = new Box(BoxLayout.X_AXIS);
			// Install button
			installButton = new JButton("Install");
			installButton.setFont(font);
			// Shared busy flag that keeps Install disabled while an install runs, even when the
			// selection or the text field changes.
			final boolean[] installing = new boolean[1];
			installButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try {
					installing[0] = true;
					installButton.setEnabled(false);
					String selectedPackage = (String) apPackageList.getSelectedValue();
					// A list selection wins over the text field; the field is used only when
					// nothing is selected.
					final String packageName = selectedPackage != null ? selectedPackage : apTextField.getText();
					if ("".equals(packageName))
					{
						panelMessage.setText("No package selected");
						installing[0] = false;
						refreshPackageInstallButton(apPackageList, installButton, apTextField, installing);
					}
					else
					{
						// This dialog returns a JOptionPane constant; OK_OPTION and YES_OPTION are
						// both 0, so OK goes on.
						int confirm = showConfirmDialog(
								propsDialog,
								"Package '" + packageName + "' will be installed. Continue with installation?",
								"Confirm Package Installation",
								JOptionPane.OK_CANCEL_OPTION);
						if (confirm != JOptionPane.YES_OPTION)
						{
						installing[0] = false;
							refreshPackageInstallButton(apPackageList, installButton, apTextField, installing);
						}
						else
						{
							panelMessage.setText("Installing package '" + packageName + "'....");

							runAsync(new Action()
							{
								@Override
								public void action()
								{
									// null means installed, "" means a server error that has
									// already been reported, and any other string is a message to
									// show.
									final String errorMsg = installNewPackage(packageName, panelMessage, ipPackageList, ipStatusList, apPackageList);
									if (errorMsg == null)
										log.debug("Package " + packageName + " installed successfully");
									else
										log.debug("Error installing package " + packageName + ("".equals(errorMsg) ? "" : ": " + errorMsg));
									invokeUI(new ActionUI() { @Override
                                        protected void action()
									{
										if (errorMsg == null)
										{
										panelMessage.setText("Package '" + packageName + "' has been installed.");
										// The text field is cleared only when the package came
										// from it.
										if (selectedPackage == null)
											apTextField.setText("");
										}
										else
											panelMessage.setText(errorMsg);

										installing[0] = false;
										refreshPackageInstallButton(apPackageList, installButton, apTextField, installing);
									} });
								}
							});
						}
					}
					}
					catch (Throwable t)
					{
						reportFatalExceptionUI(t);
					}
				}
			});

			buttonRowA.add(Box.createHorizontalGlue());
			buttonRowA.add(installButton);
			buttonRowA.add(Box.createHorizontalGlue());

			installButton.setEnabled(false);
			apPackageList.addListSelectionListener(new AvailPackageSelectionListener(
					apPackageList, installButton, apTextField, installing));

			availColumn.add(Box.createVerticalStrut(5));
			availColumn.add(buttonRowA);

			// Other package field: typing clears the list selection and refreshes the install button
			DocumentListener aplListener = new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent event)
				{
					// Typing in the field clears the list selection, so the list and the field
					// never both name the package to install.
					apPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()) && !installing[0]);
				}

				@Override
				public void insertUpdate(DocumentEvent event)
				{
					apPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()) && !installing[0]);
				}

				@Override
				public void removeUpdate(DocumentEvent event)
				{
					apPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()) && !installing[0]);
				}
			};
			apTextField.getDocument().addDocumentListener(aplListener);

			// Package list operative hints
			infoColumn.add(Box.createVerticalGlue());
			final JLabel availInfo = new JLabel("<html>" +
					"To install an available package, select the package and click Install. " +
					"To install a package that isn't in the list, enter its name in the 'Other package' field and click Install." +
				"</html>");
			availInfo.setFont(font);
			Box alhRow = new Box(BoxLayout.X_AXIS);
			alhRow.add(Box.createHorizontalStrut(10));
			alhRow.add(availInfo);
			alhRow.add(Box.createHorizontalGlue());
			alhRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(5));
			infoColumn.add(alhRow);

			final JLabel installedInfo = new JLabel("<html>" +
					"To remove an installed package, select the package and click Remove. " +
					"Packages from the original installation are prefixed with * and can't be removed." +
				"</html>");
			installedInfo.setFont(font);
			Box ilhRow = new Box(BoxLayout.X_AXIS);
			ilhRow.add(Box.createHorizontalStrut(10));
			ilhRow.add(installedInfo);
			ilhRow.add(Box.createHorizontalGlue());
			ilhRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(10));
			infoColumn.add(ilhRow);

			final JLabel changesInfo = new JLabel(
					"<html>" +
						"Changes will be applied when the runtime is relaunched. " +
						"Pending additions are prefixed with '+' and pending removals are prefixed with '-'. " +
						"To undo a pending change, select it and click Undo." +
					"</html>");
			changesInfo.setFont(font);
			Box lcRow = new Box(BoxLayout.X_AXIS);
			lcRow.add(Box.createHorizontalStrut(10));
			lcRow.add(changesInfo);
			lcRow.add(Box.createHorizontalGlue());
			lcRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(10));
			infoColumn.add(lcRow);

			final JLabel relaunchInfo = new JLabel("<html>" +
					"To relaunch the runtime and process all pending changes, click Relaunch." +
				"</html>");
			relaunchInfo.setFont(font);
			Box rhRow = new Box(BoxLayout.X_AXIS);
			rhRow.add(Box.createHorizontalStrut(10));
			rhRow.add(relaunchInfo);
			rhRow.add(Box.createHorizontalGlue());
			rhRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(10));
			infoColumn.add(rhRow);

			// Kept so that packPropertiesDialogUI can size these wrapping hint rows while packing.
			multiBox1 = alhRow;
			multiBox2 = ilhRow;
			multiBox3 = lcRow;

			closeButton = new JButton("Close");
			closeButton.setFont(font);
			closeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{ runAction(new Action(false) { @Override
                    public void action()
				{ disposePropertiesDialog(); } }); }
			});
			relaunchButton = new JButton("Relaunch");
			relaunchButton.setFont(font);
			relaunchButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{ runAsync(new Action() { @Override
                    public void action()
				{
					try {
						control.getRuntime().relaunchRuntime();
					}
					catch (RuntimeErrorException e)
					{
						reportServerError(e);
					}
				} }); }
			});

			buttonRow.add(Box.createHorizontalGlue());
			if (isWindowsLookAndFeel())
			{
				buttonRow.add(closeButton);
				buttonRow.add(Box.createHorizontalStrut(10));
				buttonRow.add(relaunchButton);
			}
			else
			{
				buttonRow.add(relaunchButton);
				buttonRow.add(Box.createHorizontalStrut(10));
				buttonRow.add(closeButton);
			}
			buttonRow.add(Box.createHorizontalGlue());

			// Saved so that selecting the Packages tab reloads both lists on the async thread.
			refreshPackagesPanel = new RefreshPackagesPanel(panelMessage, apPackageList, ipPackageList, ipStatusList);
		}

/**
 * Installs the new package, checking its license and offering to remove a conflicting package
 * @param packageName - the package to be installed
 * @param panelMessage - the status message to be updated
 * @param packageList - the installed packages list
 * @param statusList - the package status list
 * @param availablePackageList - the available packages list
 *
 * Returns:
 * 		null if the package was installed successfully
 *		the empty string if a server error occurred
 *		an error message if a user error occurred (business exception)
 */
		private String installNewPackage(String packageName, JLabel panelMessage, JList<Object> packageList,
				ArrayList<String> statusList, JList<Object> availablePackageList)
		{
			// Off the UI thread: checks the package license, installs, and, if the runtime says
			// another package must go first, asks before removing it and installing again. Both
			// lists reload only on success.
			checkUI(false, "installNewPackage");

			// A non-null license result, a decline or an error message, ends the install before
			// anything changes.
			String result = control.checkPackageLicense(packageName);
			if (result != null) return result;

		    String versionedPackage = null;
		    result = null;
		    try {
                log.debug("installNewPackage: calling installPackage for " + packageName);
                // Install the new package
		   	    control.installPackage(packageName, trayObserver != null);
		    }
		    catch (RuntimeActionException e) {
		    	// 844: another package has to be removed first; its name is the first format value
		    	if (e.getCode() == 844)
		    		versionedPackage = e.getFormatValue(0);
		    	if (versionedPackage == null) {
			    	result = e.getMessage();
			    	log.reportError(result);
		    	}
		    }
		    catch (RuntimeErrorException e) {
		    	reportServerError(e);
		    	return "";
		    }

		    // The question blocks on the UI thread; picking "OK", index 0, equals YES_OPTION, and
		    // any other answer cancels.
		    if (versionedPackage != null) {
				// Ask the user if it's OK to remove the existing package
		    	final String finalVersionedPackage = versionedPackage;
		    	final int[] value = new int[] { -1 };
		    	invokeUI(new ActionUI() { @Override
                    protected void action() {
		        	value[0] = showOptionDialog(propsDialog, "Installing package '" + packageName +
	        				"' will remove package '" + finalVersionedPackage +
	        				"'. Do you want to do this?",
	        				"Confirm removal of existing package",
	                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
	                        null,	// No custom icon
	                        OK_CANCEL, OK_CANCEL[0]);
		    	} });

		      	if (value[0] == JOptionPane.YES_OPTION) {
			        try {
			        	result = null;
	                    log.debug("installNewPackage: calling removePackage for " + versionedPackage);
			            control.getRuntime().removePackage(versionedPackage);
                        log.debug("installNewPackage: calling installPackage for " + packageName);
			        	control.installPackage(packageName, trayObserver != null);
			        }
			        catch (RuntimeActionException e) {
		                result = e.getMessage();
		                log.reportError(result);
			        }
			        catch (RuntimeErrorException e) {
			        	reportServerError(e);
			        	return "";
			        }
			    }
			    else
		        	result = "Install operation cancelled";
		    }

		    // The lists reload only after a successful install.
		    if (result == null) {
                log.debug("installNewPackage: calling refreshPackageList for " + packageName);
			    // Refresh package list
			    refreshPackageList(packageList, statusList, panelMessage);
                log.debug("installNewPackage: calling refreshAvailPackageList for " + packageName);
				refreshAvailPackageList(availablePackageList, panelMessage);
			}
		    return result;
		}

/**
 * Refreshes the available packages list in the packages panel
 *
 * @param packageList
 * @param panelMessage
 */
		private void refreshAvailPackageList(final JList<Object> packageList, final JLabel panelMessage)
		{
			// Obtain the list of available packages
			final ArrayList<String> available = new ArrayList<String>();
			// Fills the list on success; a failure message replaces the list update and the list
			// keeps its old contents, and a server error is reported and ends the call.
			String errorMsg = null;
			try {
			    errorMsg = control.getAvailablePackages(available);
			}
			catch (RuntimeActionException e) {
				errorMsg = e.getMessage();
			    log.reportError(errorMsg);
			}
			catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			if (errorMsg == null)
			{
				// Update the available packages list
				invokeUI(new ActionUI() { @Override
					protected void action()
				{
					DefaultListModel<Object> model = (DefaultListModel<Object>) packageList.getModel();
					model.clear();
					for (int i = 0; i <available.size(); i++)
						model.addElement(available.get(i));
					packageList.clearSelection();
				} });
			}
			else
			{
				final String finalErrorMsg = errorMsg;

				invokeUI(new ActionUI() { @Override
                    protected void action()
				{
					// If available packages list could not obtained for some reason, just display the reason
					panelMessage.setText(finalErrorMsg);
				} });
			}
		}
		
		
		/**
		 * Off the UI thread: reads every package status and refills the installed list and its
		 * status list in one UI step, clearing the selection.
		 */
		private void refreshPackageList(final JList<Object> packageList, final ArrayList<String> statusList, final JLabel panelMessage) {
			checkUI(false, "refreshPackageList");
			log.debug("TrayView: refreshing package list");
			String errorMsgFinal = null;
			String allPackageStatusFinal = null;
			try {
				allPackageStatusFinal = control.getRuntime().getAllPackageStatus();
			}
			catch(RuntimeActionException e) {
				errorMsgFinal = e.getMessage();
				log.reportError(errorMsgFinal);
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			if(errorMsgFinal != null) {
				final String errorMsgText = errorMsgFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						panelMessage.setText(errorMsgText);
					}
				});
			}
			else {
				log.debug("TrayView: allPackageStatus="+allPackageStatusFinal);
				final String allPackageStatusText = allPackageStatusFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						// update the package list
						DefaultListModel model = (DefaultListModel) packageList.getModel();
						model.clear();
						statusList.clear();
						String name, status;
						int pos = 0,cpos,spos,tpos;
						// The status text is triples of name, category, status.
						// "p1,cat,Installed,p2,cat,Original" gives p1 marked Installed and p2
						// marked Original, and a trailing triple with fewer than two commas is
						// ignored.
						while(true) {
							cpos = allPackageStatusText.indexOf(',', pos);
							if(cpos == -1) {break;}
							spos = allPackageStatusText.indexOf(',', cpos+1);
							if(spos == -1) {break;}
							tpos = allPackageStatusText.indexOf(',', spos+1);
							if(tpos == -1) {tpos = allPackageStatusText.length();}
							name = allPackageStatusText.substring(pos, cpos);
							status = allPackageStatusText.substring(spos+1, tpos);
							statusList.add(status);
							model.addElement(name);
							pos = (tpos + 1);
						}
						packageList.clearSelection();
					}
				});
			}
		}
		
		/**
		 * Off the UI thread: undoes the pending change for one package. If the runtime says
		 * another package's change must be undone as well, it asks and then undoes that one first
		 * and this one second.
		 */
		private void undoInstalledPackage(final String packageName, final JLabel panelMessage, final JList<Object> packageList, final ArrayList<String> packageStatusList, final JList<Object> availPackageList) {
			checkUI(false, "undoInstalledPackage");
			String removalPackageFinal = null;
			String errorMsgFinal = null;
			String resultMsgFinal = null;
			try {
				log.debug("undoInstalledPackage: calling undoPackage for "+packageName);
				control.getRuntime().undoPackage(packageName);
			}
			catch(RuntimeActionException e) {
				if(e.getCode() == 844) {
					removalPackageFinal = e.getFormatValue(0);
				}
				if(removalPackageFinal == null) {
					errorMsgFinal = e.getMessage();
					log.reportError(errorMsgFinal);
				}
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			// OK undoes both; any other answer leaves both unchanged and shows a cancel message.
			if(removalPackageFinal != null) {
				// undoing this package also requires undoing another package,
				// so ask the user to confirm
				final String removalText = removalPackageFinal;
				final int[] result = new int[1];
				result[0] = JOptionPane.CLOSED_OPTION;
				invokeUI(
				new ActionUI() {
					protected void action() {
						result[0] = showOptionDialog(propsDialog,
							"Undoing the change to package '"+packageName+"' will also undo the change"
							+" to package '"+removalText+"'. Do you want to do this?",
							"Confirm undo of additional package",
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							OK_CANCEL,OK_CANCEL[0]
						);
					}
				});
				if(result[0] == JOptionPane.OK_OPTION) {
					// undo both packages
					errorMsgFinal = null;
					try {
						log.debug("undoInstalledPackage: calling undoPackage for "+removalPackageFinal);
						control.getRuntime().undoPackage(removalPackageFinal);
						log.debug("undoInstalledPackage: calling undoPackage for "+packageName);
						control.getRuntime().undoPackage(packageName);
					}
					catch(RuntimeActionException e) {
						errorMsgFinal = e.getMessage();
						log.reportError(errorMsgFinal);
					}
					catch(RuntimeErrorException e) {
						reportServerError(e);
						return;
					}
				}
				else { // cancelled
					resultMsgFinal = "Undo operation cancelled";
				}
			}
			log.debug("undoInstalledPackage: completed undoing package "+packageName);
			if(errorMsgFinal != null) {
				// error, report it
				final String errorMsgText = errorMsgFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						panelMessage.setText(errorMsgText);
					}
				});
			}
			else if(resultMsgFinal != null) {
				final String resultMsgText = resultMsgFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						panelMessage.setText(resultMsgText);
					}
				});
			}
			else {
				// success, clear message
				invokeUI(
				new ActionUI() {
					protected void action() {
						panelMessage.setText(" ");
					}
				});
				// update the list of all package modules
				log.debug("undoInstalledPackage: calling refreshPackageList for "+packageName);
				// Only after a clean undo are both lists reloaded.
				refreshPackageList(packageList, packageStatusList, panelMessage);
				log.debug("undoInstalledPackage: calling refreshAvailPackageList for "+packageName);
				refreshAvailPackageList(availPackageList, panelMessage);
			}
		}
		
		/**
		 * UI thread: builds the read-only module text area, explanatory labels, a red message line
		 * and Close, and saves the refresh action that the Modules tab runs.
		 */
		private void initModulesPanelUI(JPanel panel, String serverName) {
			checkUI(true, "initModulesPanelUI");
			JLabel label;
			Box box, box2;
			JButton button;
			
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			// top label
			label = new JLabel("<html>The installed packages contain the"
				+" following modules:</html>");
			label.setFont(font);
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(label);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box);
			
			// module list box
			JTextArea moduleList = new JTextArea(8,25);
			moduleList.setFont(font);
			moduleList.setEditable(false);
			
			// message box
			Box messageBox = new Box(BoxLayout.X_AXIS);
			messageBox.add(Box.createHorizontalStrut(10));
			messageBox.add(Box.createHorizontalGlue());
			JLabel panelMessage = new JLabel(" ");
			panelMessage.setFont(font);
			panelMessage.setForeground(Color.RED);
			messageBox.add(panelMessage);
			messageBox.add(Box.createHorizontalGlue());
			messageBox.add(Box.createHorizontalStrut(10));
			
			Box moduleBox = new Box(BoxLayout.X_AXIS);
			moduleBox.add(Box.createHorizontalGlue());
			moduleBox.add(Box.createHorizontalStrut(20));
			moduleBox.add(new JScrollPane(moduleList));
			moduleBox.add(Box.createHorizontalStrut(20));
			moduleBox.add(Box.createHorizontalGlue());
			panel.add(Box.createVerticalStrut(10));
			panel.add(moduleBox);
			
			// "Modules from the original installation are prefixed with *"
			JLabel label2Text = new JLabel("<html>Modules from the original"
				+" installation are prefixed with *.</html>");
			label2Text.setFont(font);
			box2 = new Box(BoxLayout.X_AXIS);
			box2.add(Box.createHorizontalStrut(10));
			box2.add(label2Text);
			box2.add(Box.createHorizontalGlue());
			box2.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box2);
			
			// "Inactive modules are enclosed in brackets [ ]"
			JLabel label3Text = new JLabel("<html>If multiple versions of the same"
				+" module are installed by different packages, only the latest version is active."
				+" Inactive modules are enclosed in brackets [ ].</html>");
			label3Text.setFont(font);
			Box box4 = new Box(BoxLayout.X_AXIS);
			box4.add(Box.createHorizontalStrut(10));
			box4.add(label3Text);
			box4.add(Box.createHorizontalGlue());
			box4.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box4);
			
			JLabel label4Text = new JLabel("<html>Pending changes since the" +
				" most recent launch are prefixed with '+' for additions and '-' for removals.<html>");
			label4Text.setFont(font);
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(label4Text);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box);
			
			JLabel label5 = new JLabel("<html>Use the Packages tab to view the"
				+" installed packages and make any changes.</html>");
			label5.setFont(font);
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(label5);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box);
			multiBox4 = box4;
			
			// message line
			panel.add(Box.createVerticalStrut(10));
			panel.add(messageBox);
			
			// close button
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalGlue());
			button = new JButton("Close");
			button.setFont(font);
			button.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					runAction(
					new Action(false) {
						public void action() {
							disposePropertiesDialog();
						}
					});
				}
			});
			box.add(button);
			box.add(Box.createHorizontalGlue());
			panel.add(Box.createVerticalStrut(10));
			panel.add(box);
			panel.add(Box.createVerticalStrut(5));
			
			// save action which can be invoked for panel
			refreshModulesPanel = new RefreshModulesPanel(panelMessage,moduleList);
		}
	
		/**
		 * Off the UI thread: reads every module status and rebuilds the text area in one UI step;
		 * a RuntimeActionException message is shown in red instead.
		 */
		private void refreshModuleList(final JTextArea moduleList, final JLabel modMessage) {
			checkUI(false, "refreshModuleList");
			log.debug("TrayView: refreshing module list");
			String allModuleStatus;
			try {
				allModuleStatus = control.getRuntime().getAllModuleStatus();
			}
			catch(RuntimeActionException e) {
				invokeUI(
				new ActionUI() {
					protected void action() {
						modMessage.setText(e.getMessage());
					}
				});
				return;
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			// update the module list text field
			log.debug("TrayView: allModuleStatus="+allModuleStatus);
			invokeUI(
			new ActionUI() {
				protected void action() {
					moduleList.setText("");
					// parse out the components from allModuleStatus
					String name, status;
					int pos = 0,cpos,spos;
					// Pairs of name, status, one line each. "m1,Original,m2,Inactive" gives "* m1"
					// and then "[m2]"; the brackets wrap after any +, - or * prefix.
					while(true) {
						cpos = allModuleStatus.indexOf(',', pos);
						if(cpos == -1) {break;}
						spos = allModuleStatus.indexOf(',', cpos+1);
						if(spos == -1) {spos = allModuleStatus.length();}
						name = allModuleStatus.substring(pos, cpos);
						status = allModuleStatus.substring(cpos+1, spos);
						if(status.contains("Installed")) {
							name = "+ "+name;
						}
						else if(status.contains("Removed")) {
							name = "- "+name;
						}
						else if(status.contains("Original")) {
							name = "* "+name;
						}
						if(status.contains("Inactive")) {
							// module not in use
							name = "["+name+"]";
						}
						// A newline goes before every line but the first.
						if(moduleList.getDocument().getLength() > 0) {
							name = "\n"+name;
						}
						moduleList.append(name);
						pos = spos + 1;
					}
				}
			});
		}
		
		/**
		 * UI thread: save-as chooser that starts in the directory used last and remembers the
		 * parent directory of the chosen file.
		 */
		public File getSaveLogFile() {
			checkUI(true, "getSaveLogFile");
			String initialDir = context.getProperty("lastLogDirectory", comp);
			// show a file save as dialog
			JFileChooser chooser = new JFileChooser(initialDir) {
				public void approveSelection() {
					File f = getSelectedFile();
					// For an existing file, Yes replaces it and Cancel closes the chooser. No or
					// closing the question keeps the chooser open.
					if(f.isFile()) {
						// ask for confirmation of overwrite
						int result = showOptionDialog(this,
						"File \""+f.getName()
						+"\" already exists. Do you want to replace this file?",
						"Confirm replacement of existing file",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null,
						YES_NO_CANCEL,YES_NO_CANCEL[1]);
						switch(result) {
						case JOptionPane.CANCEL_OPTION:
							cancelSelection();
							break;
						case JOptionPane.YES_OPTION:
							super.approveSelection();
							break;
						}
					} else {
						super.approveSelection();
					}
				}
			};
			chooser.setDialogTitle(programName+": Save log as file");
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// note: parent param is for default frame for dialog
			if(chooser.showSaveDialog(logFrame) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// Saved as a local property of this component for next time.
				context.saveLocalProperty("lastLogDirectory", file.getParent(), comp);
				return file;
			} else {
				return null;
			}
		}
		
		/**
		 * Off the UI thread: writes the text area to the file as UTF-8 and returns "" on success
		 * or a message naming the file on failure.
		 */
		public String writeLogFile(File file) {
			checkUI(false, "writeLogFile");
			BufferedWriter bufWriter = null;
			String resultString;
			try {
				log.debug("Opening saved log file "+file);
				OutputStream outStream = new FileOutputStream(file);
				Writer outWriter = new OutputStreamWriter(outStream, UTF8_CHARSET);
				bufWriter = new BufferedWriter(outWriter);
			}
			catch(IOException e) {
				log.warning("Error creating saved log file "+file+": "+e);
				resultString = "Error creating file "+file;
				if(bufWriter != null) { try { bufWriter.close(); } catch(IOException e2) {/* forget it */} }
				return resultString;
			}
			try {
				// The text area lock is held for the whole write, so Clear, trimming and disposal
				// wait until the copy is done.
				synchronized(textAreaLock) {
					if(logTextArea != null) {
						int docLen = logTextArea.getDocument().getLength();
						int fetchPos, chunkLen;
						// Copies in slices of MAX_LOG_CHUNK characters; shutdown stops the loop
						// between slices, and the file keeps what was written so far.
						for(fetchPos = 0; !runtime.isShutdown() && fetchPos < docLen; fetchPos += chunkLen) {
							// try fetching 30K chars at a time
							chunkLen = Math.min((docLen - fetchPos), MAX_LOG_CHUNK);
							try {
								String text = logTextArea.getText(fetchPos, chunkLen);
								// convert newlines in log entry
								if("\n".equals(Log.nl)) {
									// nothing to do
									bufWriter.write(text);
								} else {
									// When the log's line separator is not "\n", each "\n" becomes
									// BufferedWriter.newLine, the platform line separator.
									int pos = 0;
									while(pos < text.length()) {
										int newLinePos = text.indexOf('\n', pos);
										if(newLinePos < 0) {
											// no more newlines
											bufWriter.write(text, pos, text.length() - pos);
											pos = text.length();
										} else {
											bufWriter.write(text, pos, newLinePos - pos);
											// write newline
											bufWriter.newLine();
											pos = newLinePos + 1;
										}
									}
								}
							}
							catch(BadLocationException e) {
								log.warning("Error reading log data: "+e);
								resultString = "Error reading log data";
								try {
									bufWriter.close();
								}
								catch(IOException e1) {
									// forget it
								}
								return resultString;
							}
						}
					}
				}
			}
			catch(IOException e) {
				log.warning("Error writing saved log file "+file+": "+e);
				resultString = "Error writing file "+file;
				try {
					bufWriter.close();
				}
				catch(IOException e1) {
					// forget it
				}
				return resultString;
			}
			try {
				bufWriter.close();
			}
			catch(IOException e) {
				log.warning("Error closing saved log file "+file+": "+e);
				return "Error closing file "+file;
			}
			return "";
		}
		
		/**
		 * Brings an existing log window forward and returns true; false means there is none yet.
		 */
		private synchronized boolean showLogFrame() {
			checkUI(false, "showLogFrame");
			if(logFrame == null) {return false;}
			if(isMacOSX()) {
				activateMacOSX();
			}
			invokeUI(
			new ActionUI() {
				protected void action() {
					logFrame.toFront();
				}
			});
			return true;
		}
		
		/**
		 * Disposes the window and its peer, empties and drops the text area, and resets the fetch
		 * offsets to 0. The display start is kept for the next showLog.
		 */
		private synchronized void disposeLogFrame() {
			checkUI(false, "disposeLogFrame");
			if(logFrame != null) {
				log.debug("disposing log frame");
				invokeUI(
				new ActionUI() {
					protected void action() {
						ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(logFrame);
						logFrame.dispose();
						disposePeer(peer);
					}
				});
				logFrame = null;
			}
			// clear the display
			invokeUI(
			new ActionUI() {
				protected void action() {
					synchronized(textAreaLock) {
						if(logTextArea != null) {
							logTextArea.setText("");
							logTextArea = null;
						}
					}
				}
			});
			// Same lock order as showLog: the SD lock, then the data lock.
			synchronized(logDataLockSD) {
				synchronized(logDataLock) {
					logDataScheduled = logDataNotified = logDataDisplayed = 0;
				}
			}
		}
		
		/**
		 * Any old window is disposed first, so at most one log window exists per view.
		 */
		private synchronized void createLogFrame(String logTitle) {
			checkUI(false, "createLogFrame");
			disposeLogFrame();
			invokeUI(
			new ActionUI() {
				protected void action() {
					createLogFrameUI(logTitle);
				}
			});
		}
			
		private void createLogFrameUI(String logTitle) {
			checkUI(true, "createLogFrameUI");
			// recreate the frame
			logFrame = new JDialog((Frame)null, logTitle);
			WindowAdapter logFrameListener = 
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					runAction(
					new Action(false) {
						protected void action() {
							disposeLogFrame();
							control.setLogUpdates(false);
						}
					});
				}
				
				public void windowClosed(WindowEvent e) {
					e.getWindow().removeWindowListener(this);
				}
			};
			logFrame.addWindowListener(logFrameListener);
			// Closing does nothing by itself; the listener disposes the window on the action
			// thread and stops log updates from the runtime.
			logFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		}
		
		/**
		 * Brings an open properties dialog forward and returns true, false when there is none.
		 */
		private synchronized boolean showPropertiesDialog() {
			checkUI(false, "showPropertiesDialog");
			if(propsDialog == null) {return false;}
			if(isMacOSX()) {
				activateMacOSX();
			}
			invokeUI(
			new ActionUI() {
				protected void action() {
					propsDialog.toFront();
				}
			});
			return true;
		}
		
		/**
		 * Disposes the dialog and its peer and clears every reference the panels use. panelInfo
		 * becoming null turns off the unsaved-changes check.
		 */
		private synchronized void disposePropertiesDialog() {
			checkUI(false, "disposePropertiesDialog");
			if(propsDialog != null) {
				log.debug("disposing properties dialog");
				invokeUI(
				new ActionUI() {
					protected void action() {
						ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(propsDialog);
						propsDialog.dispose();
						disposePeer(peer);
					}
				});
				propsDialog = null;
				panelInfo = null;
				multiBox1 = multiBox2 = multiBox3 = multiBox4 = null;
				packagesTabPanel = modulesTabPanel = null;
			}
		}

		/**
		 * Packs the properties dialog with temporary preferred sizes: the wrapping hint rows while
		 * it is hidden, or the packages and modules panels at their current size while it is
		 * shown.
		 */
		private void packPropertiesDialogUI()
		{
			checkUI(true, "packPropertiesDialogUI");
			if (propsDialog != null) {
				if (!propsDialog.isVisible()) {
					if (multiBox1 != null) {
						// Give the multipart boxes a preferred size while packing, then clear it.
						Dimension d = new Dimension(100, multiBox1.getPreferredSize().height * 2);
						// Each hint row counts as 100 pixels wide and two lines high, so the long
						// HTML text does not set the dialog width.
						multiBox1.setPreferredSize(d);
						multiBox2.setPreferredSize(d);
						multiBox3.setPreferredSize(d);
						multiBox4.setPreferredSize(d);
						propsDialog.pack();
						multiBox1.setPreferredSize(null);
						multiBox2.setPreferredSize(null);
						multiBox3.setPreferredSize(null);
						multiBox4.setPreferredSize(null);
					}
					else
						propsDialog.pack();
				}
				else if (packagesTabPanel != null && modulesTabPanel != null) {
					// While the dialog is showing, packagesTabPanel and modulesTabPanel are pinned to
					// their current size so repacking does not resize them.
					Dimension d4 = packagesTabPanel.getSize();
					packagesTabPanel.setPreferredSize(d4);
					Dimension d5 = modulesTabPanel.getSize();
					modulesTabPanel.setPreferredSize(d5);
					propsDialog.pack();
					packagesTabPanel.setPreferredSize(null);
					modulesTabPanel.setPreferredSize(null);
				}
				else
					propsDialog.pack();
			}
		}

		/** Disposes any current properties dialog and creates a new one on the UI thread. */
		private synchronized void createPropertiesDialog(final String serverName)
		{
			// Disposes any current dialog, then creates the new, still empty one on the UI thread.
			checkUI(false, "createPropertiesDialog");
			disposePropertiesDialog();
			invokeUI(new ActionUI() { protected void action() { createPropertiesDialogUI(serverName); } });
		}

		/** UI thread only version of createPropertiesDialog. */
		private void createPropertiesDialogUI(String serverName)
		{
			checkUI(true, "createPropertiesDialogUI");
			propsDialog = new JDialog((Frame)null, serverName + " Server Properties");
			WindowAdapter wl = new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					// Closing with the window button goes through the unsaved-changes question
					// before disposal on the action thread.
					confirmPropertiesTabCloseUI(new Action(false) { protected void action() { disposePropertiesDialog(); } } );
				}

				public void windowClosed(WindowEvent we) { we.getWindow().removeWindowListener(this); }
			};
			propsDialog.addWindowListener(wl);
			propsDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}

		/** Called on tab dialog close or switch.
		 * @param closeAction The action to run once the changes are saved or discarded.
		 */
		private void confirmPropertiesTabCloseUI(Action closeAction) {
			// UI thread: checks only the selected tab, and only if it is a property tab. One
			// question covers all its changes: Yes saves on the async thread and closes after a
			// full save, No restores every edited value, and Cancel or closing the question stops.
			checkUI(true, "confirmPropertiesTabCloseUI");
			if (panelInfo != null) {
				boolean discardAll = false;
				// The tabbed pane is the first component of the content pane, as added by
				// doShowPropertiesUI.
				int tabIndex = ((JTabbedPane)propsDialog.getContentPane().getComponent(0)).getSelectedIndex();
				// Packages and Modules indexes are at or past panelInfo's length, so they skip the
				// check.
				if (tabIndex >= 0 && tabIndex < panelInfo.length && panelInfo[tabIndex] != null) {
					final PropertiesPanelInfo propsInfo = panelInfo[tabIndex];
					// Found the tab for the current panel so find modified values and ask what to do with them.
					final String[] propertyNames = propsInfo.getPropertyNames();
					PropertyValue[] propertyValues = propsInfo.getPropertyValues();
					for (int index = 0; index < propertyNames.length; ++index)
						if (propertyValues[index] != null) {
							String value = propertyValues[index].getValue().trim();
							final String prevValue = propertyValues[index].getInitialValue();
							if (!value.equals(prevValue)) {
								if (!discardAll) {
									int sel = showConfirmDialog(propsDialog, "The current properties tab has unsaved changes. Save all changes?",
										"Unsaved Property Changes", JOptionPane.YES_NO_CANCEL_OPTION);
									switch (sel) {
										case JOptionPane.YES_OPTION:
											// Apply the changes in the background and close only if they were applied.
											runAsync(new Action() {
												protected void action() {
													if (propertiesApply(propsInfo)) {
														if (closeAction instanceof ActionUI)
															invokeUI((ActionUI)closeAction);
														else
															closeAction.run();
													}
												}
											});
											return;
										// After No, later edited values are restored without
										// asking again.
										case JOptionPane.NO_OPTION:
											discardAll = true;
											break;
										default:
											return;
									}
								}
								// Discard the modified value and continue the loop to try and reset the other modified values.
								propertyValues[index].setValue(prevValue);
							}
						}
				}
			}
			// Do the close action.
			if (closeAction instanceof ActionUI)
				closeAction.run();
			else if (closeAction.isRunAsync())
				runAsync(closeAction);
			else
				runAction(closeAction);
		}

		/** Tests whether any package status reports an installed package that needs a relaunch. */
		public boolean isRelaunchNeeded()
		{
			// Reads the package status triples and returns true as soon as a status contains
			// "Installed". Errors and runtimes before "0.6" give false.
			checkUI(false, "isRelaunchNeeded");
			// A runtime whose version comes before "0.6" is never asked for package status.
			if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0)
				return false;
			String allPackageStatus;
			try { allPackageStatus = control.getRuntime().getAllPackageStatus(); }
			catch (RuntimeActionException exc) { log.reportError(exc.getMessage()); return false; }
			catch (RuntimeErrorException exc) { reportServerError(exc); return false; }
			log.debug("isRelaunchNeeded: allPackageStatus=" + allPackageStatus);
			int startCategory = 0;
			// The first index skips the name and the second ends the category, so the status is
			// the text up to the next comma or the end. "p,c,Installed" returns true.
			while (true) {
				int endCategory = allPackageStatus.indexOf(',', startCategory);
				if (endCategory == -1)
					break;
				startCategory = endCategory + 1;
				endCategory = allPackageStatus.indexOf(',', startCategory);
				if (endCategory == -1)
					break;
				int endModule = allPackageStatus.indexOf(',', endCategory + 1);
				if (endModule == -1)
					endModule = allPackageStatus.length();
				if (allPackageStatus.substring(endCategory + 1, endModule).contains("Installed"))
					return true;
				startCategory = endModule + 1;
			}
			return false;
		}

		/** Displays a single property using a text box. */
		private class PropertyValueSingle implements PropertyValue
		{
			/**
			 * The field width is clamped between these pixel limits.
			 */
			private final int MIN_TEXT = 320, MAX_TEXT = 420;
			private JTextField text;
			private String initialValue;

			public PropertyValueSingle(String propertyName, String propertyValue, Container propsBox)
			{
				checkUI(true, "PropertyValueSingle");
				JLabel label = new JLabel(propertyName);
				label.setHorizontalAlignment(JLabel.TRAILING);
				label.setFont(font);
				text = new JTextField();
				text.setFont(font);
				// The field is filled before it is measured, so its preferred width follows the
				// text.
				setValue(propertyValue);
				int prefWidth = text.getPreferredSize().width;
				int textWidth = prefWidth;
				// Example: a 500-pixel preference becomes 420, and the caret moves to 0 so the
				// start of the text shows.
				if (textWidth < MIN_TEXT)
					textWidth = MIN_TEXT;
				else if (textWidth > MAX_TEXT)
					textWidth = MAX_TEXT;
				if (textWidth != prefWidth)
					text.setPreferredSize(new Dimension(textWidth, text.getPreferredSize().height));
				text.setMaximumSize(new Dimension(5000, text.getPreferredSize().height));
				if (textWidth < prefWidth)
					text.setCaretPosition(0);		// force left display
				Box propsLine = new Box(BoxLayout.X_AXIS);
				propsLine.add(Box.createHorizontalStrut(10));
				propsLine.add(label);
				propsLine.add(Box.createHorizontalStrut(10));
				propsLine.add(text);
				propsLine.add(Box.createHorizontalStrut(10));
				propsBox.add(Box.createVerticalStrut(10));
				propsBox.add(propsLine);
			}

			/**
			 * A single field has only row 0, so the whole field turns red; any other index is
			 * logged as an internal error.
			 */
			public void setHighlight(int index) {
				checkUI(true, "setHighlight");
				if (index != 0) log.println("LansaLor internal error: PropertyValueSingle.setHighlight index not zero");
				text.setForeground(Color.RED);
			}
			public void clearHighlight() {
				checkUI(true, "clearHighlight");
				text.setForeground(Color.BLACK);
			}
			public String getValue() {
				checkUI(true, "getValue");
				return text.getText();
			}
			public void setValue(String val) { checkUI(true, "setValue"); text.setText(val); }

			public String getInitialValue() { checkUI(true, "getInitialValue"); return initialValue; }
			public void setInitialValue(String initialValue) { checkUI(true, "setInitialValue"); this.initialValue = initialValue; }

			public int getMaxIndex() {
				checkUI(true, "getMaxIndex");
				// One row, so the highest valid error index is 0.
				return 0;
			}
		}

		/** Shows the updates available message when the tray icon is clicked. */
		private class TrayIconMouseListener implements MouseListener
		{
			public void mousePressed(MouseEvent me) { log.trace("Tray icon mouse pressed: " + me); }
			public void mouseReleased(MouseEvent me)
			{
				log.trace("Tray icon mouse released: " + me);
				// Only a single left-button release consumes an updates-available flag.
				try {
					if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 1)
						checkUpdatesAvailableMessage();
				} catch (Throwable e) { reportFatalExceptionUI(e); }
			}
			public void mouseEntered(MouseEvent me) { log.trace("Tray icon mouse entered: " + me); }
			public void mouseExited(MouseEvent me) { log.trace("Tray icon mouse exited: " + me); }
			public void mouseClicked(MouseEvent me) { log.trace("Tray icon mouse clicked: " + me); }
		}

		/** Shows the updates when the update message is clicked. */
		private class UpdateMessageMouseListener implements MouseListener
		{
			private JDialog dialog;
			private String caption;

			public UpdateMessageMouseListener(JDialog updateMessage, String updateCaption)
			{
				dialog = updateMessage;
				caption = updateCaption;
			}

			public void mousePressed(MouseEvent me) { log.trace("Update message mouse pressed: " + me); }
			public void mouseReleased(MouseEvent me) { log.trace("Update message mouse released: " + me); }
			public void mouseEntered(MouseEvent me) { log.trace("Update message mouse entered: " + me); }
			public void mouseExited(MouseEvent me) { log.trace("Update message mouse exited: " + me); }

			public void mouseClicked(MouseEvent me)
			{
				log.trace("Update message mouse clicked: " + me);
				// A left click on the balloon window or its text area shows the updates named by
				// the caption.
				try {
					if (me.getButton() == MouseEvent.BUTTON1)
						updateMessageShowUpdates(caption, dialog);
				} catch (Throwable e) { reportFatalExceptionUI(e); }
			}
		}

		/** Appends new log data to the log text area, trimming old text when it gets large. */
		private void updateTextArea(String newLogData, int displayMax)
		{
			// Appends a chunk that ends at log offset displayMax, after dropping text before
			// logDataStart and, when the document is over MAX_LOG_DATA, about as much old text
			// from the front.
			if (displayMax > logDataStart) {
				// Example: after Clear set the start to 25000, a 30000-character chunk ending at
				// 30000 keeps only its last 5000 characters.
				if (newLogData.length() > displayMax - logDataStart)
					newLogData = newLogData.substring(newLogData.length() - (displayMax - logDataStart));
				synchronized(textAreaLock) {
					if (logTextArea != null) {
						Document doc = logTextArea.getDocument();
						if (doc.getLength() > MAX_LOG_DATA) {
							// The cut runs from 0 to the end of the line that contains the offset
							// equal to the new text's length, so whole lines are removed.
							int start = newLogData.length();
							Element root = doc.getDefaultRootElement();
							int index = root.getElementIndex(start);
							if (index >= 0)
								start = root.getElement(index).getEndOffset();
							logTextArea.replaceRange("", 0, start);
						}
						logTextArea.append(newLogData);
					}
				}
				// Updated even when the text area is gone, so the offsets keep moving.
				logDataDisplayed = displayMax;
			}
		}

		/**
		 * A later chunk of a TextAreaUpdates batch, applied in order after the first.
		 */
		private class TextAreaUpdate
		{
			private String newLogData;
			private int endChunk;

			public TextAreaUpdate(String newLogData, int endChunk)
			{
				this.newLogData = newLogData;
				this.endChunk = endChunk;
			}

			public void doUpdate() { updateTextArea(newLogData, endChunk); }
		}

		private class ScheduledUpdateTextArea extends Action
		{
			public ScheduledUpdateTextArea() { super(false); }

			protected void action()
			{
				TextAreaUpdates updateTask = null;
				synchronized (logDataLock) {
					// Clearing the pending mark lets updateLog fetch directly again.
					nextLogTextAreaUpdate = 0;
					if (!runtime.isShutdown() && logTextArea != null) {
						// Fetch at most 30000 characters; schedule another update if more data is available.
						int displayMax = Math.min(logDataAvailable - logDataNotified, MAX_LOG_CHUNK);
						// Fetches up to MAX_LOG_CHUNK from the last notified offset. Example:
						// 30000 notified and 70000 available fetch 30000 now and schedule the rest
						// after LOG_UPDATE_INTERVAL / 2 = 15 ms.
						int nextDisplayMax = logDataNotified + displayMax;
						if (nextDisplayMax > logDataScheduled)
							logDataScheduled = nextDisplayMax;
						long updateTime = System.currentTimeMillis();
						String newLogData = control.getRuntime().getLogData(logDataNotified, displayMax);
						logDataNotified = displayMax + logDataNotified;
						lastLogTextAreaUpdate = updateTime;
						updateTask = new TextAreaUpdates(newLogData, logDataNotified);
						if (logDataNotified < logDataAvailable) {
							nextLogTextAreaUpdate = updateTime + LOG_UPDATE_INTERVAL / 2;
							logDataScheduled = logDataAvailable;
							runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
						}
					}
				}
				if (updateTask != null)
					invokeUI(updateTask);
			}
		}
		private class PropertyValueMultiple implements PropertyValue {
			/**
			 * A multi-line property has at most this many rows.
			 */
			private final int MAX_BOXES = 8;
			private final int MIN_TEXT = 220, MAX_TEXT = 300; // width

			private String propName;
			private Container tabPane;
			/**
			 * Number of panel components that existed when this property was created; row i sits
			 * at componentCount + 2i (a strut) and componentCount + 2i + 1 (the row).
			 */
			private int componentCount;
			private ArrayList<Box> boxes;
			private String initialValue;

			public PropertyValueMultiple(String propName, String value, Container tabPane) {
				checkUI(true, "PropertyValueMultiple");
				boxes = new ArrayList<>();
				this.propName = propName;
				this.tabPane = tabPane;
				componentCount = tabPane.getComponentCount();
				setValue(value);
			}
			public void setHighlight(int i) {
				checkUI(true, "setHighlight");
				((JTextField) ((Box) boxes.get(i).getComponent(3)).getComponent(0)).setForeground(Color.RED);
			}
			public void clearHighlight() {
				checkUI(true, "clearHighlight");
				for (int i = 0; i < boxes.size(); i++)
					((JTextField) ((Box) boxes.get(i).getComponent(3)).getComponent(0)).setForeground(Color.BLACK);
			}
			public String getValue() {
				checkUI(true, "getValue");
				// Rows are joined with "\n". Each row's component 3 is a box holding the text
				// field at 0, the minus button at 2 and the plus button at 4.
				Box box = (Box) boxes.get(0).getComponent(3);
				StringBuilder buf = new StringBuilder(((JTextField) box.getComponent(0)).getText());
				for (int i = 1; i < boxes.size(); i++) {
					buf.append('\n');
					buf.append(((JTextField) ((Box) boxes.get(i).getComponent(3)).getComponent(0)).getText());
				} // for
				return buf.toString();
			}
			public void setValue(String value) {
				checkUI(true, "setValue");
				// The first row's label is kept and reused for the new first row, so its sizing
				// survives the rebuild.
				JLabel label = (boxes.size() > 0 ? (JLabel) boxes.get(0).getComponent(1) : null);
				while (boxes.size() > 0)
					removeBox(0);
				int start, end;
				// Splits on "\n" and skips empty lines except the first. "a\n\nb" gives rows "a"
				// and "b", and "" gives one empty row, so there is always at least one row.
				for (start = 0; start == 0 || start < value.length(); start = end + 1) {
					if (boxes.size() == MAX_BOXES) {
						log.warning("can't have more than " + MAX_BOXES + " values for property '" + propName + "'");
						break;
					}
					end = value.indexOf('\n', start);
					if (end == -1)
						end = value.length();
					if (start == end && start != 0)
						continue;
					addBox(value.substring(start, end), boxes.size(), (boxes.size() == 0 ? label : null));
				} // for
				checkButtons();
				// Repacks only once the dialog is showing; during the first build it is still
				// hidden.
				if (propsDialog.isVisible())
					packPropertiesDialogUI();
			}
			private void removeBox(int i) {
				checkUI(true, "removeBox");
				boxes.remove(i);
				// The same index is removed twice, since the row shifts down into the strut's
				// place once the strut is gone.
				tabPane.remove(componentCount + i * 2); // strut
				tabPane.remove(componentCount + i * 2);
			}
			public String getInitialValue() {
				checkUI(true, "getInitialValue");
				return initialValue;
			}
			public void setInitialValue(String initialValue) {
				checkUI(true, "setInitialValue");
				this.initialValue = initialValue;
			}
			public int getMaxIndex() {
				checkUI(true, "getMaxIndex");
				return boxes.size() - 1;
			}

			/**
			 * The first row's label must keep the property name, so when row 0 is removed the new
			 * first label gets the name.
			 */
			private void removeValue(final Box box) {
				checkUI(true, "removeValue"); // <- box
				int index = boxes.indexOf(box);
				removeBox(index);
				if (index == 0)
					((JLabel) boxes.get(0).getComponent(1)).setText(propName);
				checkButtons();
				packPropertiesDialogUI();
			}
			/**
			 * A new empty row goes directly below the clicked one and takes focus.
			 */
			private void addValue(final Box box) {
				checkUI(true, "addValue"); // <- box
				int index = boxes.indexOf(box);
				addBox("", index + 1, null);
				checkButtons();
				((JTextField) ((Box) boxes.get(index + 1).getComponent(3)).getComponent(0)).requestFocusInWindow();
				packPropertiesDialogUI();
			}
			private void addBox(final String text, final int index, final JLabel label) {
				checkUI(true, "addBox"); // <- text, index, label
				final Box box = new Box(BoxLayout.X_AXIS);
				// add label, creating one unless it was passed in
				final JLabel jlabel = (label == null ? new JLabel(index == 0 ? propName : " ") : label);
				if (label == null) {
					jlabel.setHorizontalAlignment(SwingConstants.TRAILING);
					jlabel.setFont(font);
					// Rows after the first get a blank label the same size as the first one, so
					// the fields line up.
					if (index > 0) {
						// set to same size as first label
						Dimension labelSize = ((JLabel) boxes.get(0).getComponent(1)).getPreferredSize();
						jlabel.setPreferredSize(labelSize);
						jlabel.setMinimumSize(labelSize);
						jlabel.setMaximumSize(labelSize);
					} // if
				} // if
				box.add(Box.createHorizontalStrut(10));
				box.add(jlabel);
				// adjust text field width to reasonable size
				final JTextField textField = new JTextField();
				textField.setFont(font);
				textField.setText(text);
				int width = textField.getPreferredSize().width;
				int newWidth = (width < MIN_TEXT ? MIN_TEXT : width > MAX_TEXT ? MAX_TEXT : width);
				if (newWidth != width)
					textField.setPreferredSize(new Dimension(newWidth, textField.getPreferredSize().height));
				textField.setMaximumSize(new Dimension(5000, textField.getPreferredSize().height)); // don't stretch vertically
				if (newWidth < width) // not all of text is shown
					textField.setCaretPosition(0); // make sure we start at the beginning of the text
				final Document doc = textField.getDocument();
				// Typing always rechecks the buttons; deleting does so only when the field becomes
				// empty, because only that can change them.
				doc.addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) { }
					public void	insertUpdate(DocumentEvent e) {
						checkButtons();
					} // insertUpdate
					public void	removeUpdate(DocumentEvent e) {
						if (doc.getLength() == 0)
							checkButtons(); // user deleted all text
					} // removeUpdate
				}); // addDocumentListener
				Box hbox = new Box(BoxLayout.X_AXIS);
				hbox.add(textField);
				final JButton bminus = new JButton("-");
				bminus.setFont(font);
				bminus.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							removeValue(box);
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					} // actionPerformed
				});
				hbox.add(Box.createHorizontalStrut(10));
				hbox.add(bminus);
				JButton bplus = new JButton("+");
				bplus.setFont(font);
				bplus.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							addValue(box);
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					} // actionPerformed
				}); // bplus action listener
				hbox.add(Box.createHorizontalStrut(10));
				hbox.add(bplus);
				box.add(Box.createHorizontalStrut(10));
				box.add(hbox);
				box.add(Box.createHorizontalStrut(10));
				boxes.add(index, box);
				// Strut and row go in at this row's slots, moving later rows and the message and
				// buttons down.
				tabPane.add(Box.createVerticalStrut(10), componentCount + index * 2); // strut above the row
				tabPane.add(box, componentCount + 1 + index * 2);
			} // addBox
			/**
			 * Minus is enabled only when there is more than one row. Plus is disabled at MAX_BOXES
			 * rows, when its own row is empty, or when the next row is empty; rows "a" and "" both
			 * have plus disabled.
			 */
			private void checkButtons() {
				checkUI(true, "checkButtons");
				String s = ((JTextField) ((Box) boxes.get(0).getComponent(3)).getComponent(0)).getText(), t;
				for (int i = 0; i < boxes.size(); i++) {
					boolean b = (boxes.size() == 1);
					Box v = (Box) boxes.get(i).getComponent(3);
					JButton minus = (JButton) v.getComponent(2);
					// Buttons change only when their state differs.
					if (b == minus.isEnabled())
						minus.setEnabled(!b);
					t = s;
					s = (i + 1 < boxes.size() ? ((JTextField) ((Box) boxes.get(i + 1).getComponent(3)).getComponent(0)).getText() : null);
					b = (boxes.size() == MAX_BOXES || "".equals(t) || "".equals(s));
					JButton plus = (JButton) v.getComponent(4);
					if (b == plus.isEnabled())
						plus.setEnabled(!b);
				} // for boxes
			} // checkButtons
		} // PropertyValueMultiple

		private class RefreshPackagesPanel extends Action {
			private JLabel panelMessage;
			private JList<Object> apPackageList, ipPackageList;
			private ArrayList<String> ipStatusList;
			public RefreshPackagesPanel(JLabel panelMessage, JList<Object> apPackageList, JList<Object> ipPackageList, ArrayList<String> ipStatusList) {
				this.panelMessage = panelMessage;
				this.apPackageList = apPackageList;
				this.ipPackageList = ipPackageList;
				this.ipStatusList = ipStatusList;
			} // constructor
			/**
			 * Reloads both package lists on the async thread, then clears the status text set when
			 * the tab was selected.
			 */
			protected void action() {
				refreshAvailPackageList(apPackageList, panelMessage);
				refreshPackageList(ipPackageList, ipStatusList, panelMessage);
				TrayControl.this.invokeUI(new ActionUI() {
					protected void action() {
						panelMessage.setText(" ");
					} // action
				}); // invoke
			} // action
			public void setStatus(String status) {
				checkUI(true, "setStatus");
				panelMessage.setText(status);
			} // setStatus
		} // RefreshPackagesPanel
	} // TrayView

	private class PropertiesListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public PropertiesListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: properties action");
			// Opens the properties of this listener's control on the async thread; the same class
			// serves the view's item and its "(watch)" item.
			runAsync(new Action() {
				protected void action() {
					control.showProperties();
				}
			}); // action
		}
	} // PropertiesListener

	private class ShowLogListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public ShowLogListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: show log action");
			runAsync(new Action() {
				protected void action() {
					control.showLog();
				}
			}); // action
		}
	} // ShowLogListener

	private class StopListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public StopListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: stop action");
			runAsync(new Action() {
				protected void action() {
					try {
						control.stopServer();
					} catch (RuntimeErrorException e) {
						view.reportServerError(e);
					}
				}
			}); // action
		}
	} // StopListener

	private class RefreshListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public RefreshListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: refresh action");
			// Refresh asks the observer to report runtimes again; it does nothing when there is no
			// observer.
			if (trayObserver != null) {
				runAsync(new Action() {
					protected void action() {
						trayObserver.refresh();
					}
				}); // action
			}
		}
	} // RefreshListener

	private class AboutListener implements ActionListener {

		private ServerControl control;
		private TrayView view;

		public AboutListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: about action");
			runAsync(new Action() {
				protected void action() {
					try {
						control.showAboutInfo();
					} catch (RuntimeErrorException e) {
						view.reportServerError(e);
					}
				}
			}); // action
		}
	} // AboutListener

	/**
	 * A property row editor: single-field rows and multi-row rows both report values, baselines
	 * and error highlights through it.
	 */
	private interface PropertyValue {
		/**
		 * Sets error highlighting for this value
		 * @param index index used in highlighting
		 */
		void setHighlight(int index);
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
	} // interface PropertyValue


/** refreshes the installed package buttons when the selection changes **/
	private static class InstPackageSelectionListener implements ListSelectionListener
	{
		private JList<Object> packageList;
		private ArrayList<String> statusList;
		private JButton removeButton;
		private JButton undoButton;

		public InstPackageSelectionListener(JList<Object> packageList, ArrayList<String> statusList, JButton removeButton,
				JButton undoButton)
		{
			this.packageList = packageList;
			this.statusList = statusList;
			this.removeButton = removeButton;
			this.undoButton = undoButton;
		} // constructor
		public void valueChanged(ListSelectionEvent e) {
			// Adjusting events are skipped, so the buttons update once per finished selection
			// change.
			if (!e.getValueIsAdjusting()) {
				refreshPackageRemoveButton(packageList, statusList, removeButton);
				refreshPackageUndoButton(packageList, statusList, undoButton);
			} // if
		} // valueChanged
	} // InstPackageSelectionListener

/** refreshes the install button when the selection changes **/
	private static class AvailPackageSelectionListener implements ListSelectionListener
	{
		private JList<Object> packageList;
		private JButton installButton;
		private JTextField apTextField;
		private boolean[] installing;

		public AvailPackageSelectionListener(JList<Object> packageList, JButton installButton, JTextField apTextField,
				boolean[] installing)
		{
			this.packageList = packageList;
			this.installButton = installButton;
			this.apTextField = apTextField;
			this.installing = installing;
		} // constructor
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting())
				refreshPackageInstallButton(packageList, installButton, apTextField, installing);
		} // valueChanged
	} // AvailPackageSelectionListener

		// inner classes
	private class AboutDialog {
		// fields
		private TrayView trayView;
		/**
		 * Built once by populateUI and reused while populated; dispose clears it together with
		 * every layout reference.
		 */
		private JDialog dialog;
		/**
		 * relaunch is the last result of isRelaunchNeeded; dialogRelaunch is what the dialog
		 * currently shows, and the two are compared to decide whether to rebuild.
		 */
		private boolean relaunch;
		private boolean dialogRelaunch;
		private boolean populated;
		private Container contentPane;
		private Box labelBox3;
		/**
		 * Content index just past the info rows, where the relaunch strut and label are inserted
		 * and from which they are removed.
		 */
		private int labelPos;
		private Box buttonBox;
		private JLabel panelMessage;

		// constructor
		public AboutDialog(TrayView trayView) {
			this.trayView = trayView;
		}

		// methods
		public synchronized void dispose() {
			// Disposes on the UI thread and resets the state, so the next show builds a fresh
			// dialog; nothing happens after shutdown.
			checkUI(false, "dispose");
			if (!runtime.isShutdown()) {
				invokeUI(new ActionUI() {
					protected void action() {
						if (dialog != null) {
							ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(dialog);
							dialog.dispose();
							disposePeer(peer);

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
			// The relaunch state is refreshed before showing, so an open dialog gains or loses the
			// Relaunch section.
			checkApplyRelaunch();
			showDialog(serverName, aboutInfoList, hostAndPort);
		}

		public synchronized void setMessage(final String message) {
			checkUI(false, "setMessage");
			// Does nothing if the dialog was never built.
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
			// The first show builds the content; later shows only bring it forward with the old
			// info.
			if (!populated) {
				invokeUI(new ActionUI() {
					protected void action() {
						populateUI(serverName, aboutInfoList, hostAndPort);
						if (relaunch) {
							populateRelaunchUI();
						}
						else
							pack();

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
			// Rebuilds only an existing dialog whose shown state differs.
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
			// The line reads host and port when hostAndPort contains a colon, and local host
			// otherwise; an empty value adds no line.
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

			labelPos = contentPane.getComponentCount();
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
			// Show updates appears only for runtimes at version "0.6" or later.
			final JButton buttonUpdate;
			// Compared part by part as numbers: "0.7" and "0.10" pass, "0.5" does not.
			if (trayView.getControl().compareVersion("0.6", trayView.getControl().getRuntimeVersion()) <= 0) {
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

								// A warning from the runtime is shown in the About message line
								// instead of the updates list.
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

			// Windows style: Close, then Show updates; otherwise Show updates, then Close, with
			// glue at both ends.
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
					// Close is taken from a fixed position in the button box that depends on the
					// button order.
					int pos = isWindowsLookAndFeel() ? 1 : buttonBox.getComponentCount()-2;
					JButton buttonClose = (JButton)buttonBox.getComponent(pos);
					dialog.getRootPane().setDefaultButton(buttonClose);
					buttonClose.requestFocus();
				}
			};
			dialog.addWindowListener(windowListener);
		}

		/**
		 * Adds or removes the relaunch label and Relaunch button at fixed positions: Windows style
		 * inserts Relaunch at 1 with a strut at 2, and the other style adds a strut at 4 and
		 * Relaunch at 5.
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
				// Removed in reverse order of insertion, so labelPos still refers to the strut.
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
			// Records what is shown so applyRelaunch can tell whether a rebuild is needed.
			dialogRelaunch = relaunch;
			pack();
		}

		/**
		 * The relaunch label counts as 100 pixels wide and two lines high while packing, so its
		 * HTML text wraps rather than widening the dialog.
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
	
	private class UpdatesDialog {
		private TrayView trayView;
		
		private JDialog dialog;
		private boolean populated;
		private JList<Object> updateList;
		private AboutDialog aboutDialog;
		
		public UpdatesDialog(TrayView trayView) {
			this.trayView = trayView;
		}

		/**
		 * Disposes on the UI thread and forgets the list and the About dialog that opened it;
		 * nothing happens after shutdown.
		 */
		public synchronized void dispose() {
			checkUI(false, "dispose");
			
			if (runtime.isShutdown()) {
				return;
			}
			
			if (dialog != null) {
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
					    ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(dialog);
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
		
		public synchronized void show(final String serverName, final ArrayList<String> updateNames, final AboutDialog aboutDialog) {
			checkUI(false, "show");
			
			if (runtime.isShutdown()) {
				return;
			}
			
			// An empty list closes any open dialog instead of showing one.
			if (updateNames.size() == 0) {
				dispose();
				return;
			}

			// Showing again rebuilds the dialog from scratch.
			if (populated) {
				dispose();
			}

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
			box.add(Box.createHorizontalStrut(100));
			
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(box);
			
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(Box.createHorizontalGlue());
			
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
			
			// Install confirms on the UI thread, then installs on the async thread. The busy flag
			// stays set until installUpdate clears it.
			installButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						installing[0] = true;
						installButton.setEnabled(false);
						
						final String packageName = (String)updateList.getSelectedValue();
						
						// The selected name is used as is; Install is enabled only while a row is
						// selected.
						if (showConfirmDialog(dialog, "Package '" + packageName + "' will be installed. Continue with installation?", "Confirm Package Installation", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
							installing[0] = false;
							refreshUpdateInstallButton(installButton, installing);
							return;
						}
						
						updateMessage.setText("Installing package '" + packageName + "'....");
						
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
					// Install is the default button and gets focus when the dialog opens.
					dialog.getRootPane().setDefaultButton(installButton);
					installButton.requestFocus();
				}
			};
			
			dialog.addWindowListener(windowListener);
			
			ListSelectionListener selectionListener = new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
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
			// Install is enabled only when a row is selected and no install is running. After the
			// dialog is closed while an install runs, there is no list left.
			installButton.setEnabled(updateList != null && updateList.getSelectedIndex() >= 0 && !installing[0]);
		}
		
		private void refreshUpdateList(ArrayList<String> packages) {
			checkUI(true, "refreshUpdateList");
			// The dialog may have been closed while an install ran.
			if (updateList == null) return;
			
			DefaultListModel<Object> model = (DefaultListModel<Object>) updateList.getModel();
			model.clear();
			
			for (int i = 0; i < packages.size(); i++) {
				model.addElement(packages.get(i));
			}
			
			if (packages.size() > 0) {
				updateList.setSelectedIndex(0);
			}
		}
		
		/**
		 * Off the UI thread: license check, install, and a removal prompt for a conflicting
		 * package, then asks to relaunch. If the user does not relaunch, the list reloads or the
		 * dialog closes.
		 */
		private void installUpdate(final String packageName, final String serverName, final JLabel updateMessage, final JButton installButton, final boolean[] installing) {
			checkUI(false, "installUpdate");
			
			String errorMsg = trayView.getControl().checkPackageLicense(packageName);
			if (errorMsg != null) {
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						updateMessage.setText(errorMsg);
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
			
			// The removal question blocks on the UI thread; only "OK", index 0, goes on.
			if (errorCodePackage != null) {
				final String errorCodePackageFinal = errorCodePackage;

				final int[] result = new int[1];
				result[0] = JOptionPane.DEFAULT_OPTION;

				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						result[0] = showOptionDialog(dialog, "Installing package '" + packageName + "' will remove package '" + errorCodePackageFinal + "'. Do you want to do this?", "Confirm removal of existing package", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, OK_CANCEL, OK_CANCEL[0]);
					}
				});
				
				if (result[0] == JOptionPane.OK_OPTION) {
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
			
			// On any error the message is shown, the busy flag clears and Install is re-enabled
			// for the selection.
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
			
			// On OK the runtime relaunches; otherwise the About dialog that opened this one
			// rechecks its Relaunch section.
			if (result[0] == JOptionPane.OK_OPTION) {
				try {
					trayView.getControl().getRuntime().relaunchRuntime();
				} catch (RuntimeErrorException e) {
					trayView.reportServerError(e);
					return;
				}
			} else {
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
				
				// With updates left, or an error reading them, the list reloads and the message
				// shows.
				if (message != null || updateList.size() > 0) {
					// An error comes first, then a message from the runtime, then a blank.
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
					// With no updates left, the dialog closes; the runtime's message goes to the
					// About dialog when both exist, and otherwise a plain success dialog appears.
					if (aboutDialog != null && aboutMessage != null) {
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
	
	/**
	 * Implements the "update available" dialog
	 */
	private class OfferDialog {
		
		private TrayView trayView;
		private JDialog dialog;
		private boolean populated;
		/**
		 * Runs once when the offer is seen; runOfferViewedAction clears it after the first run.
		 */
		private Action offerViewedAction;
		/**
		 * Runs when this dialog is finished, so the next queued offer appears.
		 */
		private Action nextOfferAction;		
		
		public OfferDialog(TrayView trayView) {
			this.trayView = trayView;
		}

		/**
		 * Disposes the dialog and forgets both actions, so disposeNextOffer must read the next
		 * action before calling it.
		 */
		public synchronized void dispose() {
			checkUI(false, "dispose");
			if (runtime.isShutdown()) return;
			if (dialog != null) {
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						ComponentPeer dialogPeer = AWTAccessor.getComponentAccessor().getPeer(dialog);
						dialog.dispose();
						disposePeer(dialogPeer); // ensure native peer is disposed of
					}
				});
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
			// A new offer replaces the one shown.
			if (populated) dispose();
			this.offerViewedAction = offerViewedAction;
			this.nextOfferAction = nextOfferAction;
			
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					populateUI(serverName, packageProps, updatePackageProps);
				}
			});
			
			populated = true;
			
			if (isMacOSX()) activateMacOSX();
			
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					dialog.setVisible(true);
					dialog.toFront();
				}
			});
		}
		
		private synchronized void disposeNextOffer() {
			// Read before dispose clears it, then run on this same thread once the dialog is gone.
			Action nextOfferAction = this.nextOfferAction; // save next offer action
			dispose(); // this will destroy current offer action
			if (nextOfferAction != null) nextOfferAction.run(); // run the saved next offer action
		}
		
		/**
		 * One-shot: a second call does nothing.
		 */
		private synchronized void runOfferViewedAction() {
			if (offerViewedAction != null) {
				offerViewedAction.run();
				offerViewedAction = null; // action only runnable once
			}
		}
		
		/**
		 * UI thread: builds the offer text from the package properties, a release notes link, a
		 * red message line and Install now and Remind me later.
		 */
		private void populateUI(final String serverName, final Properties packageProps,
				final Properties updatePackageProps) {
			
			checkUI(true, "populateUI");
			
			// calculate appropriate release notes URL from the package name
			final String releaseNotesURL = "http://" + ("MinimStreamer".equals(packageProps.getProperty(".name")) ? "updates-b" : "updates-a") + ".example/relnotes.html";
			
			dialog = new JDialog((Frame)null, serverName + " Update Available");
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
			
			// With no ".updatePackage" the label names the update package and its version;
			// otherwise it reads as the base package and version plus "update" and the new
			// version.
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
			String fontrule = "body { font-family: "+ font.getFamily() +"; font-size: "+ font.getSize() +"pt; }";
			StyleSheet styles = ((HTMLDocument)linkPane.getDocument()).getStyleSheet();
			styles.addRule(fontrule);
			styles.addRule("a { text-decoration: none; color: blue }");
			linkPane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
							Desktop.isDesktopSupported()) {
						try { Desktop.getDesktop().browse(e.getURL().toURI()); } catch (Exception ex) {}
					}
				}
			});
			// The link pane is sized from the header label: 20 pixels wider and twice its height
			// plus 10.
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
			final JLabel offerMessage = new JLabel(" ");
			offerMessage.setFont(font);
			offerMessage.setForeground(Color.RED);
			hbox.add(offerMessage);
			hbox.add(Box.createHorizontalGlue());
			hbox.add(Box.createHorizontalStrut(30));
			contentPane.add(hbox);
			
			final JButton remindButton = new JButton("Remind me later");
			remindButton.setFont(font);
			// Remind marks the offer seen and moves to the next offer on the async thread without
			// installing.
			remindButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					log.debug("closing offer dialog");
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
			
			// Install disables both buttons, marks the offer seen, confirms, then installs; a
			// declined confirmation re-enables the buttons.
			installButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					runAsync(new Action() {
						@Override
						protected void action() {
							try {
								// The buttons and the message are changed on the UI thread.
								invokeUI(new ActionUI() {
									@Override
									protected void action() {
										installButton.setEnabled(false);
										remindButton.setEnabled(false);
										offerMessage.setText(" ");
									}
								});
								runOfferViewedAction(); // send acknowledgement now when install button clicked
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
										} else { // install not confirmed
											installButton.setEnabled(true);
											remindButton.setEnabled(true);
										}
									}
								});
								// The answer is read after the blocking UI step returns.
								if (result[0] != JOptionPane.OK_OPTION) { // install not confirmed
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

			// Closing the window counts as Remind me later.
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
					e.getWindow().removeWindowListener(this); // removes reference to window
				}
			};
			dialog.addWindowListener(windowListener);
			
			dialog.pack();
			dialog.setLocationRelativeTo(null);
		}
		
		/**
		 * Off the UI thread: license check, install, and a removal prompt for a conflicting
		 * package. On any error the buttons are re-enabled with a message; on success the dialog
		 * closes, the next offer starts, and a relaunch may follow.
		 */
		private void installOffer(final String packageName,
		                          final String serverName,
								  final JLabel offerMessage,
								  final JButton installButton,
								  final JButton remindButton) {

			checkUI(false, "installOffer");
			
			// show warning and cancel if package license check fails
			String msgText = trayView.getControl().checkPackageLicense(packageName);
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
				if (ex.getCode() == 844) // existing package must be removed first
					removalPackage = ex.getFormatValue(0);
				if (removalPackage == null) {
					msgText = ex.getMessage();
					log.reportError(msgText);
				}
			}
			catch (RuntimeErrorException re) {
				trayView.reportServerError(re);
				return;
			}

			// Only "OK", index 0, removes the other package and installs again; any other answer
			// cancels with a message.
			if (removalPackage != null) { // ask for confirmation before removing package
				
				final String removalPackageFinal = removalPackage; // for inner class access
				final int[] result = new int[]{ -1 }; // store result in array because inner class
				
				invokeUI(new ActionUI() {
					@Override
					protected void action() {
						result[0] = showOptionDialog(dialog,
								"Installing package '"+ packageName +"' will remove package '" +
								removalPackageFinal + "'. Do you want to do this?",
								"Confirm removal of existing package",
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
								null, OK_CANCEL, OK_CANCEL[0]);
					}
				});
				
				if (result[0] == JOptionPane.OK_OPTION) { // removal option selected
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

				// The next offer starts before any relaunch, on this same thread.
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
} // TrayControl
