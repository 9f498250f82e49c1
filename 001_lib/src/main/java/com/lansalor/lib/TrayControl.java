/*
 * Manages system tray views for a local runtime and for remote servers found through an observer.
 * One entry point wraps a given ServerControl in a single default tray view. The other builds a
 * local MinimWatch control and subscribes a TrayCallback, which creates or disposes a remote
 * TrayView for each RuntimeProxy in the devices map. Work is split across three kinds of thread:
 * the Swing event thread through invokeUI, the runtime action thread through runAction, and the
 * async thread through runAsync. checkUI makes each method fail fast when it is called on the
 * wrong kind of thread. Update-offer actions are serialized so that only one runs at a time, and
 * dispose tears down subscriptions, devices and the default tray in that order.
 */
package com.lansalor.lib;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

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
import org.jminim.lib.ObserverCallback;
import org.openhome.net.core.SubnetList;

public class TrayControl {

    /**
     * Plain holder for one properties panel; the getters hand back the same array and label
     * references given to the constructor, so anything that changes an element through a getter
     * changes it for every holder of that reference.
     */
    private class PropertiesPanelInfo {
        private String[] propertyNames;
        private PropertyValue[] propertyValues;
        private JLabel propsMessage;
        private int[] propsErrorIndex;
        
        public PropertiesPanelInfo(String[] propertyNames,
                                   PropertyValue[] propertyValues,
                                   JLabel propsMessage, int[] propsErrorIndex) {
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

    private final static String ICON_STARTING = "IconStarting.png";
    private final static String ICON_RUNNING = "IconRunning.png";
    private final static String ICON_ERROR = "IconError.png";
    private final static String ICON_STOPPED = "IconStopped.png";
    private final static String ICON_GREY = "IconGrey.png";
    private final static String ICON_TRANSPARENT = "IconTransparent.png";
    private final static int MAX_LOG_DATA = 500000;
    private final static int MAX_LOG_CHUNK = 30000;
    private static int LOG_UPDATE_INTERVAL = 30;
    private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private final static String[] YES_NO_CANCEL = new String[] { "Yes", "No", "Cancel" };
    private final static String[] OK_CANCEL  = new String[] { "OK", "Cancel" };    
    private final static String SERVER_UPDATES_AVAILABLE = "LansaLor updates are available";
    private final static String WATCH_UPDATES_AVAILABLE = "MinimWatch updates are available";       
    private Log log;
    private Context context;
    private Component comp;
    private RuntimeActions runtime;
    private Observer trayObserver;
    private TrayView defaultTray;
    private TrayCallback trayCallback;
    /**
     * Maps each discovered remote proxy to its control; every shown read or write of this map
     * holds devicesLock, because TrayCallback and dispose both touch it.
     */
    private Map<RuntimeProxy, ServerControl> devices = new HashMap<RuntimeProxy, ServerControl>();
    private Object devicesLock = new Object();
    /**
     * Number of tray icons counted by incrementTrayCount and decrementTrayCount; checkDefaultTray
     * shows the default icon only when this is zero.
     */
    private int trayCount;
    private Font font;
    private ServerControl localControl;
    private String programName;
    //actions
    private ArrayList<Action> pendingUpdateOfferActions = new ArrayList<Action>();
    private Action activeUpdateOfferAction;
    private Object updateOfferActionLock = new Object();
    /**
     * Swing's hidden window that owns ownerless dialogs, found in the constructor; stays null if
     * that lookup fails, and dispose then skips the focus transfer.
     */
    private Window sharedOwnerFrame;
    /**
     * Read and written only on the event thread, through accessors that check the thread.
     */
    private boolean watchUpdatesAvailableMessage;
    
    public TrayControl(Log log, Context context, Component comp) {
        this.log = log;
        this.context = context;
        this.comp = comp;
        this.runtime = context.getService("org.jminim.lib.RuntimeService", RuntimeActions.class);
        // Used in the titles and text of the error dialogs below.
        programName = context.getSystemProperty(".programName");        
        
        // A JDialog built with no owner is parented by Swing to its shared owner frame, so its
        // window ancestor is that frame; the dialog itself is disposed at once and only the frame
        // reference is kept.
        try {
            JDialog dialog = new JDialog();
            sharedOwnerFrame = SwingUtilities.getWindowAncestor(dialog);
            dialog.dispose();
        }
        catch (Throwable tx) {                
            // let the shared owner frame remain null
        }        
    }
    
    /**
     * Builds a non-remote view around the given control; the exception handler and defaultTray are
     * set only when the icon really reaches the system tray, and on failure createAndShowTrayIcon
     * has already disposed the view.
     */
    public boolean createAndShowTrayView(ServerControl control) {
        TrayView defaultView = new TrayView(control, false);
        // init runs first so the look and feel and the shared font are set on the event thread
        // before any icon or dialog is created.
        defaultView.init();
        if (defaultView.createAndShowTrayIcon()) {
            log.setExceptionHandler(new ServerExceptionHandler());
            control.setView(defaultView);
            defaultTray = defaultView;
            return true;
        }
        return false;
    }

    /**
     * Creates the local control, makes it a runtime event listener and names MinimWatch as its
     * default program. Only if the icon is shown does it install WatchExceptionHandler, subscribe
     * to remote-device discovery and start an update-offer check.
     */
    public boolean createAndShowTrayView(Observer observer) {
        localControl = new ServerControl(log, context, comp);
        TrayView defaultView = new TrayView(localControl, false);
        defaultView.init();
        localControl.setView(defaultView);
        runtime.addEventListener(localControl);
        // set default program - MinimWatch
        localControl.setServerComponentName("minimwatch");
        localControl.setServerDisplayName("MinimWatch");
        // Stored before the icon is created, and cleared again below on failure, so that dispose
        // only unsubscribes from an observer that was really subscribed to.
        trayObserver = observer;
        if (defaultView.createAndShowTrayIcon()) {
            WatchExceptionHandler handler = new WatchExceptionHandler();
            log.setExceptionHandler(handler);
            defaultTray = defaultView;
            trayCallback = new TrayCallback();
            trayObserver.subscribe(trayCallback);
            // The update-offer check runs on the async thread so this call returns without
            // waiting. A RuntimeErrorException from the check is dropped, while any other
            // exception leaves the action.
            runAsync(new Action() {
                    protected void action() {
                        try {
                            localControl.checkUpdateOffers();
                        }
                        catch (RuntimeErrorException e) {
                          //do nothing
                        }
                    }
                });
            return true;
        }
        trayObserver = null;
        return false;
    }
    
    /**
     * Teardown order: queued update offers first, so that no new one starts; then the discovery
     * subscription, so that no new devices arrive; then the device controls and the default tray;
     * and last the UI focus and look-and-feel reset.
     */
    public void dispose() {        
        log.debug("TrayControl: dispose");
        
        // cancel any pending update offer actions
        
        synchronized(updateOfferActionLock) {
            // After clearing, an action that is still running and later calls
            // removeUpdateOfferAction no longer matches activeUpdateOfferAction, so its removal
            // from the empty list is a no-op and nothing further is started.
            pendingUpdateOfferActions.clear();
            activeUpdateOfferAction = null;
        }
                 
        if (trayObserver != null) {
            if (trayCallback != null) {
                trayObserver.unsubscribe(trayCallback);
                trayCallback = null;
            }
            trayObserver = null;
        }             
        // Each device control is disposed while the lock is held, so TrayCallback cannot add or
        // remove an entry in the middle of the sweep.
        synchronized(devicesLock) {
            for (ServerControl control : devices.values()) {
                control.dispose();
            }
            devices.clear();
        }
        if (defaultTray != null) {
            defaultTray.dispose();
            defaultTray = null;
        }
        
        // The UI reset only runs while the runtime is still up; invokeUI blocks the calling thread
        // until the event thread has finished it.
        if (!runtime.isShutdown()) {
            // first move the focus from the focused window to the shared owner frame
            
            invokeUI(new ActionUI() {
                    protected void action() {
                        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                        Window focusWindow = manager.getFocusedWindow();
                        // A lost-focus event for the focused window and a gained-focus event for
                        // the shared owner frame, each naming the other as the opposite window,
                        // move the focus manager's focused window onto the hidden frame without a
                        // real focus request.
                        if (focusWindow != null && sharedOwnerFrame != null) {
                            log.debug("TrayControl: sending WindowEvent.WINDOW_LOST_FOCUS");
                            manager.dispatchEvent(new WindowEvent(focusWindow, 
                                                                  WindowEvent.WINDOW_LOST_FOCUS, 
                                                                  sharedOwnerFrame));
                            log.debug("TrayControl: sending WindowEvent.WINDOW_GAINED_FOCUS");
                            manager.dispatchEvent(new WindowEvent(sharedOwnerFrame,
                                                                  WindowEvent.WINDOW_GAINED_FOCUS,
                                                                  focusWindow));
                        }

                        // then reset the look and feel to the cross-platform default

                        try {
                            // Puts back the cross-platform look and feel that initUI replaced with
                            // the system one; a failure is ignored so that dispose still
                            // completes.
                            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                        }                        
                        catch (Exception ex) {
                          //do nothing
                        }
                    }
                });
        }
    }
    
    /**
     * Event-thread-only accessor; checkUI throws IllegalStateException if it is called from any
     * other thread.
     */
    private boolean isWatchUpdatesAvailableMessage() {
        checkUI(true, "isWatchUpdatesAvailableMessage");
        return watchUpdatesAvailableMessage;
    }

    private void setWatchUpdatesAvailableMessage(boolean watchUpdatesAvailableMessage) {
        checkUI(true, "setWatchUpdatesAvailableMessage");
        this.watchUpdatesAvailableMessage = watchUpdatesAvailableMessage;
    }
        
    /**
     * Runs the action at once if no update offer is active, otherwise queues it. For example,
     * beginning A makes A active and running; beginning B then queues [B]; removing A makes B
     * active and starts it; removing B leaves nothing active.
     */
    private void beginUpdateOfferAction(Action updateOfferAction) {
        synchronized (updateOfferActionLock) {
            log.debug("beginUpdateOfferAction: updateOfferAction=" + updateOfferAction + 
                      " activeUpdateOfferAction=" + activeUpdateOfferAction);            
            if (activeUpdateOfferAction == null) {           
                activeUpdateOfferAction = updateOfferAction;
                runAsync(activeUpdateOfferAction);
            }
            else {
                pendingUpdateOfferActions.add(updateOfferAction);
            }
        }
    }   
 
    /**
     * Every begun action has to be removed when it finishes, or the queued ones never start.
     * Removing a queued action that is not active just drops it from the queue, and removing one
     * that is absent changes nothing.
     */
    private void removeUpdateOfferAction(Action updateOfferAction) {
        synchronized (updateOfferActionLock) {
            log.debug("removeUpdateOfferAction: updateOfferAction=" + updateOfferAction + 
                      " activeUpdateOfferAction=" + activeUpdateOfferAction);
            // Actions are compared by identity, so only the exact instance that was begun advances
            // the queue.
            if (updateOfferAction == activeUpdateOfferAction) {           
                if (pendingUpdateOfferActions.size() > 0) {
                    activeUpdateOfferAction = pendingUpdateOfferActions.remove(0);
                    log.debug("removeUpdateOfferAction: runAsync activeUpdateOfferAction=" + activeUpdateOfferAction);
                    runAsync(activeUpdateOfferAction);
                }
                else {
                    log.debug("removeUpdateOfferAction: setting activeUpdateOfferAction to null");
                    activeUpdateOfferAction = null;
                }
            }
            else {
                pendingUpdateOfferActions.remove(updateOfferAction);
            }
        }
    }
    
    /**
     * Synchronized on the TrayControl instance, so increments and decrements from different non-UI
     * threads are not lost.
     */
    private synchronized void incrementTrayCount() {
        checkUI(false, "incrementTrayCount");
        trayCount++;
    }
    
    private synchronized void decrementTrayCount() {
        checkUI(false, "decrementTrayCount");
        trayCount--;
    }
    
    /**
     * Holds the same monitor as the counters, so the zero check cannot interleave with a change to
     * the count; a null argument is passed to showTrayIcon.
     */
    private synchronized void checkDefaultTray() {
        checkUI(false, "checkDefaultTray");
        if (trayCount == 0) {
            log.debug("showing default tray icon");
            defaultTray.showTrayIcon(null);
        }
    }
    
    /**
     * Must be called off the event thread; because invokeUI waits, the caller stays blocked until
     * the user closes the error dialog.
     */
    private void showMessage(final String text) {
        checkUI(false, "showMessage");
        invokeUI(new ActionUI() {
                protected void action() {
                    JOptionPane.showMessageDialog(null, text, 
                                                  programName + " Error", 
                                                  JOptionPane.ERROR_MESSAGE);
                }
            });
    }
    
    /**
     * Never returns normally: it logs the exception and then throws it wrapped in an
     * ActionException, which invokeUI recognizes so that the exception is not reported a second
     * time.
     */
    private void reportFatalException(Throwable ex) {
        checkUI(false, "reportFatalException");
        log.reportException(ex);
        throw new ActionException(ex);
    }

    /**
     * A LogErrorException is not logged again here, while anything else is logged as unexpected.
     * In both cases the component error is reported and the relaunch-or-exit dialog is shown.
     */
    private void reportFatalExceptionUI(Throwable ex) {
        checkUI(true, "reportFatalExceptionUI");
        if (!(ex instanceof LogErrorException)) {
            log.reportErrorEx("Unexpected exception " + ex, ex);
        }
        context.reportComponentError(comp, ex);
        displayFatalExceptionUI(ex);
    }
    
    private void displayFatalExceptionUI(Throwable ex) {
        checkUI(true, "displayFatalExceptionUI");
        JPanel panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        String exTxt = null;
        // Only a LogErrorException supplies its message as the displayed text; every other
        // exception, and a LogErrorException with a null message, falls back to toString.
        if (ex instanceof LogErrorException) {
            exTxt = ex.getMessage();
        }
        if (exTxt != null) {
            panel.add(leftLabelBoxUI("An unexpected error has occurred:", 0, 10));
            panel.add(leftLabelBoxUI(exTxt, 5, 10));      
        }
        else {
            panel.add(leftLabelBoxUI("An unexpected exception has occurred:", 0, 10));
            panel.add(leftLabelBoxUI(ex.toString(), 5, 10));
        }
        panel.add(Box.createVerticalStrut(10));
        panel.add(leftLabelBoxUI("Diagnostic information has been written to a crash log file.",0,50));
        panel.add(Box.createVerticalStrut(10));
        panel.add(leftLabelBoxUI("Click OK to relaunch " + programName + " or Cancel to exit.",0,10));  
        panel.add(Box.createVerticalStrut(5));  
        int result = JOptionPane.showConfirmDialog(null, panel, programName + " Error", 
                                                   JOptionPane.OK_CANCEL_OPTION, 
                                                   JOptionPane.ERROR_MESSAGE);
        // OK schedules a relaunch on the action thread; Cancel, and closing the dialog
        // (CLOSED_OPTION), both schedule a stop. Both actions are built with runAsync false, so
        // runAction accepts them.
        if (result == JOptionPane.OK_OPTION) {
            runAction(new Action(false) {
                    protected void action() {
                        runtime.relaunchRuntime();
                    }
                });
        }    
        else {
            runAction(new Action(false) {
                    protected void action() {
                        runtime.stopRuntime();
                    }
                });
        }     
    }

    /**
     * Convenience form with a 10-pixel strut on each side.
     */
    private Box leftLabelBoxUI(String htmlText) {
        checkUI(true, "leftLabelBoxUI");
        return leftLabelBoxUI(htmlText, 10, 10);
    }
    
    private Box leftLabelBoxUI(String htmlText, int leftStrut, int rightStrut) {
        checkUI(true, "leftLabelBoxUI");

        // The text is wrapped in html tags so JLabel renders it as HTML; markup inside htmlText is
        // interpreted, not shown literally. The font is the shared one set by initUI.
        JLabel dialogLabel = new JLabel("<html>" + htmlText + "</html>");
        dialogLabel.setFont(font);
        Box labelBox = new Box(BoxLayout.X_AXIS);
        labelBox.add(Box.createHorizontalStrut(leftStrut));
        labelBox.add(dialogLabel);
        // Glue after the label soaks up extra width, which keeps the label at the left edge of the
        // box.
        labelBox.add(Box.createHorizontalGlue());
        labelBox.add(Box.createHorizontalStrut(rightStrut));
        return labelBox;
    }

    private void bringToFront(Window window) {
        checkUI(true, "bringToFront");
        window.toFront();
        if (isMacOSX()) {
            // toggle always-on-top to raise the window above other windows
            window.setAlwaysOnTop(true);
            window.setAlwaysOnTop(false);
        }
    }

    /**
     * isUI true means the caller must be on the event thread and isUI false means it must be off
     * it; either mismatch throws IllegalStateException. Because of this, invokeUI called on the
     * event thread fails here with a clear message, before SwingUtilities.invokeAndWait would
     * throw its own Error.
     */
    private void checkUI(boolean isUI, String method) {
        if (SwingUtilities.isEventDispatchThread()) {
            if (!isUI) {
                throw new IllegalStateException(method + " should be called from non-UI thread");
            }
        }
        else if (isUI) {
            throw new IllegalStateException(method + " should be called from UI thread");
        }
    }

    /**
     * Splits on commas with no trimming, keeping empty items except a trailing one. For example,
     * "a,,b" gives [a, "", b], ",a" gives ["", a], "a," gives [a] because the loop stops once i
     * reaches the length, and "" gives an empty array.
     */
    private static String[] parseNameList(String itemList) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i<itemList.length();) {
            int index = itemList.indexOf(',', i);
            if (index == -1) {
                index = itemList.length();
            }
            String item = itemList.substring(i, index);
            list.add(item);
            i = index + 1;
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * The packages list runs parallel to the JList indices; removal is allowed only for a selected
     * entry whose text contains neither "Original" nor "Removed".
     */
    private static void refreshPackageRemoveButton(JList packagesList, ArrayList<String> packages, JButton removeButton) {
        int index = packagesList.getSelectedIndex();
        if (index >= 0) {
            String item = packages.get(index);
            removeButton.setEnabled(!(item.contains("Original") || item.contains("Removed")));
        }
        else {
            removeButton.setEnabled(false);
        }
    }

    /**
     * Undo is allowed only for a selected entry whose text contains "Installed" or "Removed", and
     * is disabled when nothing is selected.
     */
    private static void refreshPackageUndoButton(JList packagesList, ArrayList<String> packages, JButton undoButton) {
        int index = packagesList.getSelectedIndex();
        if (index >= 0) {
            String item = packages.get(index);
            undoButton.setEnabled(item.contains("Installed") || item.contains("Removed"));
        }
        else {
            undoButton.setEnabled(false);
        }
    }

    /**
     * Install is enabled either by a list selection or by any non-empty text in the field.
     */
    private static void refreshPackageInstallButton(JList packagesList, JButton installButton, JTextField textField) {
        boolean enable = false;
        int index = packagesList.getSelectedIndex();
        if (index >= 0) {
            enable = true;
        }
        else if (!"".equals(textField.getText())) {
            enable = true;
        }
        installButton.setEnabled(enable);
    }

    /**
     * Missing system properties come back as an empty string, never null.
     */
    private static String getJavaProperty(String property) {
        String value = System.getProperty(property);
        return (value != null ? value : "");
    }

    /**
     * Runs the action on the event thread and waits for it. Every failure comes out as an
     * ActionException; a cause that is already an ActionException is not logged again, while any
     * other cause or throwable is reported first.
     */
    private void invokeUI(ActionUI action) {
        checkUI(false, "invokeUI");
        
        try {
            SwingUtilities.invokeAndWait(action);
        } 
        catch (InterruptedException iex) {
            throw new ActionException(iex);
        } 
        catch (InvocationTargetException iex) {
            Throwable cause = iex.getCause();
            if (cause instanceof ActionException) {
                // rethrow without reporting the cause again
                throw new ActionException(iex);
            }
            // report the exception
            log.reportException(cause);
            throw new ActionException(iex);
        }
        catch (Throwable tx) {
            // report the exception
            log.reportException(tx);
            throw new ActionException(tx);
        }
    }

    /**
     * Only actions built with runAsync false may go to the action thread; the check throws before
     * anything is scheduled.
     */
    private void runAction(Action action) {
        if (action.isRunAsync()) {
            throw new IllegalStateException("Can't run async action on the action thread");
        }
        runtime.runAction(action);
    }

    /**
     * Same rule as runAction, for the timed form that passes time on to the runtime.
     */
    private void runAction(Action action, long time) {
        if (action.isRunAsync()) {
            throw new IllegalStateException("Can't run async action on the timer action thread");
        }
        runtime.runAction(action, time);
    }

    /**
     * Unlike runAction, this does not reject the wrong kind of action: a non-async action is
     * logged at debug level and still run.
     */
    private void runAsync(Action action) {
        if (!action.isRunAsync()) {
            log.debug("running non-async action on the async thread");
        }
        runtime.runAsync(action);
    }

    /**
     * Relies on os.name being set; isWindows below also handles it being null.
     */
    private static boolean isMacOSX() {
        return System.getProperty("os.name").startsWith("Mac OS X");
    }
    
    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return  (osName != null && osName.startsWith("Windows"));
    }
    
    /**
     * Base for work handed to the runtime or the event thread. The no-argument constructor marks
     * it async, and run checks that an ActionUI executes on the event thread and any other Action
     * executes off it.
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

    /**
     * Always built with runAsync false, so handing one to runAsync logs a debug message; it is
     * meant for invokeUI.
     */
    private abstract class ActionUI extends Action {
        public ActionUI() {
            super(false);
        }        
    }
        
    /**
     * Used with a caller-supplied control: it only reports the component error and shows no
     * dialog.
     */
    private class ServerExceptionHandler implements LogExceptionHandler {
        public void displayException(final Throwable ex) {
            checkUI(false, "displayException");   
            context.reportComponentError(comp, ex);   
        }
    }
    
    /**
     * Used for the MinimWatch tray: after reporting the error it blocks the calling non-UI thread
     * on the relaunch-or-exit dialog.
     */
    private class WatchExceptionHandler implements LogExceptionHandler {
        public void displayException(final Throwable ex) {
            checkUI(false, "displayException");
            context.reportComponentError(comp, ex);
            invokeUI(new ActionUI() {
                    protected void action() {
                        displayFatalExceptionUI(ex);
                    }
                });
        }
    }
    
    /**
     * Receives discovery events from the observer and keeps the devices map in step with them.
     */
    private class TrayCallback implements ObserverCallback {
        public void monitorAdded(RuntimeProxy proxy) {
            log.debug("TrayControl: discovered remote device");
            try {
                String hostAndPort = proxy.getHostAndPort();
                // The address is the text before the first colon of host-and-port.
                String address = hostAndPort.substring(0, hostAndPort.indexOf(':'));
                SubnetList subnets = new SubnetList();
                try {
                    // A match with any local subnet address means the server runs on this machine;
                    // its "serverView" property then decides whether it gets a remote view here,
                    // and the finally block frees the subnet list on every path out.
                    for (int i=0; i<subnets.size(); i++) {
                        if (address.equals(subnets.getSubnet(i).getAddress().getHostAddress())) {                               
                            String view = proxy.getProperty("watch", "serverView");
                            if ("trayIcon".equals(view) || "".equals(view)) {
                                // a server on this machine that shows its own tray icon
                                // gets no separate remote view
                                return;
                            }
                            break;
                        }
                    }
                }
                finally {
                    subnets.destroy();
                }
            }
            catch (RuntimeErrorException e) {
                // do nothing
            }
            ServerControl control = new ServerControl(log, context, comp);
            // The view is marked remote, and createTrayIcon only builds the icon; unlike
            // createAndShowTrayIcon it does not add it to the system tray here.
            TrayView view = new TrayView(control, true);
            view.init();
            if (!view.createTrayIcon()) {
                log.warning("TrayControl: unable to create tray icon");
                view.dispose();
                return;
            }
            control.setView(view);
            // The control is put into the map before it starts receiving proxy events.
            synchronized (devicesLock) {
                devices.put(proxy, control);
            }
            proxy.addEventListener(control);
        }
        
        /**
         * The entry is removed under the lock, but the control is disposed after the lock is
         * released; an unknown proxy is ignored.
         */
        public void monitorRemoved(RuntimeProxy proxy) {
            ServerControl control = null;
            synchronized (devicesLock) {
                control = devices.remove(proxy);
            }
            if (control != null) {
                log.debug("TrayControl: removed remote device");
                control.dispose();
            }
        }
    }
    
    private class TrayView implements ServerView {
        
        /**
         * Async action, through the default constructor, that refreshes the module list for the
         * given label and text area.
         */
        private class RefreshModulesPanel extends Action {
            private JLabel panelMessage;
            private JTextArea moduleList;
            
            public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList) {
                super();
                this.panelMessage = panelMessage;
                this.moduleList = moduleList;
            }
            
            protected void action() {
                TrayView.this.refreshModuleList(moduleList, panelMessage);
            }
        }
        
        private ServerControl control;
        private boolean remote;
        private TrayIcon trayIcon;
        private SystemTray tray;
        private Image iconStarting;
        private Image iconRunning;
        private Image iconError;
        private Image iconStopped;
        private Image iconGrey;
        private volatile boolean iconInTray;
        private AboutDialog aboutDialog;
        private UpdatesDialog updatesDialog;
        private OfferDialog offerDialog;
        private JDialog logFrame;
        private JTextArea logTextArea;
        private Object textAreaLock = new Object();
        private int logDataStart;
        private int logDataAvailable;
        private int logDataScheduled;
        private int logDataNotified;
        private int logDataDisplayed;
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
        private volatile JPanel packagesTabPanel;
        private volatile JPanel modulesTabPanel;
        private volatile PropertiesPanelInfo[] panelInfo;
        private volatile RefreshPackagesPanel refreshPackagesPanel;
        private volatile RefreshModulesPanel refreshModulesPanel;
        private boolean serverUpdatesAvailableMessage;        
        private Action currentUpdateOfferAction;
        private ActionListener actionListener;
        private MouseListener mouseListener;  
        
        public TrayView(ServerControl control, boolean remote) {
            this.control = control;
            this.remote = remote;
        }
        
        /**
         * Called off the event thread: the three dialogs are built here, then initUI runs on the
         * event thread and this call waits for it.
         */
        public void init() {
            TrayControl.this.checkUI(false, "init");
            aboutDialog = new AboutDialog(this);
            updatesDialog = new UpdatesDialog(this);
            offerDialog = new OfferDialog(this);
            TrayControl.this.invokeUI(new ActionUI() {
                    protected void action() {
                        initUI();
                    }
                });
        }
        
        /**
         * Sets the system look and feel; the font is read once from OptionPane.font and then
         * shared by every view for the labels built in leftLabelBoxUI.
         */
        private void initUI() {
            TrayControl.this.checkUI(true, "initUI");
            
            // use the system look and feel
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                UIManager.put("Button.showMnemonics", Boolean.TRUE); 
            } 
            catch (Exception ex) {
              //do nothing
            }
            if (TrayControl.this.font == null) {
                TrayControl.this.font = UIManager.getFont("OptionPane.font"); 
            }
        }
        
        /**
         * Returns true only when the icon was both created and added. If adding fails, tray is
         * cleared, and on any failure the view is disposed before false is returned.
         */
        public boolean createAndShowTrayIcon() {
            TrayControl.this.checkUI(false, "createAndShowTrayIcon");
            if (createTrayIcon()) {
                try {
                    addTrayIcon();
                    return true;
                }
                catch (Exception ex) {
                    TrayControl.this.log.warningEx("TrayView: error adding TrayIcon to SystemTray", ex);
                    tray = null;
                }
            }
            dispose();
            return false;
        }
        
        /**
         * A one-element array carries the result out of the anonymous action. invokeUI waits, so
         * the value is set before it is read, and if createTrayIconUI throws, invokeUI throws
         * ActionException before the unboxing below is reached.
         */
        public boolean createTrayIcon() {
            TrayControl.this.checkUI(false, "createTrayIcon");
            final Boolean[] created = new Boolean[1];
            TrayControl.this.invokeUI(new ActionUI() {
                    protected void action() {
                        created[0] = createTrayIconUI();
                    }
                });
            return created[0];
        }
    }
    
    
}
