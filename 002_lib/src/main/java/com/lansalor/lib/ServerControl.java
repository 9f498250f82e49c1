package com.lansalor.lib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jminim.ActionException;
import org.jminim.Component;
import org.jminim.Context;
import org.jminim.Log;
import org.jminim.RepositoryException;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.RuntimeEvents;
import org.jminim.RuntimeProxy;
import org.jminim.lib.HTTPContext;
import org.jminim.lib.OhNetActions;
import org.jminim.lib.ProxyRequestHandler;

/**
 * Operations specific to LansaLor.
 */
public class ServerControl implements RuntimeEvents
{
    private static final String SERVER_NAME = "LansaLor";
    private static final String LANSALOR_URL_PREFIX = System.getProperty("lansalor.urlPrefix", "http://packages.example/");

    private String MESSAGE_STARTING;
    private String MESSAGE_RESTARTING;
    private String MESSAGE_RUNNING;
    private String MESSAGE_STOPPING;
    private String MESSAGE_STOPPED;
    private String MESSAGE_CLOSING;
    private String MESSAGE_EXITING;
    private String MESSAGE_ERROR;
    private String MESSAGE_FAILURE;
    private Log log;
    private Context context;
    private Component comp;
    private ServerView view;
    private RuntimeProxy runtime;
    private String runtimeVersion;
    private State state;
    private String serverCompName;
    private String serverContextName;
    private String serverDisplayName = SERVER_NAME;
    private String serverUDN;
    private String serverLicenseVersion;
    private boolean serverLicenseAccepted;
    private int logDataLength;
    private int logStart;
    private volatile boolean logUpdates;
    private int uniqueIndex;
    private boolean isLocal;
    private String programName;
    private String programVersion;

    private enum State {
        INITIAL,
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED,
        RESTARTING,
        CLOSING,
        EXITING,
        ERROR
    }

    /**
     * Create a ServerControl.
     * @param log The object to use for logging.
     * @param context The context for this service.
     * @param comp The component used for local property access.
     */
    public ServerControl(Log log, Context context, Component comp) {
        this.log = log;
        this.context = context;
        this.comp = comp;
        programName = context.getSystemProperty(".programName");
        programVersion = context.getSystemProperty(".version");
        state = State.INITIAL;
        setMessages(SERVER_NAME);
    }

    /**
     * Get the current ServerView instance.
     * @return  The current ServerView instance, or null if none.
     */
    public ServerView getView()
    {
        return view;
    }

    /**
     * Set the current ServerView instance.
     * @param view  The ServerView instance, or null if none.
     */
    public void setView(ServerView view)
    {
        this.view = view;
    }

    /**
     * Get the monitored LansaLor component name.
     * @return  The LansaLor component name.
     */
    public String getServerComponentName()
    {
        return serverCompName;
    }

    /**
     * Set the monitored LansaLor component name.
     * @param serverCompName The LansaLor component name.
     */
    public void setServerComponentName(String serverCompName)
    {
        this.serverCompName = serverCompName;
    }

    /**
     * Get the monitored LansaLor context name.
     * @return  The LansaLor context name, or null if none.
     */
    public String getServerContextName()
    {
        return serverContextName;
    }

    /**
     * Set the monitored LansaLor context name.
     * @param serverContextName The LansaLor context name, or null if none.
     */
    public void setServerContextName(String serverContextName)
    {
        this.serverContextName = serverContextName;
    }

    /**
     * Get the server display name.
     * @return The name of the server suitable for display.
     */
    public String getServerDisplayName() {
        checkDisplayName();
        return serverDisplayName;
    }

    /**
     * Set the server display name.
     * @param name The display name of the server.
     */
    public void setServerDisplayName(String name) {
        serverDisplayName = name;
        setMessages(name);
    }

    /**
     * Get the RuntimeProxy for this ServerControl.
     * @return The RuntimeProxy.
     */
    public RuntimeProxy getRuntime()
    {
        return runtime;
    }

    /**
     * Get the jminim-runtime version.
     * @return The jminim-runtime version.
     */
    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    /**
     * Remove listeners.  Called when this control is no longer required.
     */
    public void dispose() {
        log.debug("ServerControl: dispose");
        if (null != runtime) {
            runtime.removeEventListener(this);
            if (null != view) {
                view.dispose();
            }
        }
    }

    private void setMessages(String prefix) {
        MESSAGE_STARTING = "starting " + prefix;
        MESSAGE_RESTARTING = "restarting " + prefix;
        MESSAGE_RUNNING = prefix + " is running";
        MESSAGE_STOPPING = "stopping " + prefix;
        MESSAGE_STOPPED = prefix + " is stopped";
        MESSAGE_CLOSING = prefix + " close in progress";
        MESSAGE_EXITING = prefix + " exit in progress";
        MESSAGE_ERROR = prefix + " error: see log for details";
        MESSAGE_FAILURE = prefix + " failure: see log for details";
    }

    // RuntimeEvents interface
    @Override
    public void listenerAdded(RuntimeActions actions) {
        log.debug("ServerControl: listenerAdded called with RuntimeActions");
        isLocal = true;
    }
    @Override
    public void listenerAdded(RuntimeProxy runtime) {
        log.debug("ServerControl: listenerAdded called with RuntimeProxy");
        this.runtime = runtime;
        runtimeVersion = runtime.getRuntimeVersion();
        log.debug("ServerControl: runtime version is " + runtimeVersion);
    }
    @Override
    public void listenerRemoved() {
        log.debug("ServerControl: listenerRemoved event");
    }

    @Override
    public void startupComplete() {
        log.debug("ServerControl: startupComplete event");
    }

    @Override
    public void runtimeExit() {
        log.debug("ServerControl: runtimeExit event");
        if (null != view) {
            view.dispose();
        }
    }

    @Override
    public void logUpdate(int length) {
        logDataLength = length;
        if (logUpdates && (null != view)) {
            view.updateLog(length);
        }
    }

    @Override
    public void logUpdateStart(int start) {
        logStart = start;
        if (logUpdates && (null != view)) {
            view.updateLogStart(start);
        }
    }

    @Override
    public void contextStarting(String contextName) {
        try {
            if (contextName.equals(serverContextName)) {
                log.debug("ServerControl: contextStarting event for " + contextName);
                if (state != State.STARTING) {
                    state = State.STARTING;
                    checkDisplayName();
                    view.showStarting(MESSAGE_STARTING);
                }
            }
        }
        catch (Throwable e) {
            fatalError(e);
        }
    }

    @Override
    public void contextRunning(String contextName) {
        try {
            if (contextName.equals(serverContextName)) {
                log.debug("ServerControl: contextRunning event for " + contextName);
                if (state != State.RUNNING && state != State.RESTARTING) {
                    state = State.RUNNING;
                    checkDisplayName();
                    view.showRunning(MESSAGE_RUNNING);
                }
            }
        }
        catch (Throwable e) {
            fatalError(e);
        }
    }

    @Override
    public void contextStopping(String contextName) {
        try {
            if (contextName.equals(serverContextName)) {
                log.debug("ServerControl: contextStopping event for " + contextName);
                if (state != State.STOPPING && state != State.ERROR && state != State.RESTARTING) {
                    state = State.STOPPING;
                    checkDisplayName();
                    view.showStopping(MESSAGE_STOPPING);
                }
            }
        }
        catch (Throwable e) {
            fatalError(e);
        }
    }

    @Override
    public void contextStopped(String contextName) {
        try {
            if (contextName.equals(serverContextName)) {
                log.debug("ServerControl: contextStopped event for " + contextName);
                if (state == State.RESTARTING) {
                    // start the context
                    runtime.startContext(serverContextName);
                }
                else if (state != State.STOPPED && state != State.ERROR) {
                    state = State.STOPPED;
                    checkDisplayName();
                    view.showStopped(MESSAGE_STOPPED);
                }
            }
        }
        catch (Throwable e) {
            fatalError(e);
        }
    }

    @Override
    public void contextFailed(String contextName) {
        try {
            if (contextName.equals(serverContextName)) {
                log.debug("ServerControl: contextFailed event for " + contextName);
                state = State.ERROR;
                String info = runtime.getErrorInfo();
                checkDisplayName();
                String msg;
                if (info != null) {
                    if (info.startsWith(SERVER_NAME + ":")) {
                        msg = serverDisplayName + info.substring(SERVER_NAME.length());
                    }
                    else {
                        msg = serverDisplayName + ": " + info;
                    }
                }
                else {
                    msg = MESSAGE_FAILURE;
                }
                view.showFailure(msg);
            }
        }
        catch (Throwable e) {
            fatalError(e);
        }
    }

    @Override
    public void componentStarting(String compName, String compClass, String contextName) {
        try {
            checkServerComponent(compName, compClass, contextName);
            if (contextName.equals(serverContextName)) {
                log.debug("ServerControl: componentStarting event for " + compName);
                if (state != State.STARTING) {
                    state = State.STARTING;
                    checkDisplayName();
                    view.showStarting(MESSAGE_STARTING);
                }
            }
        }
        catch (Throwable e) {
            fatalError(e);
        }
    }

    @Override
    public void componentRunning(String compName, String compClass, String contextName) {
        checkServerComponent(compName, compClass, contextName);
        if (contextName.equals(serverContextName)) {
            log.debug("ServerControl: componentRunning event for " + compName);
        }
    }

    @Override
    public void componentStopping(String compName, String compClass, String contextName) {
        checkServerComponent(compName, compClass, contextName);
        if (contextName.equals(serverContextName)) {
            log.debug("ServerControl: componentStopping event for " + compName);
        }
    }

    @Override
    public void componentStopped(String compName, String compClass, String contextName) {
        checkServerComponent(compName, compClass, contextName);
        if (contextName.equals(serverContextName)) {
            log.debug("ServerControl: componentStopped event for " + compName);
        }
    }

    @Override
    public void componentFailed(String compName, String compClass, String contextName) {
        checkServerComponent(compName, compClass, contextName);
        if (contextName.equals(serverContextName)) {
            log.debug("ServerControl: componentFailed event for " + compName);
        }
    }

    @Override
    public void componentError(String compName, String compClass, String contextName) {
        try {
            checkServerComponent(compName, compClass, contextName);
            if (contextName.equals(serverContextName)) {
                log.debug("ServerControl: componentError event for " + compName);
                state = State.ERROR;
                String info = runtime.getErrorInfo();
                checkDisplayName();
                String msg;
                if (info != null) {
                    if (info.startsWith(SERVER_NAME + ":")) {
                        msg = serverDisplayName + info.substring(SERVER_NAME.length());
                    }
                    else {
                        msg = serverDisplayName + ": " + info;
                    }
                }
                else {
                    msg = MESSAGE_ERROR;
                }
                view.showError(msg);
            }
        }
        catch (Throwable e) {
            fatalError(e);
        }
    }

    @Override
    public void componentRemoved(String compName, String compClass, String contextName) {
        if (contextName.equals(serverContextName)) {
            log.debug("ServerControl: componentRemoved event for " + compName);
        }
    }

    /**
     * Stop LansaLor.
     * @throws RuntimeErrorException
     */
    public void stopServer() throws RuntimeErrorException
    {
        log.debug("ServerControl: stopServer action");
        runtime.stopContext(serverContextName);
    }

    /**
     * Restart LansaLor if it is currently running, otherwise start it.
     * @throws RuntimeErrorException
     */
    public void restartServer() throws RuntimeErrorException
    {
        log.debug("ServerControl: restartServer action");
        if (state == State.RUNNING || state == State.STARTING) {
            log.debug("ServerControl: stop and restart");
            state = State.RESTARTING;
            if (!runtime.isShutdown()) {
                view.showRestarting(MESSAGE_RESTARTING);
                runtime.stopContext(serverContextName);
            }
        }
        else {
            if (!runtime.isShutdown()) {
                runtime.startContext(serverContextName);
            }
        }
    }

    /**
     * Stop LansaLor and the runtime.
     * @throws RuntimeErrorException
     */
    public void closeServer() throws RuntimeErrorException
    {
        log.debug("ServerControl: closeServer action");
        state = State.CLOSING;
        if (!runtime.isShutdown()) {
            view.showClosing(MESSAGE_CLOSING);
            runtime.stopRuntime();
        }
    }

    /**
     * Exit the runtime.
     */
    public void exitRuntime()
    {
        log.debug("ServerControl: exitRuntime action");
        state = State.EXITING;
        if (!runtime.isShutdown()) {
            view.showExiting(MESSAGE_EXITING);
            log.debug("ServerControl requested runtime exit");
            log.exit(0);
        }
    }

    /**
     * Show the About LansaLor dialog.
     * @throws RuntimeErrorException
     */
    public void showAboutInfo() throws RuntimeErrorException {
        log.debug("ServerControl: showAboutInfo action");
        if (!runtime.isShutdown()) {
            checkDisplayName();
            ArrayList<String> list = new ArrayList<>();
            String aboutInfo = runtime.getAboutInfo();
            int i = 0;
            while (i < aboutInfo.length()) {
                int j;
                j = aboutInfo.indexOf('\n', i);
                if (j == -1) {
                    j = aboutInfo.length();
                }
                list.add(aboutInfo.substring(i, j));
                i = j + 1;
            }
            String host;
            if ("minimwatch".equals(serverCompName)) {
                // no host info in Watch
                host = "";
            }
            else {
                host = runtime.getHostAndPort();
            }
            view.showAboutInformation(serverDisplayName, list, host);
        }
    }

    /**
     * Show the LansaLor properties page.
     */
    public void showProperties() {
        log.debug("ServerControl: showProperties action");
        if (!runtime.isShutdown()) {
            checkDisplayName();
            view.showProperties(serverDisplayName, serverCompName);
        }
    }

    /**
     * Initiate task to show the LansaLor log window.
     */
    public void showLog() {
        log.debug("ServerControl: showLog action");
        if (!runtime.isShutdown()) {
            checkDisplayName();
            int length = runtime.getLogDataLength();
            view.showLog(serverDisplayName, length);
        }
    }

    /**
     * Initiate task to check for available update offers.
     * @throws RuntimeErrorException
     */
    public void checkUpdateOffers() throws RuntimeErrorException {
        if (compareVersion("0.6.105", runtimeVersion) <= 0 && !runtime.isShutdown()) {
            doCheckUpdateOffers();
        }
    }

    /**
     * Check for available update offers.
     * @throws RuntimeErrorException
     */
    private void doCheckUpdateOffers() throws RuntimeErrorException {
        String allPackageProps = runtime.getAllPackageProperties(".name,.version,.update,.updatePackage");
        log.debug("ServerControl.doCheckUpdateOffers: allPackages=" + allPackageProps);
        Map<String, Properties> allPackagesMap = getAllPackagesMap(allPackageProps);
        Map<String, Properties> updatesMap = getUpdatesMap(allPackageProps);
        Map<String, String> checkedUpdates = readCheckedUpdates(updatesMap);
        ArrayList<UpdateOffer> offerList = new ArrayList<>();
        String programUpdateFile = null;
        Properties programUpdateProps = null;

        // offer the update for the main program first
        String progStr = runtime.getProperty("", "programName");
        if (!"".equals(progStr)) {
            for (Map.Entry<String, Properties> entry : updatesMap.entrySet()) {
                Properties props = entry.getValue();
                if (progStr.equals(props.getProperty(".name"))) {
                    programUpdateFile = entry.getKey();
                    programUpdateProps = props;
                    break;
                }
            }
        }

        if (programUpdateFile != null) {
            UpdateOffer offer = checkOffer(programUpdateFile, programUpdateProps, allPackagesMap, checkedUpdates);
            if (offer != null) {
                offerList.add(offer);
            }
        }

        for (Map.Entry<String, Properties> entry : updatesMap.entrySet()) {
            String updateFile = entry.getKey();
            Properties updateProps = entry.getValue();
            if (!updateFile.equals(programUpdateFile)) {
                UpdateOffer offer = checkOffer(updateFile, updateProps, allPackagesMap, checkedUpdates);
                if (offer != null) {
                    offerList.add(offer);
                }
            }
        }

        // show the update offers
        view.offerUpdates(offerList);
    }

    private UpdateOffer checkOffer(String updateFile, Properties updateProps,
            Map<String, Properties> allPackagesMap, Map<String, String> checkedUpdates)
            throws RuntimeErrorException {
        log.debug("ServerControl.checkOffer: updateFile=" + updateFile);
        Properties pkgProps = null;
        try {
            pkgProps = getUpdatePackageProperties(updateFile);
        } catch (RepositoryException e) {
            // write to the debug log and continue
            log.debug(e.getMessage());
        }
        if (pkgProps != null) {
            String pkg = pkgProps.getProperty(".package");
            if (validatePackage(pkg, pkgProps) && isPackageRequired(pkg, allPackagesMap)) {
                String pkgChecked = "";
                String pkgTime = checkedUpdates.get(updateFile);
                if (pkgTime != null) {
                    int i = pkgTime.indexOf(';');
                    if (i >= 0) {
                        pkgChecked = pkgTime.substring(0, i);
                    }
                }
                if (!pkg.equals(pkgChecked)) {
                    // update has not been offered before or a later version is available
                    String installedPkg = updateProps.getProperty(".package");
                    log.debug("offering new update " + pkg + " for package " + installedPkg);
                    checkDisplayName();
                    return new UpdateOffer(serverDisplayName, updateProps, pkgProps, updateFile, this, log);
                }
            }
        }
        return null;
    }

    /**
     * Initiate task to check for available update reminders. At most one reminder is
     * displayed.
     * @throws RuntimeErrorException
     */
    public void checkUpdateReminder() throws RuntimeErrorException {
        if (compareVersion("0.6.105", runtimeVersion) <= 0 && !runtime.isShutdown()) {
            doCheckUpdateReminder();
        }
    }

    /**
     * Check for and show at most one available update reminder.
     * @throws RuntimeErrorException
     */
    private void doCheckUpdateReminder()
    throws RuntimeErrorException
    {
        String allPackageProps = runtime.getAllPackageProperties(".name,.version,.update,.updatePackage");
        log.debug("ServerControl.doCheckUpdateReminder: allPackages=" + allPackageProps);
        Map<String, Properties> allPackagesMap = getAllPackagesMap(allPackageProps);
        Map<String, Properties> updatesMap = getUpdatesMap(allPackageProps);
        Map<String, String> checkedUpdates = readCheckedUpdates(updatesMap);
        for (Map.Entry<String, Properties> entry : updatesMap.entrySet()) {
            String updateFile = entry.getKey();
            Properties updateProps = entry.getValue();
            if (checkReminder(updateFile, updateProps, allPackagesMap, checkedUpdates)) {
                // show reminder for only one package
                break;
            }
        }
    }

    /**
     * Check if a package update offer should be repeated as a reminder.
     * @param updateFile The update file name.
     * @param updateProps The Properties object read from the update file.
     * @param allPackagesMap  The Map of Properties for repository packages.
     * @param checkedUpdates The Map of checked updates.
     * @return Whether a reminder should be displayed for this update.
     * @throws RuntimeErrorException
     */
    private boolean checkReminder(String updateFile,
            Properties updateProps, Map<String, Properties> allPackagesMap, Map<String, String> checkedUpdates)
            throws RuntimeErrorException {
        log.debug("ServerControl.checkReminder: updateFile=" + updateFile);
        Properties pkgProps = null;
        try {
            pkgProps = getUpdatePackageProperties(updateFile);
        } catch (RepositoryException e) {
            // write to the debug log and continue
            log.debug(e.getMessage());
        }
        if (pkgProps != null) {
            String pkg = pkgProps.getProperty(".package");
            if (validatePackage(pkg, pkgProps) && isPackageRequired(pkg, allPackagesMap)) {
                String pkgChecked = "";
                long pkgTime = 0;
                String pkgTimeStr = checkedUpdates.get(updateFile);
                if (pkgTimeStr != null) {
                    int i = pkgTimeStr.indexOf(';');
                    if (i >= 0) {
                        pkgChecked = pkgTimeStr.substring(0, i);
                        pkgTime = getTimeValue(pkgTimeStr.substring(i + 1));
                    }
                }
                if (pkg.equals(pkgChecked)) {
                    int reminder = 1;
                    try {
                        String prop = runtime.getProperty(serverCompName, "updateReminder");
                        if (prop != null && !"".equals(prop)) {
                            try {
                                int num = new Integer(prop);
                                if (num >= 1 && num <= 30) {
                                    reminder = num;
                                }
                            }
                            catch (NumberFormatException e) {
                                // keep default if property is not numeric
                            }
                        }
                    }
                    catch (RuntimeErrorException e) {
                        // keep default if property is not valid
                    }
                    log.debug("updateReminder setting is " + reminder);
                    long currTime = System.currentTimeMillis();
                    if (currTime > pkgTime + reminder * 1000L * 60 * 60 * 24) {
                        // show the update available notice
                        checkDisplayName();
                        view.showUpdatesAvailable(serverDisplayName);
                        // update the timestamps to now
                        for (Map.Entry<String, String> entry : checkedUpdates.entrySet()) {
                            String checkedPkgTimeStr = entry.getValue();
                            int i = checkedPkgTimeStr.indexOf(';');
                            if (i >= 0) {
                                entry.setValue(checkedPkgTimeStr.substring(0, i+1) + currTime);
                                writeCheckedUpdateInfo(entry.getKey(), entry.getValue());
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determine if a package is required, i.e. neither it nor a later version is installed.
     * @param pkg The name of the package to check.
     * @param allPackagesMap  The Map of Properties for repository packages.
     * @return Whether the specified package is required.
     */
    private boolean isPackageRequired(String pkg, Map<String, Properties> allPackagesMap) {
        log.debug("ServerControl.isPackageRequired: packageName=" + pkg);
        if (allPackagesMap.containsKey(pkg)) {
            // the package is already installed
            log.debug("isPackageRequired: " + pkg + " is already installed");
            return false;
        }
        String required = getPackageKey(pkg);
        String reqVersion = getPackageVersion(pkg);
        for (Map.Entry<String, Properties> entry : allPackagesMap.entrySet()) {
            String status = entry.getValue().getProperty(".status");
            if (!status.contains("Removed")) {
                String installed = entry.getKey();
                if (required.equals(getPackageKey(installed))) {
                    // compare versions
                    String installedVersion = getPackageVersion(installed);
                    if (compareVersion(installedVersion, reqVersion) >= 0) {
                        log.debug("isPackageRequired: " + pkg + " is older than an installed package");
                        return false;
                    }
                }
            }
        }
        log.debug("isPackageRequired: " + pkg + " is required");
        return true;
    }

    /**
     * Parse a time value in the format returned by System.currentTimeMillis().
     * @param timeStr The value string to check.
     * @return  If valid, the non-negative time value, otherwise 0.
     */
    private long getTimeValue(String timeStr) {
        if ("".equals(timeStr.trim())) {
            return 0;
        }
        try {
            long value = new Long(timeStr);
            return value >= 0 ? value : 0;
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Get the installed packages map from a list of comma separated property values.
     * @param allPackageProps The list of packages and their status, name, version, update and update package fields.
     * @return The map of installed packages.
     */
    private Map<String, Properties> getAllPackagesMap(String allPackageProps) {
        Map<String, Properties> allPackagesMap = new HashMap<>();
        int k = 0;
        for (;;) {
            int comma0 = allPackageProps.indexOf(',', k);
            if (comma0 == -1) {
                break;
            }
            int comma1 = allPackageProps.indexOf(',', comma0 + 1);
            if (comma1 == -1) {
                break;
            }
            int comma2 = allPackageProps.indexOf(',', comma1 + 1);
            if (comma2 == -1) {
                break;
            }
            int comma3 = allPackageProps.indexOf(',', comma2 + 1);
            if (comma3 == -1) {
                break;
            }
            int comma4 = allPackageProps.indexOf(',', comma3 + 1);
            if (comma4 == -1) {
                break;
            }
            int comma5 = allPackageProps.indexOf(',', comma4 + 1);
            if (comma5 == -1) {
                comma5 = allPackageProps.length();
            }
            String pkg = allPackageProps.substring(k, comma0);
            Properties pkgProps = new Properties();
            pkgProps.setProperty(".package", pkg);
            pkgProps.setProperty(".status", allPackageProps.substring(comma0+1, comma1));
            pkgProps.setProperty(".name", allPackageProps.substring(comma1+1, comma2));
            pkgProps.setProperty(".version", allPackageProps.substring(comma2+1, comma3));
            pkgProps.setProperty(".update", allPackageProps.substring(comma3+1, comma4));
            pkgProps.setProperty(".updatePackage", allPackageProps.substring(comma4+1, comma5));
            allPackagesMap.put(pkg, pkgProps);
            k = comma5 + 1;
        }
        return allPackagesMap;
    }

    /**
     * Get the installed packages map from a list of comma separated property values.
     * @param allPackageProps The list of packages and their name and status fields.
     * @return The map of installed packages.
     */
    private Map<String, Properties> getAllPackageStatusMap(String allPackageProps) {
        Map<String, Properties> allPackageMap = new HashMap<>();
        int k = 0;
        for (;;) {
            int comma0 = allPackageProps.indexOf(',', k);
            if (comma0 == -1) {
                break;
            }
            int comma1 = allPackageProps.indexOf(',', comma0 + 1);
            if (comma1 == -1) {
                break;
            }
            int comma2 = allPackageProps.indexOf(',', comma1 + 1);
            if (comma2 == -1) {
                comma2 = allPackageProps.length();
            }
            String pkg = allPackageProps.substring(k, comma0);
            Properties pkgProps = new Properties();
            pkgProps.setProperty(".package", pkg);
            pkgProps.setProperty(".name", allPackageProps.substring(comma0+1, comma1));
            pkgProps.setProperty(".status", allPackageProps.substring(comma1+1, comma2));
            allPackageMap.put(pkg, pkgProps);
            k = comma2 + 1;
        }
        return allPackageMap;
    }

    /**
     * Get the updates map from a list of comma separated property values.
     * @param allPackageProps The list of packages and their status, name, version, update and update package fields.
     * @return The map of the most recently installed updates.
     */
    private Map<String, Properties> getUpdatesMap(String allPackageProps) {
        Map<String, Properties> updatesMap = new HashMap<>();
        int k = 0;
        for (;;) {
            int comma0 = allPackageProps.indexOf(',', k);
            if (comma0 == -1) {
                break;
            }
            int comma1 = allPackageProps.indexOf(',', comma0 + 1);
            if (comma1 == -1) {
                break;
            }
            int comma2 = allPackageProps.indexOf(',', comma1 + 1);
            if (comma2 == -1) {
                break;
            }
            int comma3 = allPackageProps.indexOf(',', comma2 + 1);
            if (comma3 == -1) {
                break;
            }
            int comma4 = allPackageProps.indexOf(',', comma3 + 1);
            if (comma4 == -1) {
                break;
            }
            int comma5 = allPackageProps.indexOf(',', comma4 + 1);
            if (comma5 == -1) {
                comma5 = allPackageProps.length();
            }
            String upd = allPackageProps.substring(comma4+1, comma5);
            String update = allPackageProps.substring(comma3+1, comma4);
            String status = allPackageProps.substring(comma0+1, comma1);
            if ("".equals(upd) && !"".equals(update) &&
                    (status.contains("Active") || status.contains("Installed"))) {
                String version = allPackageProps.substring(comma2+1, comma3);
                Properties updPkgProps = updatesMap.get(update);
                if (updPkgProps == null || compareVersion(updPkgProps.getProperty(".version"), version) < 0) {
                    // this is a later version than previously seen or the first time
                    Properties pkgProps = new Properties();
                    pkgProps.setProperty(".package", allPackageProps.substring(k, comma0));
                    pkgProps.setProperty(".name", allPackageProps.substring(comma1+1, comma2));
                    pkgProps.setProperty(".version", version);
                    pkgProps.setProperty(".update", allPackageProps.substring(comma3+1, comma4));
                    pkgProps.setProperty(".updatePackage", allPackageProps.substring(comma4+1, comma5));
                    updatesMap.put(update, pkgProps);
                }
            }
            k = comma5 + 1;
        }
        return updatesMap;
    }

    /**
     * Get the checked updates map.
     * @param updatesMap The map of installed updates, or null.
     * @return The Map of checked updates that are currently installed.
     * @throws RuntimeErrorException
     */
    public Map<String, String> readCheckedUpdates(Map<String, Properties> updatesMap)
    throws RuntimeErrorException
    {
        String allUpdateProps;
        if (isLocal) {
            allUpdateProps = context.getProperty("checkedUpdates", comp);
        }
        else {
            allUpdateProps = runtime.getProperty(serverCompName, "checkedUpdates");
        }
        if (allUpdateProps == null) {
            allUpdateProps = "";
        }
        else {
            allUpdateProps = allUpdateProps.trim();
        }
        log.debug("ServerControl.readCheckedUpdates: checkedUpdates=" + allUpdateProps);
        Map<String, String> checkedUpdates = new HashMap<>();
        int k = 0;
        do {
            int aStart = allUpdateProps.indexOf('\n', k);
            if (aStart == -1) {
                break;
            }
            int aEnd = allUpdateProps.indexOf('\n', aStart + 1);
            if (aEnd == allUpdateProps.length()-1) {
                break;
            }
            if (aEnd == -1) {
                aEnd = allUpdateProps.length();
            }
            String updateFile = allUpdateProps.substring(k, aStart);
            log.debug("found checkedUpdates entry for " + updateFile);
            if (updatesMap != null) {
                // check if installed update is still active
                if (updatesMap.containsKey(updateFile)) {
                    String mapValue = allUpdateProps.substring(aStart + 1, aEnd);
                    log.debug("adding update to checkedUpdatesMap: updFile=" + updateFile + " lastOffer=" + mapValue);
                    checkedUpdates.put(updateFile, mapValue);
                }
                else {
                    // delete the entry
                    writeCheckedUpdateInfo(updateFile, "");
                }
            }
            if (aEnd == allUpdateProps.length()) {
                break;
            }
            k = aEnd + 1;
        } while (true);
        return checkedUpdates;
    }

    /**
     * Save the update info.
     * @param updateFile The update file.
     * @param updateInfo The update info.
     * @throws RuntimeErrorException
     */
    public void writeCheckedUpdateInfo(String updateFile, String updateInfo)
    throws RuntimeErrorException
    {
        log.debug("ServerControl.writeCheckedUpdateInfo: updateFile=" + updateFile + " updateInfo=" + updateInfo);
        String err;
        if (isLocal) {
            err = context.saveProperty("checkedUpdates\n" + updateFile, updateInfo, comp);
        }
        else {
            err = runtime.saveProperty(serverCompName, "checkedUpdates\n" + updateFile, updateInfo);
        }
        if (!"".equals(err)) {
            // no further action
            log.warning("writeCheckedUpdateInfo: " + err);
        }
    }

    /**
     * Initiate task to check for available updates and display them.
     * @return Error message if unsuccessful, otherwise null.
     * @throws RuntimeErrorException
     */
    public String showUpdates() throws RuntimeErrorException
    {
        log.debug("ServerControl: showUpdates action");
        if (compareVersion("0.6.1", runtimeVersion) <= 0 && !runtime.isShutdown()) {
            checkDisplayName();
            ArrayList<String> updateNames = new ArrayList<>();
            String err = getUpdateNames(updateNames);
            // show the updates
            view.showUpdates(serverDisplayName, updateNames);
            return err;
        }
        return null;
    }

    /**
     * Request the server to start or stop sending log updates for the local client.
     * @param logUpdates True if log updates are required.
     */
    public void setLogUpdates(boolean logUpdates) {
        log.debug("ServerControl: setLogUpdates action, logUpdates=" + logUpdates);
        this.logUpdates = logUpdates;
        if (null != runtime) {
            runtime.setLogUpdates(logUpdates);
        }
    }

    /**
     * Set a component property if its value has changed.
     * @param propName The property path, consisting of the property name preceded by the optional component name.
     * A component name is not required for operations on the LansaLor component.
     * @param value The property value.
     * @return Error message, or the empty string.
     * @throws RuntimeErrorException
     */
    public String setProperty(String propName, String value)
    throws RuntimeErrorException
    {
        log.debug("ServerControl: setProperty action");
        if (!runtime.isShutdown()) {
            String compName = serverCompName;
            String propPath;
            if (propName.charAt(0) == '.') {
                // handle transient property
                compName = null;
                propPath = propName.substring(1);
            }
            else {
                // handle both persistent and transient properties
                int dot = propName.indexOf('.');
                if (dot > 0) {
                    compName = propName.substring(0, dot);
                    propPath = propName.substring(dot + 1);
                }
                else {
                    propPath = propName;
                }
            }
            String oldValue = runtime.getProperty(compName, propPath);
            if (null == oldValue) {
                oldValue = "";
            }
            if (!value.equals(oldValue)) {
                // the property value has changed
                return runtime.setProperty(compName, propPath, value);
            }
        }
        return "";
    }

    /**
     * Save a component property if its value has changed.
     * @param propName The property path, consisting of the property name preceded by the optional component name.
     * A component name is not required for operations on the LansaLor component.
     * @param value The property value.
     * @return Error message, or the empty string.
     * @throws RuntimeErrorException
     */
    public String saveProperty(String propName, String value)
    throws RuntimeErrorException
    {
        log.debug("ServerControl: saveProperty action");
        if (!runtime.isShutdown()) {
            String compName = serverCompName;
            String propPath;
            if (propName.charAt(0) == '.') {
                // handle transient property
                compName = null;
                propPath = propName.substring(1);
            }
            else {
                // handle both persistent and transient properties
                int dot = propName.indexOf('.');
                if (dot > 0) {
                    compName = propName.substring(0, dot);
                    propPath = propName.substring(dot + 1);
                }
                else {
                    propPath = propName;
                }
            }
            String oldValue = runtime.getProperty(compName, propPath);
            if (null == oldValue) {
                oldValue = "";
            }
            if (!value.equals(oldValue)) {
                // the property value has changed
                return runtime.saveProperty(compName, propPath, value);
            }
        }
        return "";
    }

    /**
     * Get a property.
     * @param propName The property path, consisting of the property name preceded by the optional component name.
     * A component name is not required for operations on the LansaLor component.
     * @return  The property value, or the empty string if not found.
     * @throws RuntimeErrorException
     */
    public String getProperty(String propName)
    throws RuntimeErrorException
    {
        log.debug("ServerControl: getProperty action");
        if (!runtime.isShutdown()) {
            String compName = serverCompName;
            String propPath;
            if (propName.charAt(0) == '.') {
                // handle transient property
                compName = null;
                propPath = propName.substring(1);
            }
            else {
                // handle both persistent and transient properties
                int dot = propName.indexOf('.');
                if (dot > 0) {
                    compName = propName.substring(0, dot);
                    propPath = propName.substring(dot + 1);
                }
                else {
                    propPath = propName;
                }
            }
            String value = runtime.getProperty(compName, propPath);
            if (null == value) {
                value = "";
            }
            return value;
        }
        return "";
    }

    /**
     * Get the list of available packages that are valid and not yet installed.
     * @param pkgNames Filled with package names.
     * @return Error message if unsuccessful, otherwise null.
     * @throws RuntimeErrorException
     */
    public String getAvailablePackages(ArrayList<String> pkgNames)
    throws RuntimeErrorException
    {
        String url = LANSALOR_URL_PREFIX + "packages/packages.properties";
        Properties props = new Properties();
        String err = urlLoadProperties(url, props);
        if (err != null) {
            return err;
        }
        // check the packages list
        String packages = props.getProperty(".packages");
        if (null == packages || "".equals(packages)) {
            return null;
        }

        Map<String, Properties> allPackagesMap;
        if (compareVersion("0.6.105", runtimeVersion) <= 0) {
            String allPackageProps = runtime.getAllPackageProperties(".name,.version,.update,.updatePackage");
            log.debug("ServerControl.getAvailablePackages: allPackages=" + allPackageProps);
            allPackagesMap = getAllPackagesMap(allPackageProps);
        }
        else {
            String allPackageProps = runtime.getAllPackageStatus();
            log.debug("ServerControl.getAvailablePackages: allPackageStatus=" + allPackageProps);
            allPackagesMap = getAllPackageStatusMap(allPackageProps);
        }

        for (int i = 0; i < packages.length(); ) {
            int j = packages.indexOf(',', i);
            if (j == -1) {
                j = packages.length();
            }
            String pkgName = packages.substring(i, j).trim();
            if (pkgName.endsWith(".jmpkg")) {
                pkgName = pkgName.substring(0, pkgName.length() - 6);
            }
            url = LANSALOR_URL_PREFIX + "packages/" + pkgName + ".jmpkg";
            props = new Properties();
            err = urlLoadProperties(url, props);
            if (err != null) {
                return err;
            }
            // validate the package
            if (validatePackage(pkgName, props) && isPackageRequired(pkgName, allPackagesMap)) {
                // add it to the list of packages to be installed
                pkgNames.add(pkgName);
            }
            i = j + 1;
        }

        return null;
    }

    /**
     * Install the specified package into the package repository from the package site.
     * @param pkgName The package file name.
     * @param noCache Use a local proxy to avoid caching if true.
     * @throws RuntimeErrorException
     */
    public void installPackage(String pkgName, boolean noCache)
    throws RuntimeErrorException
    {
        String pkgUrl = LANSALOR_URL_PREFIX + "packages/";
        String libUrl = LANSALOR_URL_PREFIX + "modules/";
        if (noCache) {
            HTTPContext http = null;
            try {
                http = context.getService("org.jminim.lib.HTTPService", HTTPContext.class);
                String path = "minimproxy" + getUniqueIndex();
                http.setPath(path, new ProxyRequestHandler(http, LANSALOR_URL_PREFIX, programName+"/"+programVersion, log));
                String addr = context.getService("org.jminim.lib.OhNetService", OhNetActions.class).getControlPointInetAddress().getHostAddress();
                pkgUrl = "http://" + addr + ":" + http.getPort() + "/" + path + "/packages/";
                libUrl = "http://" + addr + ":" + http.getPort() + "/" + path + "/modules/";
                // the proxy must stay available while the package is installed
                runtime.installPackage(pkgName, pkgUrl, libUrl);
            }
            finally {
                if (null != http) {
                    http.dispose();
                }
            }
        }
        else {
            runtime.installPackage(pkgName, pkgUrl, libUrl);
        }
    }

    /**
     * Check the package license if one is defined.
     * @param pkgName The package name.
     * @return Error message if unsuccessful, otherwise null.
     */
    public String checkPackageLicense(String pkgName) {
        String url = LANSALOR_URL_PREFIX + "packages/" + pkgName + ".jmpkg";
        Properties props = new Properties();
        String err = urlLoadProperties(url, props);
        if (err != null) {
            return err;
        }
        String licenseText = props.getProperty(".license");
        if (licenseText != null) {
            return view.approvePackageLicense(pkgName, licenseText) ? null :
                "Package license was not accepted.";
        }
        return null;
    }

    /**
     * Check if the server specific license must be accepted.
     * @return true if the server script can continue.
     */
    public boolean checkServerLicense() {
        if (!serverLicenseAccepted) {
            if (serverCompName == null) {
                return true;
            }
            // check the server license, and compare with accepted license if present
            String lansalorLicense = null;
            try {
                lansalorLicense = runtime.getProperty(serverCompName, "license");
            } catch (RuntimeErrorException e) {}
            if (lansalorLicense == null || "".equals(lansalorLicense)) {
                // no license defined
                serverLicenseAccepted = true;
                return true;
            }
            if (serverLicenseVersion == null || "".equals(serverLicenseVersion)) {
                try {
                    serverLicenseVersion = runtime.getProperty(serverCompName, "licenseVersion");
                } catch (RuntimeErrorException e) {}
            }
            if (serverLicenseVersion == null || "".equals(serverLicenseVersion)) {
                // no license version defined - ignore it
                return true;
            }
            serverLicenseAccepted = lansalorLicense.equals(serverLicenseVersion);
        }
        return serverLicenseAccepted;
    }

    /**
     * Accept the server specific license.
     */
    public void setServerLicenseAccepted() {
        serverLicenseAccepted = true;
        // save the new value if required
        if (serverCompName != null && serverLicenseVersion != null && !"".equals(serverLicenseVersion)) {
            String err = "";
            try {
                err = runtime.saveProperty(serverCompName, "license", serverLicenseVersion);
            } catch (RuntimeErrorException e) {}
            if (!"".equals(err)) {
                // no further action
                log.warning("setServerLicenseAccepted: " + err);
            }
        }
    }

    /**
     * Get the list of update package names available from the package repository.
     * @param updateNames Filled with update names.
     * @return Error message if unsuccessful, otherwise null.
     * @throws RuntimeErrorException
     */
    public String getUpdateNames(ArrayList<String> updateNames)
    throws RuntimeErrorException
    {
        // get the list of package updates from the package repository
        log.debug("getUpdateNames: getting update list");
        if (compareVersion("0.6.1", runtimeVersion) <= 0) {
            String allPackageProps = runtime.getAllPackageProperties(".name,.version,.update,.updatePackage");
            log.debug("ServerControl.getUpdateNames: allPackages=" + allPackageProps);
            Map<String, Properties> allPackagesMap = getAllPackagesMap(allPackageProps);
            Map<String, Properties> updatesMap = getUpdatesMap(allPackageProps);
            // check all updates in the repository
            for (String updateFile : updatesMap.keySet()) {
                Properties pkgProps = null;
                try {
                    pkgProps = getUpdatePackageProperties(updateFile);
                } catch (RepositoryException e) {
                    log.debug(e.getMessage());
                    return e.getMessage();
                }
                String pkgName = pkgProps.getProperty(".package");
                if (validatePackage(pkgName, pkgProps) && isPackageRequired(pkgName, allPackagesMap)) {
                    updateNames.add(pkgName);
                }
            }
        }
        log.debug("getUpdateNames: returned updateNames=" + updateNames);
        if (updateNames.size() == 0) {
            return "All packages are up to date";
        }
        return null;
    }

    /**
     * Validate the package requires and conflicts.
     * @param name The package name.
     * @param pkgProps The package Properties.
     * @return true if the package is valid.
     * @throws RuntimeErrorException
     */
    private boolean validatePackage(String name, Properties pkgProps)
    throws RuntimeErrorException
    {
        String requires = pkgProps.getProperty(".requires", "");
        String conflict = pkgProps.getProperty(".conflict", "");
        try {
            if (compareVersion("0.6.1", runtimeVersion) <= 0) {
                runtime.checkPackage(name, requires, conflict);
                return true;
            }
            // use a local check for earlier runtime versions
            log.debug("validatePackage: doing local check for package " + name + " requires=" + requires);
            if (!name.startsWith("minimstreamer-0.3.")) {
                return false;
            }
            // return false if requires contains {ge}lansalor-0.8.
            if (!requires.contains("{ge}lansalor-0.8.")) {
                return true;
            }
            return false;
        } catch (RuntimeActionException e) {
            return false;
        }
    }

    private void fatalError(Throwable e) {
        if (e instanceof ActionException) {
            throw (ActionException) e;
        }
        else {
            log.reportException(e);
            throw new ActionException(e);
        }
    }

    private synchronized int getUniqueIndex() {
        return ++uniqueIndex;
    }

    private void checkServerComponent(String compName, String serviceId, String contextName) {
        // check for lansalor
        if (serverContextName == null) {
            if ("com.lansalor.Server".equals(serviceId)) {
                log.debug("ServerControl: monitoring component " + compName + ", context " + contextName);
                serverCompName = compName;
                serverContextName = contextName;
            }
        }
    }

    // get the display name and adjust message identifiers
    private void checkDisplayName() {
        // look for name update for lansalor
        if (serverDisplayName == SERVER_NAME && serverCompName != null) {
            try {
                String displayName = runtime.getProperty(serverCompName, "displayName");
                if (null != displayName && !"".equals(displayName)) {
                    serverDisplayName = displayName;
                    setMessages(displayName);
                }
            }
            catch (RuntimeErrorException e) {
                // ignore
            }
        }
    }

    // get the server UDN
    private String getServerUDN() {
        if (serverUDN == null && serverCompName != null) {
            try {
                serverUDN = runtime.getProperty(serverCompName, "udn");
            }
            catch (RuntimeErrorException e) {
                // ignore
            }
        }
        return serverUDN;
    }

    /**
     * Read the update file from the package site and return the package name.
     * @param updateFile The update file name.
     * @return The name of the update package.
     * @throws RepositoryException
     */
    private String getUpdatePackage(String updateFile)
    throws RepositoryException
    {
        log.debug("getUpdatePackage: updateFile=" + updateFile);
        String url = LANSALOR_URL_PREFIX + "updates/" + updateFile;
        Properties props = new Properties();
        String err = urlLoadProperties(url, props);
        if (err != null) {
            throw new RepositoryException(err);
        }
        // check the current file field
        String pkg = props.getProperty(".current", "").trim();
        if ("".equals(pkg)) {
            throw new RepositoryException("Incorrect data at URL: " + url);
        }
        if (pkg.endsWith(".jmpkg")) {
            pkg = pkg.substring(0, pkg.length() - 6);
        }
        return pkg;
    }

    private Properties getUpdatePackageProperties(String update) throws RepositoryException {
        log.debug("getUpdatePackageProperties: updateFile=" + update);
        String pkg = getUpdatePackage(update);
        String pkgUrl = LANSALOR_URL_PREFIX + "packages/" + pkg + ".jmpkg";
        Properties pkgProps = new Properties();
        String err = urlLoadProperties(pkgUrl, pkgProps);
        if (err != null) {
            throw new RepositoryException(err);
        }
        pkgProps.setProperty(".package", pkg);
        return pkgProps;
    }

    // Compare versions in the format major.minor.fix. Empty parts of the
    // version ids are treated as zeros. The views use it for the runtime version too.
    int compareVersion(String v1, String v2) {
        for (int i = 0, j = 0; ; ) {
            int k = v1.indexOf('.', i);
            if (k == -1) {
                k = v1.length();
            }
            int l = v2.indexOf('.', j);
            if (l == -1) {
                l = v2.length();
            }
            String s1 = v1.substring(i, k);
            String s2 = v2.substring(j, l);
            int n1 = 0;
            int n2 = 0;
            try {
                if (!"".equals(s1)) {
                    n1 = new Integer(s1);
                }
                if (!"".equals(s2)) {
                    n2 = new Integer(s2);
                }
            }
            catch (NumberFormatException e) {
                log.error("ServerControl.compareVersion: comparison failure for " + v1 + " and " + v2);
            }
            if (n1 != n2) {
                return n1 - n2;
            }
            if (k == v1.length()) {
                if (l == v2.length()) {
                    return 0;
                }
                return -1;
            }
            if (l == v2.length()) {
                return 1;
            }
            i = k + 1;
            j = l + 1;
        }
    }

    private static String getPackageKey(String pkg) {
        return pkg.substring(0, pkg.lastIndexOf('-') + 1) + "*";
    }

    private static String getPackageVersion(String pkg) {
        int i = pkg.lastIndexOf('-');
        if (i <= 0 || i >= pkg.length() - 1) {
            return null;
        }
        String version = pkg.substring(i + 1, pkg.length());
        // check for any invalid characters
        for (int k = 0; k < version.length(); ++k) {
            char ch = version.charAt(k);
            if (ch != '.' && (ch < '0' || ch > '9')) {
                return null;
            }
        }
        return version;
    }

    private String urlLoadProperties(String urlStr, Properties props) {
        String udn = getServerUDN();
        URL url;
        try {
            url = new URL(udn != null ? urlStr + "?udn=" + udn : urlStr);
        }
        catch (Exception e) {
            log.debug("urlLoadProperties new URL: " + e);
            return "Incorrect URL: " + urlStr;
        }
        HttpURLConnection connection;
        int responseCode;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", programName+"/"+programVersion);
            connection.connect();
            responseCode = connection.getResponseCode();
        }
        catch (IOException e) {
            log.debug("urlLoadProperties openConnection: " + e);
            return "Resource not available: " + urlStr;
        }
        if (HttpURLConnection.HTTP_OK != responseCode) {
            log.debug("urlLoadProperties: connection response code " + responseCode);
            return "Resource not available: " + urlStr;
        }
        InputStream iStream = null;
        try {
            iStream = connection.getInputStream();
            iStream = new BufferedInputStream(iStream);
        }
        catch (IOException e) {
            log.debug("urlLoadProperties getInputStream: " + e);
            try {
                if (iStream != null) {
                    iStream.close();
                }
            }
            catch (IOException e1) {
            }
            return "Error opening stream: " + urlStr;
        }
        BufferedReader aReader = new BufferedReader(new InputStreamReader(iStream));
        try {
            props.load(aReader);
        }
        catch (IOException e) {
            log.debug("urlLoadProperties load: " + e);
            return "Error reading properties: " + urlStr;
        }
        finally {
            try {
                aReader.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
