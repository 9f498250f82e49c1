// Stand-in for the host program's start: builds the runtime with the media server component, starts
// the package site and points lansalor.urlPrefix at it, then creates and starts the library's own
// classes: "console" (ServerControl + ServerConsole) or "tray" (ServerControl + TrayControl), and
// with --watch the same UIs in watch mode over two discovered stand-in servers.
package org.jminim;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jminim.lib.Console;
import org.jminim.lib.ConsoleService;
import org.jminim.lib.Observer;

public final class Launcher {
    public final RuntimeHost runtime;
    public final List<RuntimeHost> servers = new ArrayList<>();
    public Object control;
    public Object ui;
    private Observer observer;
    private final CountDownLatch exited = new CountDownLatch(1);

    private Launcher(RuntimeHost runtime) {
        this.runtime = runtime;
    }

    /** The host disposes the UI when its runtime shuts down, then lets main exit. */
    private Launcher started() {
        runtime.addExitListener(() -> {
            try {
                ui.getClass().getMethod("dispose").invoke(ui);
            } catch (ReflectiveOperationException e) {
                runtime.log.reportException(e);
            }
        });
        runtime.addShutdownListener(exited::countDown);
        return this;
    }

    private static Object create(String type, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : Class.forName("com.lansalor.lib." + type).getConstructors()) {
            Class<?>[] params = c.getParameterTypes();
            if (params.length == args.length && params[0].isInstance(args[0])) {
                return c.newInstance(args);
            }
        }
        throw new IllegalArgumentException(type);
    }

    private static ConsoleService service() {
        return new ConsoleService() {
            public void replace(Console old, Console replacement) {
                old.dispose();
                replacement.init(this);
            }
        };
    }

    /** Starts "console" or "tray", in watch mode or with a local server, keeping its data in dataDir. */
    public static Launcher start(String mode, boolean watch, File dataDir, InputStream in, PrintStream out) throws Exception {
        if (System.getProperty("lansalor.urlPrefix") == null) {
            System.setProperty("lansalor.urlPrefix", PackageSite.start());
        }
        Launcher l = new Launcher(new RuntimeHost(watch ? "MinimWatch" : "LansaLor",
            watch ? "/watch.properties" : "/runtime.properties", watch ? "/watch-repository.properties" : "/repository.properties", new File(dataDir, watch ? "watch" : "server"), in, out));
        Component comp = new Component(mode, "org.jminim.lib." + mode, mode);
        l.runtime.addComponent(comp);
        if (watch) {
            l.runtime.addComponent(new Component("minimwatch", "org.jminim.Watch", "watch"));
            for (String name : new String[] {"Server A", "Server B"}) {
                l.addServer(name, dataDir, out);
            }
            l.observer = new Observer(l.servers);
            if (mode.equals("tray")) {
                l.ui = create("TrayControl", l.runtime.log, l.runtime.context, comp);
                l.ui.getClass().getMethod("createAndShowTrayView", Observer.class).invoke(l.ui, l.observer);
            } else {
                l.ui = create("ServerConsole", l.observer, l.runtime.log, l.runtime.context, comp);
                ((Console) l.ui).init(service());
            }
            l.runtime.startContext("watch");
            return l.started();
        }
        ServerComponent server = new ServerComponent("lansalor", "lansalor");
        l.runtime.addComponent(server);
        l.control = create("ServerControl", l.runtime.log, l.runtime.context, comp);
        server.setControl(l.control);
        if (mode.equals("tray")) {
            l.ui = create("TrayControl", l.runtime.log, l.runtime.context, comp);
            l.ui.getClass().getMethod("createAndShowTrayView", l.control.getClass()).invoke(l.ui, l.control);
            l.runtime.actions().addEventListener((RuntimeEvents) l.control);
        } else {
            l.ui = create("ServerConsole", l.control, l.runtime.log, l.runtime.context, comp);
            ((Console) l.ui).init(service());
        }
        l.runtime.startContext("lansalor");
        return l.started();
    }

    /** Starts a server runtime that the watch runtime's Observer finds at its next refresh. */
    public RuntimeHost addServer(String name, File dataDir, PrintStream out) throws java.io.IOException {
        RuntimeHost server = new RuntimeHost("LansaLor", "/runtime.properties", "/repository.properties",
            new File(dataDir, name.replace(' ', '-')), InputStream.nullInputStream(), out);
        server.addComponent(new ServerComponent("lansalor", "lansalor"));
        server.setProperty("lansalor", "displayName", name);
        server.setProperty("watch", "serverView", "console");
        server.startContext("lansalor");
        if (observer != null) {
            server.addShutdownListener(observer::refresh);
        }
        servers.add(server);
        return server;
    }

    public void awaitExit() throws InterruptedException {
        exited.await();
    }

    public static void main(String[] args) throws Exception {
        boolean watch = args.length > 1 && "--watch".equals(args[1]);
        String mode = args.length > 0 ? args[0] : "console";
        File dataDir = new File(System.getProperty("jminim.dataDir", System.getProperty("user.home") + "/.lansalor-stub"));
        Launcher l = start(mode, watch, dataDir, System.in, System.out);
        l.awaitExit();
        Thread.sleep(200);
        System.exit(0);
    }
}
