// Stand-in for the component runtime (the host program, which is not served): contexts of components
// that start and stop with the RuntimeEvents they cause, component properties (seeded from
// runtime.properties, saved ones kept in the data folder), the log text, the package repository
// and the action threads. It is the RuntimeProxy of itself; actions() is its local RuntimeActions.
package org.jminim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

public class RuntimeHost implements RuntimeProxy {
    /** The version that runtimes started from now on report; a test may start one of another version. */
    public static String VERSION = "0.6.110";

    final Properties systemProperties = new Properties();
    final PrintStream out;
    final BufferedReader in;
    public final Log log = new Log(this);
    public final Context context = new Context(this);
    private final File dataDir;
    private final Map<String, Map<String, String>> properties = new LinkedHashMap<>();
    private final Properties saved = new Properties();
    private final Map<String, Component> components = new LinkedHashMap<>();
    private final Map<String, String> contextStates = new LinkedHashMap<>();
    /** True while relaunchRuntime starts the contexts again (on the events thread). */
    boolean relaunching;
    private final List<RuntimeEvents> listeners = new CopyOnWriteArrayList<>();
    private final List<RuntimeEvents> localListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> exitListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> shutdownListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "runtime events"));
    private final ExecutorService actions = Executors.newSingleThreadExecutor(r -> daemon(r, "action"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "timer action"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "async"));
    private final StringBuilder logText = new StringBuilder();
    private final HttpServer http;
    final PackageRepository repository;
    private int logStart;
    private volatile boolean logUpdates;
    private boolean logUpdatePending;
    private volatile boolean shutdown;
    private String errorInfo;

    /**
     * @param seed properties resource: "comp.name=value", ".name=value" for the runtime's own
     * @param repositorySeed properties resource with the installed packages (see PackageRepository)
     * @param dataDir folder where saved properties and the package repository are kept
     */
    public RuntimeHost(String programName, String seed, String repositorySeed, File dataDir, InputStream in, PrintStream out) throws IOException {
        this.out = out;
        this.in = new BufferedReader(new java.io.InputStreamReader(in));
        this.dataDir = dataDir;
        dataDir.mkdirs();
        systemProperties.setProperty(".programName", programName);
        systemProperties.setProperty(".version", VERSION);
        systemProperties.setProperty(".noPrompt", System.getProperty("jminim.noPrompt", "false"));
        Properties seeded = new Properties();
        try (InputStream s = RuntimeHost.class.getResourceAsStream(seed)) {
            seeded.load(s);
        }
        File savedFile = new File(dataDir, "saved.properties");
        if (savedFile.exists()) {
            try (InputStream s = new FileInputStream(savedFile)) {
                saved.load(s);
            }
        }
        seeded.putAll(saved);
        for (String key : seeded.stringPropertyNames()) {
            String comp = key.startsWith(".") ? "" : key.substring(0, key.indexOf('.'));
            props(comp).put(key.substring(comp.length() + 1), seeded.getProperty(key));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
        repository = new PackageRepository(this, repositorySeed, new File(dataDir, "repository.properties"));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Adds a component to a context; the context starts with startContext. */
    public void addComponent(Component comp) {
        components.put(comp.name, comp);
        contextStates.putIfAbsent(comp.contextName, "initial");
    }

    /** Runs r when the runtime exits, before it is shut down: the host disposes its components there. */
    public void addExitListener(Runnable r) {
        exitListeners.add(r);
    }

    /** Runs r once the runtime is shut down. */
    public void addShutdownListener(Runnable r) {
        shutdownListeners.add(r);
    }

    public RuntimeActions actions() {
        return localActions;
    }

    Object getService(String name) {
        switch (name) {
            case "org.jminim.lib.RuntimeService": return localActions;
            case "org.jminim.lib.HTTPService": return new org.jminim.lib.HTTPContext(http);
            case "org.jminim.lib.OhNetService": return new org.jminim.lib.OhNetActions();
            default: return null;
        }
    }

    private synchronized Map<String, String> props(String comp) {
        return properties.computeIfAbsent(comp == null ? "" : comp, k -> new LinkedHashMap<>());
    }

    String getPlatformProperty(String name) {
        return props("").get(name);
    }

    String readProperty(String comp, String name) {
        String value = props(comp).get(name);
        return value == null ? "" : value;
    }

    /** Sets (and with save, keeps) a property; a name "key\nentry" sets one entry of a map property. */
    synchronized String writeProperty(String comp, String name, String value, boolean save) {
        Component c = components.get(comp);
        String err = c instanceof ServerComponent ? ((ServerComponent) c).validate(name, value) : "";
        if (!"".equals(err)) {
            return err;
        }
        if ((name.equals("port") || name.equals("delayStart")) && !value.matches("\\d*")) {
            return "Incorrect value for " + name + ": " + value;
        }
        int nl = name.indexOf('\n');
        if (nl >= 0) {
            String key = name.substring(0, nl);
            Map<String, String> map = new LinkedHashMap<>();
            String[] lines = readProperty(comp, key).split("\n");
            for (int i = 0; i + 1 < lines.length; i += 2) {
                map.put(lines[i], lines[i + 1]);
            }
            map.remove(name.substring(nl + 1));
            if (!"".equals(value)) {
                map.put(name.substring(nl + 1), value);
            }
            StringBuilder s = new StringBuilder();
            map.forEach((k, v) -> s.append(k).append('\n').append(v).append('\n'));
            name = key;
            value = s.toString();
        }
        props(comp).put(name, value);
        if (save) {
            saved.setProperty((comp == null ? "" : comp) + "." + name, value);
            try (FileOutputStream s = new FileOutputStream(new File(dataDir, "saved.properties"))) {
                saved.store(s, null);
            } catch (IOException e) {
                return "Unable to save property " + name + ": " + e.getMessage();
            }
        }
        return "";
    }

    synchronized void appendLog(String text) {
        logText.append(text);
        if (logUpdates && !logUpdatePending) {
            logUpdatePending = true;
            events.execute(() -> {
                int length;
                synchronized (RuntimeHost.this) {
                    logUpdatePending = false;
                    length = logText.length();
                }
                deliver(l -> l.logUpdate(length));
            });
        }
    }

    private void deliver(Consumer<RuntimeEvents> event) {
        for (RuntimeEvents l : listeners) {
            try {
                event.accept(l);
            } catch (ActionException e) {
                // already reported
            } catch (Throwable e) {
                log.reportException(e);
            }
        }
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (ActionException e) {
            // already reported
        } catch (Throwable e) {
            log.reportException(e);
        }
    }

    private void doStart(String ctx) {
        if (!contextStates.containsKey(ctx) || "running".equals(contextStates.get(ctx))) {
            return;
        }
        contextStates.put(ctx, "starting");
        deliver(l -> l.contextStarting(ctx));
        for (Component c : components.values()) {
            if (!c.contextName.equals(ctx)) {
                continue;
            }
            deliver(l -> l.componentStarting(c.name, c.serviceId, ctx));
            if (c instanceof ServerComponent) {
                String error;
                try {
                    error = ((ServerComponent) c).start(this);
                } catch (Exception e) {
                    errorInfo = e.getMessage();
                    log.error(errorInfo);
                    contextStates.put(ctx, "failed");
                    deliver(l -> l.componentFailed(c.name, c.serviceId, ctx));
                    deliver(l -> l.contextFailed(ctx));
                    return;
                }
                if (error != null) {
                    errorInfo = error;
                    log.error(error);
                    deliver(l -> l.componentError(c.name, c.serviceId, ctx));
                    contextStates.put(ctx, "running");
                    doStop(ctx);
                    return;
                }
            }
            deliver(l -> l.componentRunning(c.name, c.serviceId, ctx));
        }
        contextStates.put(ctx, "running");
        deliver(l -> l.contextRunning(ctx));
    }

    private void doStop(String ctx) {
        String state = contextStates.get(ctx);
        if (!"running".equals(state) && !"failed".equals(state)) {
            return;
        }
        deliver(l -> l.contextStopping(ctx));
        for (Component c : components.values()) {
            if (c.contextName.equals(ctx)) {
                deliver(l -> l.componentStopping(c.name, c.serviceId, ctx));
                if (c instanceof ServerComponent) {
                    ((ServerComponent) c).stop();
                }
                deliver(l -> l.componentStopped(c.name, c.serviceId, ctx));
            }
        }
        contextStates.put(ctx, "stopped");
        deliver(l -> l.contextStopped(ctx));
    }

    void componentError(Component comp, String info) {
        events.execute(() -> {
            errorInfo = info;
            deliver(l -> l.componentError(comp.name, comp.serviceId, comp.contextName));
        });
    }

    // RuntimeProxy

    @Override
    public void addEventListener(RuntimeEvents listener) {
        addListener(listener, false);
    }

    private void addListener(RuntimeEvents listener, boolean local) {
        events.execute(() -> {
            listeners.add(listener);
            if (local) {
                localListeners.add(listener);
                listener.listenerAdded(localActions);
            }
            listener.listenerAdded(this);
            for (Component c : components.values()) {
                String state = contextStates.get(c.contextName);
                if ("running".equals(state)) {
                    listener.componentRunning(c.name, c.serviceId, c.contextName);
                } else if ("stopped".equals(state)) {
                    listener.componentStopped(c.name, c.serviceId, c.contextName);
                }
            }
            contextStates.forEach((ctx, state) -> {
                if ("running".equals(state)) {
                    listener.contextRunning(ctx);
                } else if ("stopped".equals(state)) {
                    listener.contextStopped(ctx);
                }
            });
            listener.startupComplete();
        });
    }

    @Override
    public void removeEventListener(RuntimeEvents listener) {
        localListeners.remove(listener);
        if (listeners.remove(listener)) {
            events.execute(listener::listenerRemoved);
        }
    }

    @Override
    public String getRuntimeVersion() {
        return VERSION;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public void startContext(String contextName) {
        events.execute(() -> doStart(contextName));
    }

    @Override
    public void stopContext(String contextName) {
        events.execute(() -> doStop(contextName));
    }

    @Override
    public void stopRuntime() {
        events.execute(() -> {
            if (shutdown) {
                return;
            }
            for (String ctx : new ArrayList<>(contextStates.keySet())) {
                doStop(ctx);
            }
            // a remote listener learns of the exit from its Observer instead
            for (RuntimeEvents l : localListeners) {
                run(l::runtimeExit);
            }
            exitListeners.forEach(this::run);
            shutdown = true;
            http.stop(0);
            shutdownListeners.forEach(Runnable::run);
        });
    }

    @Override
    public void relaunchRuntime() {
        events.execute(() -> {
            List<String> contexts = new ArrayList<>(contextStates.keySet());
            for (String ctx : contexts) {
                doStop(ctx);
            }
            repository.applyPending();
            log.info("runtime relaunched");
            relaunching = true;
            for (String ctx : contexts) {
                doStart(ctx);
            }
            relaunching = false;
        });
    }

    @Override
    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String getAboutInfo() {
        String program = systemProperties.getProperty(".programName");
        return program + " " + repository.getVersion(program) + "\n"
            + "Runtime version " + VERSION + "\n"
            + "Java " + System.getProperty("java.version") + " on " + System.getProperty("os.name") + "\n";
    }

    @Override
    public String getHostAndPort() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public synchronized int getLogDataLength() {
        return logText.length();
    }

    @Override
    public synchronized String getLogData(int start, int length) {
        int from = Math.max(0, Math.min(start, logText.length()));
        return logText.substring(from, Math.min(logText.length(), from + Math.max(0, length)));
    }

    @Override
    public synchronized int getLogStart() {
        return logStart;
    }

    @Override
    public void setLogStart(int start) {
        synchronized (this) {
            logStart = start;
        }
        events.execute(() -> deliver(l -> l.logUpdateStart(start)));
    }

    @Override
    public void setLogUpdates(boolean logUpdates) {
        this.logUpdates = logUpdates;
    }

    @Override
    public String getProperty(String comp, String name) {
        return readProperty(comp, name);
    }

    @Override
    public String setProperty(String comp, String name, String value) {
        return writeProperty(comp, name, value, false);
    }

    @Override
    public String saveProperty(String comp, String name, String value) {
        return writeProperty(comp, name, value, true);
    }

    @Override
    public String getComponentStatus(String comp) {
        Component c = components.get(comp);
        return c == null ? "" : contextStates.get(c.contextName);
    }

    @Override
    public String getAllPackageProperties(String propList) {
        return repository.getAllPackageProperties(propList);
    }

    @Override
    public String getAllPackageStatus() {
        return repository.getAllPackageStatus();
    }

    @Override
    public String getAllModuleStatus() {
        return repository.getAllModuleStatus();
    }

    @Override
    public void installPackage(String pkgName, String pkgUrl, String libUrl) throws RuntimeErrorException {
        repository.install(pkgName, pkgUrl, libUrl);
    }

    @Override
    public void removePackage(String pkg) throws RuntimeErrorException {
        repository.remove(pkg);
    }

    @Override
    public void undoPackage(String pkg) throws RuntimeErrorException {
        repository.undo(pkg);
    }

    @Override
    public void checkPackage(String name, String requires, String conflict) throws RuntimeErrorException {
        repository.check(name, requires, conflict);
    }

    private final RuntimeActions localActions = new RuntimeActions() {
        public boolean isShutdown() {
            return shutdown;
        }

        public void stopRuntime() {
            RuntimeHost.this.stopRuntime();
        }

        public void relaunchRuntime() {
            RuntimeHost.this.relaunchRuntime();
        }

        public void addEventListener(RuntimeEvents listener) {
            addListener(listener, true);
        }

        public void runAction(Runnable action) {
            actions.execute(() -> run(action));
        }

        public void runAction(Runnable action, long time) {
            timer.schedule(() -> run(action), Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }

        public void runAsync(Runnable action) {
            async.execute(() -> run(action));
        }

        public String getAboutInfo() {
            return RuntimeHost.this.getAboutInfo();
        }
    };
}
