package com.lansalor.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.jminim.Component;
import org.jminim.Context;
import org.jminim.Log;
import org.jminim.LogErrorException;
import org.jminim.LogExceptionHandler;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.RuntimeProxy;
import org.jminim.lib.Console;
import org.jminim.lib.ConsoleService;
import org.jminim.lib.Observer;
import org.jminim.lib.ObserverCallback;

/**
 * LansaLor console
 */
public class ServerConsole implements Console {
	
	/*
	 * Property names (used when the runtime does not supply them)
	 */
    private static final String[] PROPERTY_NAMES_0_63 = {
        "albumSortTags", 
        "alphaGroup",
        "contentDir",
        "delayStart",
        "displayName",
        "http.persistent",
        "http.port",
        "indexTags",
        "listViewAlbums",
        ".logFile",
        "mergeFolderAlbums",
        "ohnet.port",
        "ohnet.subnet",
        "showExtras",
        "tagOptions",
        "tagUpdates",
        "transcode",
        "upnpComposer",
        "writeAllTags",
        "writeTagChanges"
    };    

	/*
	 * Commands help (used when there is no observer)
	 */
    private static final String[] HELP_LOCAL = {
        "Commands:",
        " stop       stops the media server without exiting the application",
        " restart    restarts the stopped or running media server",
        " props      shows current properties for the media server",
        " prop n=v   sets media server property name n to value v",
        " about      shows version and status information for the media server",
        " sleep t    delays execution for t seconds (can be useful for scripting)",
        " updates    shows available updates",
        " packages   shows installed packages (with status) and available packages",
        " install p  installs package p",
        " remove p   removes installed package p",
        " undo p     undoes a pending change to installed package p",
        " modules    shows installed modules (with status)",
        " rescan     restarts the media server and rescans the media library",
        " relaunch   relaunches the runtime and applies pending package changes",
        " exit       (or null line) exits the media server application",
        " help       (or ?) displays this information"
    };
    
	/*
	 * Commands help (used when a media server is selected through the observer)
	 */
    private static final String[] HELP_REMOTE = {
        "Commands:",
        " stop       stops the media server without exiting the server application",
        " restart    restarts the stopped or running media server",
        " close      exits the media server application",
        " props      shows current properties for the media server",
        " prop n=v   sets media server property name n to value v",
        " about      shows version and status information for the media server",
        " refresh    refreshes the status of all media servers",
        " select s   selects media server s for display and control",
        " sleep t    delays execution for t seconds (can be useful for scripting)",
        " updates    shows available updates",
        " packages   shows installed packages (with status) and available packages",
        " install p  installs package p",
        " remove p   removes installed package p",
        " undo p     undoes a pending change to installed package p",
        " modules    shows installed modules (with status)",
        " rescan     restarts the media server and rescans the media library",
        " relaunch   relaunches the runtime and applies pending package changes",
        " exit       (or null line) exits this application",
        " help       (or ?) displays this information"
    };
    
	/*
	 * Commands help (used when not connected to any media server)
	 */
    private static final String[] HELP_WAITING = {
        "Commands:",
        " about      shows version and status information for this application",
        " refresh    refreshes the status of all media servers",
        " sleep t    delays execution for t seconds (can be useful for scripting)",
        " exit       (or null line) exits this application",
        " help       (or ?) displays this information"
    };

	/**
	 * Comparator for property names
	 */
    private class PropertyNamesComparator implements Comparator<String> {

		/**
		 * Compares names with any single leading '.' removed. A null on either side is refused
		 * with a NullPointerException.
		 */
		public int compare(String s1, String s2)
		{
        	if ((s1 == null) || (s2 == null))
        		throw new NullPointerException("can't compare null");	
        	// A leading '.' marks a platform property and is ignored for ordering. ".logFile"
        	// therefore sorts as "logFile", among the other names starting with 'l'. Names must be
        	// non-empty, because charAt(0) throws on "".
        	if (s1.charAt(0) == '.')
        		s1 = s1.substring(1);
        	if (s2.charAt(0) == '.')
        		s2 = s2.substring(1);
        	return s1.compareTo(s2);
        }
    }
    private final PropertyNamesComparator PROPERTY_NAMES_COMPARATOR =
    	new PropertyNamesComparator();

    /**
     * All console input is read here, by the command thread and by prompts raised on it.
     */
    private BufferedReader in;      	// java.io
    /**
     * The selected server's control, or null when none is selected. It is written under the
     * console lock by view and discovery callbacks and by 'select'.
     */
    private ServerControl control;
    private Observer observer;
    private Log log;
    private Context context;
    private Component comp;
    private String programName;
    /**
     * Guarded by the ServerConsole lock, since discovery callbacks and the command thread both use
     * it.
     */
    private Map<RuntimeProxy,ServerControl> devices =
    	new HashMap<RuntimeProxy,ServerControl>();	// map instances of remote Device to
    							// their ServerControl
    private ConsoleService service;		// for replacement console support
    private ServerConsoleCallback callback;
    private RuntimeActions runtime;
    private ServerConsoleThread consoleThread;
    /**
     * True only while the command thread is blocked reading a line after printing '>'.
     */
    private boolean atCommandPrompt;
    /**
     * The prompt waiting for the next input line, or null when lines are commands.
     */
    private ConsolePrompt consolePrompt;
    private boolean noPrompt;
    /**
     * Set only in MinimWatch mode.
     */
    private ServerControl localControl;

	/**
	 * Class that implements ServerView
	 *
	 * This is local to com.lansalor.lib.ServerConsole
	 */
    private class ServerConsoleView implements ServerView {
        private ServerControl viewControl;
        private String status;
        private String errorPrompt;

        /**
         * Construct a ServerConsoleView
         *
         * @param viewControl the ServerControl that owns this view
         */
        public ServerConsoleView(ServerControl viewControl)
        {
            this.viewControl = viewControl;
        }

        /**
         * View the effect of a starting state
         *
         * @param message the state message
         */
        public void showStarting(String message)
        {
            status = viewControl.getServerDisplayName() + " is starting";
            errorPrompt = null;
            display(message, true);
        }
        
        /**
         * View the effect of a running state
         *
         * @param message the state message
         */
        public void showRunning(String message)
        {
            status = viewControl.getServerDisplayName() + " is running";
            errorPrompt = null;
            display(message, true);
            // A failed update check is ignored, so the running state is still reported.
            try {
            	viewControl.checkUpdateOffers();
            } catch (RuntimeErrorException e) {
            }
        }
        
        /**
         * View the effect of a stopping state
         *
         * @param message the state message
         */
        public void showStopping(String message)
        {
            status = viewControl.getServerDisplayName() + " is stopping";
            errorPrompt = null;
            display(message, true);
        }
        
        /**
         * View the effect of a stopped state
         *
         * @param message the state message
         */
        public void showStopped(String message)
        {
            status = viewControl.getServerDisplayName() + " is stopped";
            errorPrompt = null;
            display(message, true);
        }
        
        /**
         * View the effect of a restarting state
         *
         * @param message the state message
         */
        public void showRestarting(String message)
        {
            status = viewControl.getServerDisplayName() + " is restarting";
            errorPrompt = null;
            display(message, true);
        }
        
        /**
         * View the effect of a closing state
         *
         * @param message the state message
         */
        public void showClosing(String message)
        {
            status = viewControl.getServerDisplayName() + " is closing";
            errorPrompt = null;
            display(message, true);
        }
        
        /**
         * View the effect of an exiting state
         *
         * @param message the state message
         */
        public void showExiting(String message)
        {
            status = viewControl.getServerDisplayName() + " is exiting";
            errorPrompt = null;
            display(message, true);
        }
        
        /**
         * View an error
         *
         * @param state the new state
         */
        public void showError(String state)
        {
            // With no command thread there is no console to report the error on, so the runtime is
            // stopped instead.
            if (consoleThread == null) {
                runtime.stopRuntime();
            } else {
                status = state;
                // The failing server becomes the selection, so 'relaunch' and 'close' act on it.
                if (control != viewControl) {
                    control = viewControl;
                    display("Selected media server: " + 
                            viewControl.getServerDisplayName(), true);
                }
                // With an observer, the state text is shown as well as the instruction. The
                // instruction names 'close' or 'exit' according to which commands exist in that
                // mode.
                if (observer != null) {
                    errorPrompt = viewControl.getServerDisplayName() +
                        " error: now stopped, use 'relaunch' or 'close'";
                    display(state, true);
                } else {
                    errorPrompt = "LansaLor error: now stopped, " +
                        "use 'relaunch' or 'exit'";
                }
                display(errorPrompt, true);
            }
        }
        
        /**
         * View a failure
         *
         * @param state the new state
         */
        public void showFailure(String state)
        {
            // Unlike showError, this always reports. display() starts the command thread if it is
            // not running.
            status = state;
            if (control != viewControl) {
                control = viewControl;
                display("Selected media server: " + 
                        viewControl.getServerDisplayName(), true);
            }
            if (observer != null) {
                errorPrompt = viewControl.getServerDisplayName() +
                    " failure: now stopped, use 'relaunch' or 'close'";
                display(state, true);
            } else {
                errorPrompt = "LansaLor failure: now stopped, " +
                    "use 'relaunch' or 'exit'";
            }
            display(errorPrompt, true);
        }
        
        /**
         * View command results
         *
         * @param state the new state
         * @param lines text strings to be displayed
         * @param address a host or host:port string
         */
        public void showAboutInformation(String state, ArrayList<String> lines, String address)
        {
            // if using MinimWatch, all command results must be marked
            // appropriately
            if (observer != null) {
                display("Selected media server is " + state, false);
            }
            for (int i = 0; i < lines.size(); i++) {
                display(lines.get(i), false);
            }
            // "host:port" and a bare host are worded differently. An empty address prints nothing.
            if (address.indexOf(':') != -1) {
                display("Running on host and port " + address, false);
            } else if (!"".equals(address)) {
                display("Running on local host " + address, false);
            }

            // if the current status has been saved earlier, display it
            // again
            if (status != null)
                display(status, false);
            // The last state message and any error instruction are repeated until the next show
            // call clears them.
            if (errorPrompt != null)
                display(errorPrompt, false);
        }
    
        /**
         * Display properties
         */
        public void showProperties(String serverName, String component)
        {
            String[] propNames = null;

            try {
                String propNamesString = control.getRuntime().
                    getProperty(component, "propNames");
                if (!"".equals(propNamesString)) {
                    // property names supplied by the runtime
                    ArrayList<String> propNamesList = parseNameList(propNamesString);
                    String advPropNamesString = control.getRuntime().
                        getProperty(component, "advancedPropNames");
                    // if no advanced properties are available,
                    // no names are added
                    propNamesList.addAll(parseNameList(advPropNamesString));
                    
                    // sort all properties
                    Collections.sort(propNamesList, PROPERTY_NAMES_COMPARATOR);
                    propNames = new String [propNamesList.size()];
                    propNames = propNamesList.toArray(propNames);
                } else {
                    // property names not supplied by the runtime
                    propNames = PROPERTY_NAMES_0_63;
                }
            } catch (RuntimeErrorException e) {
                log.error(e.getMessage());
                return;
            }

            for (int i = 0; i < propNames.length; i++) {
                boolean validComponent = true;
                String propComponent = component;
                String propName = propNames[i];
                // A leading '.' means a platform property. It is read with a null component and
                // the '.' is removed from the name.
                if (propName.charAt(0) == '.') {
                    propComponent = null;   // platform properties
                    propName = propName.substring(1);
                } else {
                    int dotPos = propName.indexOf('.');
                    // "http.port" is read as property "port" of component "http". Names without a
                    // dot use the component passed in.
                    if (dotPos > 0) {
                        // property name qualified by its component name
                        propComponent = propName.substring(0, dotPos);
                        propName = propName.substring(dotPos + 1);
                    }
                    // Properties of the "stream" component are listed only when the runtime
                    // reports a non-empty status for that component.
                    if ("stream".equals(propComponent)) {
                        validComponent = !"".
                            equals(control.getRuntime().getComponentStatus(propComponent));
                    }
                }
                
                if (validComponent) {
                    String value = null;
                    try {
                        value = control.getRuntime().getProperty(propComponent, propName);
                    } catch (RuntimeErrorException e) {
                        log.error(e.getMessage());
                    }

                    // Multi-line values are shown on one line with each line wrapped in braces, so
                    // "a\nb" is displayed as "{a}{b}". The 'prop' command decodes this form, so a
                    // displayed value can be typed back unchanged. Single-line values are shown as
                    // they are.
                    if ((value != null) && !"".equals(value)) {
                        // allocate encode to avoid modifying pre-existing string
                        StringBuilder encode = new StringBuilder();
                        int start = 0;
                        while (start < value.length()) {
                            // find '\n' starting at start
                            int eol = value.indexOf('\n', start);
                            // A value with no '\n' at all leaves encode empty, so the original
                            // string is displayed. Once one '\n' has been seen, the text after the
                            // last '\n' becomes the final line.
                            if (eol == -1) {
                                if (start == 0) {
                                    // no '\n' found, so not multi-line
                                    break;
                                } else {
                                    // last line may not end with '\n'
                                    eol = value.length();
                                }
                            }
                            String line = value.substring(start, eol);
                            // An empty line still gets its braces. "a\n\nb" becomes "{a}{}{b}". A
                            // trailing '\n' adds no empty line: "a\nb\n" becomes "{a}{b}".
                            if (encode.length() == 0)
                                encode.append('{');
                            else
                                encode.append("}{");
                            encode.append(line);
                            
                            // next search after eol
                            start = eol + 1;
                        }
                        if (encode.length() != 0) {
                            encode.append('}');
                            value = encode.toString();
                        }
                        // The key shown is the full list name, including any '.' prefix or
                        // component qualifier. This is the same name the 'prop' command requires.
                        // Empty values are not listed.
                        display(propNames[i] + "=" + value, false);
                    } 
                }                       
            }
        }

        /**
         * Display log information
         *
         * @param serverName the server name
         * @param length the length of the log data
         */
        public void showLog(String serverName, int length) {
            return;
        }
        
        /**
         * Prompt for a package license approval
         *
         * @param licenseText the package license text
         * @return true if the license is approved, otherwise false
         */
        public boolean approvePackageLicense(String name, String licenseText)
        {
            return false;
        }
        
        /**
         * Display available online updates
         *
         * @param serverName the server name or address
         * @param updateTextList the texts of suggested updates
         */
        public void showUpdates(String serverName, ArrayList<String> updateTextList)
        {
            if (updateTextList.size() > 0) {
                String updateText =
                    "The following updates are available for installation:";
                for (int i = 0; i < updateTextList.size(); i++)
                    updateText += "\n " + updateTextList.get(i);
                display(updateText, false);
            }
        }
        
        /**
         * Display the fact that an update is available
         *
         * @param serverName the server name or address
         */
        public void showUpdatesAvailable(String serverName)
        {
            display(serverName + " updates are available. " +
                    "Use the 'updates' command for more information.", false);
        }   
        
        /**
         * Offer updates
         *
         * @param offers the update offers
         */
        public void offerUpdates(ArrayList<UpdateOffer> offers)
        {
            for (int i = 0; i < offers.size(); i++) {
                UpdateOffer offer = offers.get(i);
                
                Properties packageProps = offer.getPackageProps();
                Properties updateProps = offer.getUpdatePackageProps();
                String offerText =
                    "\nThe following online update is available for " +
                    packageProps.getProperty(".name") +
                    " " + packageProps.getProperty(".version") + ":";
                String updatePackageName =
                    updateProps.getProperty(".updatePackage");
                // A non-empty ".updatePackage" means the offer is an update to the installed
                // package. Otherwise the offer is shown by its own name and version.
                if ((updatePackageName != null) && !"".equals(updatePackageName)) {
                    offerText +=
                        "\n " + packageProps.getProperty(".name") +
                        " " + packageProps.getProperty(".version") +
                        " update " + updateProps.getProperty(".version");
                } else {
                    offerText +=
                        "\n " + updateProps.getProperty(".name") +
                        " " + updateProps.getProperty(".version");
                }
                offerText += "\n\nPlease install this update to ensure you have the " +
                    "latest fixes.";
                offerText += "\n\nTo install this update, enter the following commands:";
                offerText += "\n install " + updateProps.getProperty(".package");
                offerText += "\n relaunch";
                display(offerText + "\n", false);

                // Each offer is marked as viewed only after it has been displayed.
                try {
                    offer.writeOfferViewed();
                } catch (RuntimeErrorException e) {
                    log.error(e.getMessage());
                }
            }
            
            try {
                viewControl.checkUpdateReminder();
            } catch (RuntimeErrorException e) {
            }
        }
        
        /**
         * Update the log size count
         *
         * @param length the length of the log data
         */
        public void updateLog(int length) {
            return;
        }
        
        /**
         * View a log starting size
         *
         * @param start the offset at which the LansaLor log now starts
         */
        public void updateLogStart(int start)
        {
            return;
        }
        
        /**
         * Get the content directory
         *
         * @return the file, or null to have no content directory assigned
         */
        public File getContentDir()
        {
            // With prompting turned off, no content directory is assigned and nothing is asked.
            if (noPrompt)
                return null;
           
            File file;
            while (true) {
                ConsolePrompt prompt = new ConsolePrompt(
                    "Enter content directory, or null to continue:");
                String value = prompt.getValue();

                // An empty answer, which also results when there is no input, returns null. A path
                // that is not a directory is reported and asked for again.
                if ("".equals(value)) {
                    return null;
                }
                file = new File(value);
                if (file.isDirectory())
                    break;
                log.println(value + " is not a directory");
            }
            return file;
        }
        
        /**
         * Ask about interactive support
         *
         * @return     true if interactive support is available
         *             otherwise false
         */
        public boolean isInteractive()
        {
            return !noPrompt;
        }
        
        /**
         * Dispose of resources associated with a ServerView.
         */
        public void dispose()
        {
            doDispose();
        }
        
        /**
         * Display a text string
         *
         * @param text text to be displayed
         */
        private void display(String text, boolean addSeparator) {
            synchronized (ServerConsole.this) {
                // With nothing selected, the first discovered server that produces output becomes
                // the selection. The devices check keeps localControl from being chosen this way.
                if ((control == null) && devices.containsValue(viewControl)) {
                    printLine("Selected media server: " + 
                            viewControl.getServerDisplayName(), true);
                    control = viewControl;
                }
                // In the LansaLor console, init does not start the command thread. It starts
                // here, the first time the view has anything to show.
                if (consoleThread == null) {
                    consoleThread = new ServerConsoleThread();
                    consoleThread.start();
                }
               printLine(text, addSeparator);
            }
        }
    }
    
    /**
     * Class that implements ObserverCallback
     *
     * This is local to com.lansalor.lib.ServerConsole
     */
    private class ServerConsoleCallback implements ObserverCallback {
        public ServerConsoleCallback()
        {}
        
        /**
         * Handle discovery of a monitored device
         *
         * @param     device      the monitored device
         */
        public void monitorAdded(RuntimeProxy device)
        {
        	log.debug("ServerConsoleCallback: discovered remote device");

            ServerControl newControl = new ServerControl(log, context, comp);
            ServerConsoleView newServerView = new ServerConsoleView(newControl);
            newControl.setView(newServerView);
            
            synchronized (ServerConsole.this) {
	            // save ServerControl associated with this device
    	        devices.put(device, newControl);
            }
            // The listener is added only after the control is in devices. An event that arrives at
            // once is then recognised by display() as belonging to a discovered server.
            // hookup ServerControl to this device
            device.addEventListener(newControl);
        }

        /**
         * Handle a monitored device going out of service
         *
         * @param     device      the monitored device
         */
        public void monitorRemoved(RuntimeProxy device)
        {
            ServerControl oldControl = null;

            synchronized (ServerConsole.this) {
                // get ServerControl associated with this device
                oldControl = devices.remove(device);
            }
            log.debug("ServerConsoleCallback: removed remote device");
            
            synchronized (ServerConsole.this) {
                if (control == oldControl) {
                    printLine("Media server unavailable: " +
                        control.getServerDisplayName(), true);
                    control = null;
                    // select first available device
                	Iterator<Map.Entry<RuntimeProxy,ServerControl>> iter = devices.entrySet().iterator();
            		// A replacement is picked only if the removed server was the selected one. The
            		// first entry in HashMap order is used, so which server gets picked is
            		// arbitrary.
            		if (iter.hasNext()) {
            			Map.Entry<RuntimeProxy,ServerControl> entry = iter.next();
            			control = entry.getValue();
                        printLine("Selected media server: " + 
                            control.getServerDisplayName(), true);
            		}
               }
            }
        }
    }
    
    /**
     * Class that implements LogExceptionHandler
     *
     * This is local to com.lansalor.lib.ServerConsole
     */
    private class WatchExceptionHandler implements LogExceptionHandler {
        
        /**
         * Display an exception message
         *
         * @param e exception to be processed
         */
        public void displayException(Throwable e)
        {
            context.reportComponentError(comp, e);
            
            // The error is always reported first. The relaunch question is skipped when prompting
            // is turned off.
            if (noPrompt)
                return;
            
            String value = null;
            String prompt = "Relaunch " + programName + " (y/n)?";
            while (true) {
                // Answers are lower-cased, so "Y" and "N" are accepted. No answer, as when input
                // has ended, leaves the report alone as with noPrompt. Any other answer asks
                // again.
                value = new ConsolePrompt(prompt).getValue().toLowerCase();
                if ("y".equals(value)) {
                    // relaunch MinimWatch runtime
                    runtime.relaunchRuntime();
                    break;
                } else if ("n".equals(value)) {
                    runtime.stopRuntime();
                    break;
                } else if ("".equals(value)) {
                    break;
                }
            }
        }
    }
    
    /**
     * Class that implements LogExceptionHandler
     *
     * This is local to com.lansalor.lib.ServerConsole
     */
    private class ServerExceptionHandler implements LogExceptionHandler {
        
        /**
         * Display an exception message
         *
         * @param e exception to be processed
         */
        public void displayException(Throwable e)
        {
            // The LansaLor console only reports the error. It never asks the user.
            context.reportComponentError(comp, e);
        }
    }
    
    /**
     * Class to implement a value prompt
     *
     * This is local to com.lansalor.lib.ServerConsole
     */
    private class ConsolePrompt {
        private String promptText;      // text of prompt
        private String value;           // value to be returned
        
        /**
         * Construct a ConsolePrompt
         *
         * @param promptText the text of the prompt
         */
        public ConsolePrompt(String promptText)
        {
            this.promptText = promptText;
        }
        
        /**
         * Get the value
         *
         * @return the user-entered value. Value is "" if no input
         * is available or the wait is interrupted.
         */
        public synchronized String getValue()
        {                         
            // With no command thread, or one that has ended with the input, there is no input,
            // so the caller gets "" at once. getContentDir treats "" as no directory.
            if (consoleThread == null || !consoleThread.isAlive()) {
                return "";
            }
            // While this field is set, the command loop sends its next line here instead of
            // parsing it as a command. Only one prompt can be pending at a time.
            consolePrompt = this;
            try {
                log.println(promptText, null);
                log.print("#", null);
                // A prompt raised on the command thread (for example the conflict question during
                // 'install') must read the line itself. The command loop is busy running this
                // command and cannot hand the line over.
                if (Thread.currentThread() == consoleThread) {
                    // reading from command thread
                    try {
                        value = in.readLine();
                    } catch (IOException e) {
                        log.debug("ServerConsole: exception from prompt readLine: " + e);
                        value = "";
                    }
                    if (value == null) {
                        log.debug("ServerConsole: prompt value not available");
                        value = "";
                    }
                } else {
                    // waiting for command thread
                    while (value == null) {
                        // On any other thread, this waits until the command thread passes the next
                        // input line through setValue. The loop re-checks value so that a wakeup
                        // with no value keeps waiting. An interrupt ends the wait with "".
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            value = "";
                            break;
                        }
                    }
                }
            } finally {
                // The field is cleared even if reading fails, so later lines are treated as
                // commands again.
                consolePrompt = null;
            }
            return value;
        }
        
        /**
         * Set the value and wake the waiting prompt
         *
         * @param value the value
         */
        public synchronized void setValue(String value)
        {
            this.value = value;
            notify();
        }
    }
    
    /**
     * Class implementing console command thread
     *
     * This is local to com.lansalor.lib.ServerConsole
     */
    private class ServerConsoleThread extends Thread {
        
        /**
         * Read and execute commands
         */
        public void run() {       
            try {
                log.println("Enter command (? for help), or null to exit:", null);
                while (true) {
                    synchronized (ServerConsole.this) {
                        setAtCommandPrompt(true);
                        log.print(">", null);
                    }
                    String command = null;
                    try {
                        command = in.readLine();
                    } catch (IOException e) {
                        log.debug("ServerConsole: exception from command readLine: " + e);
                        break;
                    } finally {
                        // The flag is cleared in finally, so printLine stops redrawing '>' even
                        // when readLine throws.
                        setAtCommandPrompt(false);
                    }
                    // A null line means input has ended, and the loop exits. An empty or all-blank
                    // line is handled later as 'exit', after trimming.
                    if (command == null) {
                        log.debug("ServerConsole: command input not available");
                        break;
                    }
                    
                    //if input executed a prompt, satisfy the prompt
                    if (consolePrompt != null) {
                        // The raw line is passed on before trimming and before any command
                        // matching. A prompt answer of "exit" is therefore not treated as a
                        // command.
                        consolePrompt.setValue(command);
                        continue;
                    }
                    
                    // interpret command
                    command = command.trim();
                    // close, refresh and select are recognised only with an observer. Without one
                    // they fall through to "Unknown command".
                    try {
                        if ("help".equals(command) || "?".equals(command)) {
                            if (observer == null) {
                                // local control
                                log.println(HELP_LOCAL, null);
                            } else if (control != null) {
                                // remote control
                                log.println(HELP_REMOTE, null);
                            } else {
                                // waiting for remote control
                                log.println(HELP_WAITING, null);
                            }
                        } else if ("stop".equals(command)) {
                            log.debug("ServerConsole: stop command");
                            if (control != null) {
                                control.stopServer();
                            } else {
                                unavailableWaiting(command);
                            }
                        } else if ("rescan".equals(command)) {
                            log.debug("ServerConsole: rescan command");
                            if (control != null) {
                                control.setProperty("lansalor.restartScan", "true");
                                control.restartServer();
                            } else {
                                unavailableWaiting(command);
                            }
                        } else if ("restart".equals(command)) {
                            log.debug("ServerConsole: restart command");
                            if (control != null) {
                                control.setProperty("lansalor.restartScan", "false");
                                control.restartServer();
                            } else {
                                unavailableWaiting(command);
                            }
                        } else if ("close".equals(command) && (observer != null)) {
                            log.debug("ServerConsole: close command");
                            if (control != null) {
                                try {
                                    control.closeServer();
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                            } else {
                                unavailableWaiting(command);
                            }
                        } else if ("props".equals(command)) {
                            log.debug("ServerConsole: props command");
                            if (control != null) {
                                control.showProperties();
                            } else {
                                unavailableWaiting(command);
                            }
                        } else if (command.startsWith("prop ")) {
                            log.debug("ServerConsole: prop command");
                            if (control != null) {
                                // "prop " is five characters. The assignment needs an '='. The
                                // name must match a listed name exactly, including any leading '.'
                                // or component prefix such as "http.port".
                                String assignment = command.substring(5).trim();
                                int equalPos = assignment.indexOf('=');
                                if (equalPos == -1) {
                                    log.println("Syntax error: " + command, null);
                                    continue;
                                }
                                String[] propNames = null;

                                try {
                                    String propNamesString = control.getProperty("propNames");
                                    if (!"".equals(propNamesString)) {
                                        // property names supplied by the runtime
                                        ArrayList<String> propNamesList = parseNameList(propNamesString);
                                        String advPropNamesString = control.getProperty("advancedPropNames");
                                        // if no advanced properties are available,
                                        // no names are added
                                        propNamesList.addAll(parseNameList(advPropNamesString));
                                        
                                        // sort all properties
                                        Collections.sort(propNamesList, PROPERTY_NAMES_COMPARATOR);
                                        propNames = new String [propNamesList.size()];
                                        propNames = propNamesList.toArray(propNames);
                                    } else {
                                        // property names not supplied by the runtime
                                        propNames = PROPERTY_NAMES_0_63;
                                    }
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                    continue;
                                }

                                String propName = assignment.substring(0, equalPos).trim();
                                boolean found = false;
                                for (int i = 0; i < propNames.length; i++) {
                                    if (propNames[i].equals(propName)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    log.println("Incorrect property name: " + propName, null);
                                    continue;
                                }
                                
                                String value = assignment.substring(equalPos + 1).trim();
                                boolean paren_error = false;
                                // A value whose first character is '{' is always treated as
                                // encoded lines, the reverse of the encoding used by the props
                                // display. Each "}{" ends one line and a final '}' ends the last
                                // one: "{a}{b}" is stored as "a\nb". Any other value is stored
                                // exactly as typed once trimmed.
                                if (!"".equals(value) && (value.charAt(0) == '{')) {
                                    StringBuilder decode = new StringBuilder();
                                    int start = 1;
                                    while (start < value.length()) {
                                        // find "}{" starting at start of previous occurrence + 2
                                        int eol = value.indexOf("}{", start);
                                        // a trailing "}{" is a syntax error
                                        if (eol != value.length() - 2) {
                                            // With no further "}{", the rest must end in '}'.
                                            // "{a}" gives "a", but "{a" has no closing '}' and is
                                            // rejected as a syntax error.
                                            if (eol == -1) {
                                                // no further "}{", so value must end with '}'
                                                if (value.charAt(value.length() - 1) == '}') {
                                                    // single trailing '}'
                                                    eol = value.length() - 1;
                                                } else {
                                                    paren_error = true;
                                                    break;
                                                }
                                            }
                                            String line = value.substring(start, eol);
                                            // Lines are joined with '\n' and the pieces themselves
                                            // are never changed. "{a}{}{b}" gives "a", "" and "b",
                                            // which is stored as "a\n\nb".
                                            if (decode.length() != 0)
                                                decode.append('\n');
                                            decode.append(line);
                                            // next search after eol
                                            start = eol + 2;
                                        } else {
                                            paren_error = true;
                                            break;
                                        }
                                    }
                                    if (paren_error) {
                                        log.println("Syntax error: " + command, null);
                                        continue;
                                    }
                                    // Only reached when every piece parsed. On any syntax error
                                    // the command is abandoned and nothing is saved.
                                    value = decode.toString();
                                }
                                // A non-empty result from saveProperty is shown to the user as a
                                // message.
                                String errorText = control.saveProperty(propName, value);
                                if (!"".equals(errorText))
                                    log.println(errorText, null);
                            } else {
                                unavailableWaiting("prop");
                            }
                        } else if ("about".equals(command)) {
                            log.debug("ServerConsole: about command");
                            if (control != null) {
                                try {
                                    control.showAboutInfo();
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                            } else {
                                // display AboutInfo for local control
                                try {
                                    String aboutInfo = runtime.getAboutInfo();
                                    int start = 0;
                                    while (start < aboutInfo.length()) {
                                        // find '\n' starting at start
                                        int eol = aboutInfo.indexOf('\n', start);
                                        if (eol == -1) {
                                            // last line may not end with '\n'
                                            eol = aboutInfo.length();
                                        }
                                        String line = aboutInfo.substring(start, eol);
                                        log.println(line, null);
                                        // next search after eol
                                        start = eol + 1;
                                    }
                                } catch (RuntimeActionException e) {
                                    log.error(e.getMessage());
                                }
                            }
                            
                        } else if ("refresh".equals(command) && (observer != null)) {
                            log.debug("ServerConsole: refresh command");
                            observer.refresh();
                        } else if (command.startsWith("select ") && (observer != null)) {
                            log.debug("ServerConsole: select command");
                            // "select " is seven characters. "watch" is matched in any letter case
                            // and selects the local MinimWatch runtime. Other names must match a
                            // display name exactly.
                            String name = command.substring(7).trim();
                            // if name == "watch" and running on localControl
                            // use the localControl
                            if ((localControl != null) &&
                                    "watch".equals(name.toLowerCase())) {
                                control = localControl;
                                log.println("Selected local MinimWatch runtime", null);
                                continue;
                            }
                            // With nothing selected, the command reports unavailable and does not
                            // search the devices.
                            if (control == null) {
                                unavailableWaiting(command);
                                continue;
                            }
                            ServerControl newControl = null;
                            synchronized (ServerConsole.this) {
                            	// The map is read under the console lock because discovery
                            	// callbacks change it on other threads. If two servers share a
                            	// display name, the one found first in HashMap order is chosen.
                            	for (Map.Entry<RuntimeProxy,ServerControl> entry: devices.entrySet()) {
                            		if (entry.getValue().getServerDisplayName().
                                                equals(name)) {
                            			newControl = entry.getValue();
                            			break;
                            		}
                            	}
                        	}
                            if (newControl == null) {
                                log.println("Unknown media server '" + name + "'", null);
                            } else {
                                control = newControl;
                                log.println("Selected media server '" + name + "'", null);
                            }
                            continue;
                        } else if (command.startsWith("sleep ")) {
                             // works if either MinimWatch or LansaLor
                            log.debug("ServerConsole: sleep command");
                            String timeString = command.substring(6).trim();
                            int waitSeconds = -1;
                            try {
                                waitSeconds = new Integer(timeString);
                            } catch (NumberFormatException e) {}
                            // A time that is not a number leaves waitSeconds at -1, so the message
                            // shows -1.
                            if (waitSeconds < 0) {
                                log.println("Incorrect sleep time: " + waitSeconds, null);
                                continue;
                            }
                            try {
                                // The time is in seconds: "sleep 5" waits 5000 ms.
                                Thread.sleep(waitSeconds * 1000);
                            } catch (InterruptedException e) {}
                            continue;                            
                        } else if ("updates".equals(command)) {
                            log.debug("ServerConsole: updates command");
                            if (control != null) {
                                // Versions are compared part by part as numbers. "0.5" comes
                                // before "0.6" and is refused. "0.6", "0.6.1" and "0.10" come at
                                // or after it and are accepted.
                                if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                                    log.println("Update support not available", null);
                                    continue;
                                }
                                try {
                                    String updates = control.showUpdates();
                                    if (updates != null)    // error string
                                        log.println(updates, null);
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                            } else {
                                unavailableWaiting(command);
                                continue;
                            }
                       } else if ("packages".equals(command)) {
                            log.debug("ServerConsole: packages command");
                            if (control != null) {
                                if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                                    log.println("Package support not available", null);
                                    continue;
                                }
                                ArrayList<String> packageList = new ArrayList<String>();
                                String errorString = getInstalledPackages(packageList);
                                if (errorString != null) {
                                    log.println(errorString, null);
                                    continue;
                                }
                                ArrayList<String> updateList = new ArrayList<String>();
                                try {
                                    errorString = control.getAvailablePackages(updateList);
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                                if (errorString != null) {
                                    log.println(errorString, null);
                                    continue;
                                }

                                log.println("The following packages are installed:", null);
                                for (int i = 0; i < packageList.size(); i++)
                                    log.println(" " + packageList.get(i), null);
                                if (updateList.size() > 0) {
                                    log.println(
                                        "The following packages are available for installation:"
                                        , null);
                                    for (int i = 0; i < updateList.size(); i++)
                                        log.println(" " + updateList.get(i), null);
                                } else {
                                    log.println("There are no packages available for installation"
                                        , null);
                                }
                            } else {
                                unavailableWaiting(command);
                                continue;
                            }
                        } else if (command.startsWith("install ")) {
                            log.debug("ServerConsole: install command");
                            if (control != null) {
                                if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                                    log.println("Package support not available", null);
                                    continue;
                                }
                                String packageName = command.substring(8).trim();
                                try {
                                    // The flag passed is true only in the MinimWatch console.
                                    boolean firstInstall = observer != null;
                                    control.installPackage(packageName, firstInstall);
                                    log.println(
                                        "Package " + packageName + 
                                        " will be activated at the next relaunch"
                                        , null);
                                } catch (RuntimeActionException e) {
                                    String conflictPackage = null;
                                    String errorText = null;
                                    // Only code 844 with prompting allowed leads to the question.
                                    // Its first format value is used as the other package's name.
                                    // Every other failure prints the exception message.
                                    if (e.getCode() == 844 && !noPrompt) {
                                        conflictPackage = e.getFormatValue(0);
                                    }
                                    if (conflictPackage != null) {
                                        String value = null;
                                        String prompt = 
                                            "Installing package '" + packageName +
                                            "' will remove package '" +
                                            conflictPackage +
                                            "'. Do you want to do this (y/n)?";
                                        while (true) {
                                            value = new ConsolePrompt(prompt).getValue().
                                                toLowerCase();
                                            // 'y' removes the other package and then retries the
                                            // install. 'n', or no answer as when input has ended,
                                            // leaves both unchanged and prints nothing. Any other
                                            // answer, in any letter case, asks again.
                                            if ("y".equals(value)) {
                                                // remove conflicting package and try again
                                                try {
                                                    control.getRuntime().removePackage(conflictPackage);
                                                    boolean firstInstall = observer != null;
                                                    control.installPackage(packageName, 
                                                        firstInstall);
                                                    errorText =
                                                        "Package " + packageName +
                                                        " will be activated at the next relaunch";
                                                } catch (RuntimeActionException e2) {
                                                    errorText = e2.getMessage();
                                                } catch (RuntimeErrorException e2) {
                                                    log.error(e2.getMessage());
                                                }
                                                break;
                                            } else if ("n".equals(value) || "".equals(value)) {
                                                break;
                                            }
                                        }
                                    } else {
                                        errorText = e.getMessage();
                                    }
                                    if (errorText != null)
                                        log.println(errorText, null);
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                            } else {
                                unavailableWaiting(command);
                                continue;
                            }
                        } else if (command.startsWith("remove ")) {
                            log.debug("ServerConsole: remove command");
                            if (control != null) {
                                if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                                    log.println("Package support not available", null);
                                    continue;
                                }
                                String packageName = command.substring(7).trim();
                                try {
                                    control.getRuntime().removePackage(packageName);
                                    log.println(
                                        "Package " + packageName +
                                        " will be removed at the next relaunch", null);
                                } catch (RuntimeActionException e) {
                                    log.println(e.getMessage(), null);
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                            } else {
                                unavailableWaiting(command);
                                continue;
                            }
                        } else if (command.startsWith("undo ")) {
                            log.debug("ServerConsole: undo command");
                            if (control != null) {
                                if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                                    log.println("Package support not available", null);
                                    continue;
                                }
                                String packageName = command.substring(5).trim();
                                try {
                                    control.getRuntime().undoPackage(packageName);
                                    log.println(
                                        "The pending change to package " + packageName + " has been undone"
                                        , null);
                                } catch (RuntimeActionException e) {
                                    String conflictPackage = null;
                                    String errorText = null;
                                    if (e.getCode() == 844 && !noPrompt) {
                                        conflictPackage = e.getFormatValue(0);
                                    }
                                    if (conflictPackage != null) {
                                        String value = null;
                                        String prompt =
                                            "Undoing the change to package '" +
                                            packageName +
                                            "' will also undo" +
                                            " the change to package '" +
                                            conflictPackage +
                                            "'. Do you want to do this (y/n)?";
                                        while (true) {
                                            value = new ConsolePrompt(prompt).getValue().
                                                toLowerCase();
                                            if ("y".equals(value)) {
                                                // undo both package changes
                                                try {
                                                    // The other package's change is undone before the
                                                    // one requested.
                                                    control.getRuntime().undoPackage(conflictPackage);
                                                    control.getRuntime().undoPackage(packageName);
                                                    errorText =
                                                        "Changes to packages " +
                                                        "'" + packageName +
                                                        "' and '" + conflictPackage +
                                                        "' have been undone";
                                                } catch (RuntimeActionException e2) {
                                                    errorText = e2.getMessage();
                                                } catch (RuntimeErrorException e2) {
                                                    log.error(e2.getMessage());
                                                }
                                                break;
                                            } else if ("n".equals(value) || "".equals(value)) {
                                                break;
                                            }
                                        }
                                    } else {
                                        errorText = e.getMessage();
                                    }
                                    if (errorText != null)
                                        log.println(errorText, null);
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                            } else {
                                unavailableWaiting(command);
                                continue;
                            }
                        } else if ("modules".equals(command)) {
                            log.debug("ServerConsole: modules command");
                            if (control != null) {
                                if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                                    log.println("Module support not available", null);
                                    continue;
                                }
                                ArrayList<String> moduleList = new ArrayList<String>();
                                String errorString = getInstalledModules(moduleList);
                                if (errorString != null) {
                                    log.println(errorString, null);
                                    continue;
                                }
                                log.println("The following modules are installed:", null);
                                for (int i = 0; i < moduleList.size(); i++)
                                    log.println(" " + moduleList.get(i), null);
                            } else {
                                unavailableWaiting(command);
                                continue;
                            }
                        } else if ("relaunch".equals(command)) {
                            if (control != null) {
                                if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                                    log.println("Relaunch support not available", null);
                                    continue;
                                }
                                try {
                                    control.getRuntime().relaunchRuntime();
                                } catch (RuntimeErrorException e) {
                                    log.error(e.getMessage());
                                }
                            } else {
                                unavailableWaiting(command);
                                continue;
                            }
                        } else if (("exit".equals(command)) ||
                            ("".equals(command))) { 
                            log.debug("ServerConsole: exit command");
                            // 'exit' and a blank line both stop the whole runtime, not just the
                            // console.
                            runtime.stopRuntime();
                            break;
                        } else {
                            log.println("Unknown command: " + command, null);
                        }
                    } catch (LogErrorException e) {
                    }
                }   // end while
                // A prompt still waiting on another thread is released with "" when the loop ends,
                // so that thread does not wait forever.
                if (consolePrompt != null) {
                    consolePrompt.setValue("");
                }
            } catch (Throwable t) {
                // Any unexpected throwable ends the console. Pending prompts are released and the
                // runtime is stopped.
                log.printStackTrace(t);
                if (consolePrompt != null) {
                    consolePrompt.setValue("");
                }
                runtime.stopRuntime();
            }
        }       // end run()
        
        /**
         * Display message for an unavailable remote command
         *
         * @param command the command
         */
        private void unavailableWaiting(String command)
        {
            log.println("Command not available while waiting for media server: " + 
                    command, null);
        }    
        
        /**
         * Display message for an unavailable local command
         *
         * @param command the command
         */
        private void unavailableLocal(String command)
        {
            log.println("Command not available with local media server: " + 
                    command, null);
        }    
        
        /**
         * Return a list of all installed packages -- local version
         *
         * @param packageList list of installed packages, one package per
         * (empty) list element
         * @return error message, or null if no error
         */
        private String getInstalledPackages(ArrayList<String> packageList)
        {
            String installedPackages;
            try {
                installedPackages = control.getRuntime().getAllPackageStatus();
            } catch (RuntimeErrorException e) {
                return e.getMessage();
            }
            log.debug("getInstalledPackages: allPackageStatus=" + installedPackages);
            
            // The status string is read three comma-separated fields at a time, keeping the first
            // and third. "a,x,1.0,b,y,2.0" gives "a  1.0" and "b  2.0". The last comma is
            // optional. A final group with fewer than two commas is skipped.
            int start = 0;
            while (true) {
                // scan through string
                // find next comma
                int commaPos = installedPackages.indexOf(',', start);
                if (commaPos == -1)
                    break;
                int packageEndPos = installedPackages.indexOf(',', commaPos + 1);
                if (packageEndPos == -1)
                    break;
                int nextCommaPos = installedPackages.indexOf(
                    ',', packageEndPos + 1);
                if (nextCommaPos == -1) {
                    nextCommaPos = installedPackages.length();
                    // to allow for missing last ','
                }
                String packageName = installedPackages.substring(start, commaPos);
                String versionString = installedPackages.substring(
                    packageEndPos + 1, nextCommaPos);
                String packageString = packageName + "  " + versionString;
                packageList.add(packageString);
                // for next package name
                start = nextCommaPos + 1;
                if (start >= installedPackages.length())
                    break;
            }
            return null;
        }

        /**
         * Return a list of all installed modules -- local version
         *
         * @param moduleList list of installed modules, one module per
         * (empty) list element
         * @return error message, or null if no error
         */
        private String getInstalledModules(ArrayList<String> moduleList)
        {
            String installedModules;
            try {
                installedModules = control.getRuntime().getAllModuleStatus();
            } catch (RuntimeErrorException e) {
                return e.getMessage();
            }
            log.debug("getInstalledModules: allModuleStatus=" + installedModules);
            
            // The status string is read in pairs of name and version. "m,1.2,n,3.4" gives "m  1.2"
            // and "n  3.4". A trailing comma is optional.
            int start = 0;
            while (true) {
                // scan through string
                // find next comma
                int commaPos = installedModules.indexOf(',', start);
                if (commaPos == -1)
                    break;
                int nextCommaPos = installedModules.indexOf(',', commaPos + 1);
                if (nextCommaPos == -1) {
                    nextCommaPos = installedModules.length();
                    // to allow for missing last ','
                }
                String moduleName = installedModules.substring(start, commaPos);
                String versionString = installedModules.substring(
                    commaPos + 1, nextCommaPos);
                String moduleString = moduleName + "  " + versionString;
                moduleList.add(moduleString);
                // for next module name
                start = nextCommaPos + 1;
                if (start >= installedModules.length())
                    break;
            }
            return null;
        }
    }   // end class ServerConsoleThread
    
    /**
     * Construct a ServerConsole
     *
     * @param control the ServerControl for the Runtime that owns this console
     * @param log the Runtime log
     * @param context the Context to be used
     * @param comp the Runtime Component
     */
    public ServerConsole(ServerControl control, Log log, Context context, Component comp)
    {
        this(control, null, log, context, comp);
    }
    
    /**
     * Construct a ServerConsole
     *
     * @param observer the Observer for the Runtime that owns this console
     * @param log the Runtime log
     * @param context the Context to be used
     * @param comp the Runtime Component
     */
    public ServerConsole(Observer observer, Log log, Context context, Component comp)
    {
        this(null, observer, log, context, comp);
    }

    private ServerConsole(ServerControl control, Observer observer, 
        Log log, Context context, Component comp)
    {
        this.control = control;
        this.observer = observer;
        this.log = log;
        this.context = context;
        this.comp = comp;
        
        programName = context.getSystemProperty(".programName");
        String noPromptString = context.getSystemProperty(".noPrompt");
        // Prompting is off only when ".noPrompt" is exactly "true".
        noPrompt = "true".equals(noPromptString);

        in = log.getConsoleReader();
    }
    
    /**
     * Initialize the service
     *
     * @param     service     service being added
     */
    public synchronized void init(ConsoleService service)
    {
        log.debug("ServerConsole: init call");
        this.service = service;
        
        runtime = context.getService(
            "org.jminim.lib.RuntimeService", RuntimeActions.class);
        // MinimWatch mode: localControl drives the MinimWatch runtime itself, and discovered
        // servers each get their own control. The command thread starts at once because there may
        // be no server output to start it.
        if (observer != null) {
            // this is the MinimWatch console
            // bind new localControl to this console
            localControl = new ServerControl(log, context, comp);
            ServerConsoleView newServerView = new ServerConsoleView(localControl);
            localControl.setView(newServerView);
            // request MinimWatch runtime state change events for this console
            runtime.addEventListener(localControl);
            // set ServerControl properties
            localControl.setServerComponentName("minimwatch");
            localControl.setServerDisplayName("MinimWatch");
            log.setExceptionHandler(new WatchExceptionHandler());
            // request active device discovery for this console
            callback = new ServerConsoleCallback();
            observer.subscribe(callback);
            if (consoleThread == null) {
                consoleThread = new ServerConsoleThread();
                consoleThread.start();
            }
        } else {
            // this is the LansaLor console
            // bind existing control to this console
            log.setExceptionHandler(new ServerExceptionHandler());
            // LansaLor mode: the single control passed to the constructor is used. The command
            // thread starts on the first display() call.
            ServerConsoleView newServerView = new ServerConsoleView(control);
            control.setView(newServerView);
            // request LansaLor runtime state change events for this control
            runtime.addEventListener(control);
        }
    }
    
    /**
     * Capture a replacement console
     *
     * If the service using this console does not support
     * replacement or no replacement is desired, no action should be taken
     * here.
     *
     * @param     console     console replacing this console
     */
    public synchronized void setConsole(Console console)
    {
        log.debug("ServerConsole: setConsole call");
        // Replacement is only possible before the command thread has started reading input.
        if (consoleThread == null)
            service.replace(this, console);
        else
            log.debug("can't replace a running console");
    }
    
    /**
     * Ask about interactive support
     *
     * @return     true if interactive support is available
     *             otherwise false
     */
    public boolean isInteractive()
    {
        return true;
    }
    
    /**
     * Close the service
     */
    public synchronized void dispose()
    {
        log.debug("ServerConsole: dispose call");
        // localControl is disposed only here. A dispose coming from the view leaves it in place.
        doDispose();
        if (localControl != null) {
            // dispose of MinimWatch ServerControl and view
            localControl.dispose();
            localControl = null;
        }
    }
    
    /**
     * Stop the service
     */
    private synchronized void doDispose()
    {
        log.debug("ServerConsole: doDispose call");
        if (observer != null) {
            // unsubscribe device monitoring
            if (callback != null) {
                observer.unsubscribe(callback);
                callback = null;
            }
            observer = null;
        }

        // unhook devices
        for (Map.Entry<RuntimeProxy,ServerControl> entry: devices.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        // After this, a device removal finds no entry for it.
        devices.clear();

        // stop the console thread
        if (consoleThread != null) {
            // With the field null, later prompts return "" at once and showError stops the
            // runtime.
            consoleThread.interrupt();
            consoleThread = null;
        }
    }
    
    /**
     * Set the flag that indicates that the program is at
     * the command prompt (thread safe)
     *
     * @param atCommandPrompt true if at the command prompt, else false
     */
    private synchronized void setAtCommandPrompt(boolean atCommandPrompt) {
        this.atCommandPrompt = atCommandPrompt;
    }
    
    /**
     * Print a line (thread safe)
     *
     * @param text the string to be printed
     * @param addSeparator true to print with the log's default handling,
     * false to print with no log handling
     */
    private synchronized void printLine(String text, boolean addSeparator) {
        // When the command thread is blocked at the '>' prompt, output from another thread first
        // backspaces over the '>'. It then prints the text and prints '>' again, so the prompt
        // stays on the last line. addSeparator selects the log's default line handling.
        if (atCommandPrompt) {
            if (addSeparator) {
                log.print("\b", null);
                log.println(text);
            } else {
                log.println("\b" + text, null);
            }
            log.print(">", null);
        } else {
            if (addSeparator) {
                log.println(text);
            } else {
                log.println(text, null);
            }
        }
    }
    
    /**
     * Parse a string containing a comma separated list of names
     *
     */
    private ArrayList<String> parseNameList(String names) {
        // The list is new on each call, so callers may add to it.
        ArrayList<String> nameList = new ArrayList<String>();

        int start = 0;
        // Splits on ',' with an optional trailing comma. "a,b" and "a,b," both give [a, b]. ""
        // gives an empty list, which is why an empty advancedPropNames adds nothing. "a,,b" keeps
        // an empty name between a and b.
        while (start < names.length()) {
            // find ',' starting at start
            int terminator = names.indexOf(',', start);
            if (terminator == -1) {
                // last name may not end with ','
                terminator = names.length();
            }
            String name = names.substring(start, terminator);
            nameList.add(name);
            // next search after terminator
            start = terminator + 1;
        }
        
        return nameList;
    }
}
