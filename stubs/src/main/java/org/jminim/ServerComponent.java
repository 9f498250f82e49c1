// Stand-in for the media server component (service id com.lansalor.Server), which is not served.
// On start it asks the server's view for a content directory when it has none, checks its content
// directories, binds its HTTP port and scans the content; its properties are seeded from
// runtime.properties.
package org.jminim;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

public class ServerComponent extends Component {
    private volatile Object control;
    private ServerSocket socket;

    public ServerComponent(String name, String contextName) {
        super(name, "com.lansalor.Server", contextName);
    }

    /** The ServerControl whose view is asked for a content directory. */
    public void setControl(Object control) {
        this.control = control;
    }

    String validate(String propName, String value) {
        if (!"contentDir".equals(propName)) {
            return "";
        }
        String[] dirs = value.split("\n");
        for (int i = 0; i < dirs.length; i++) {
            if (!dirs[i].isEmpty() && !new File(dirs[i]).isDirectory()) {
                return (dirs.length > 1 ? "{" + i + "}" : "") + "Content directory not found: " + dirs[i];
            }
        }
        return "";
    }

    /** Starts the server: null when running, otherwise the error that stopped it. */
    String start(RuntimeHost host) throws Exception {
        String delay = host.readProperty(name, "delayStart");
        if (!delay.isEmpty()) {
            Thread.sleep(Integer.parseInt(delay) * 1000L);
        }
        Object c = control;
        if (host.readProperty(name, "contentDir").isEmpty() && c != null) {
            Object view = c.getClass().getMethod("getView").invoke(c);
            Class<?> viewType = Class.forName("com.lansalor.lib.ServerView");
            if (view != null && (Boolean) viewType.getMethod("isInteractive").invoke(view)) {
                File dir = (File) viewType.getMethod("getContentDir").invoke(view);
                String error = dir == null ? "" : host.writeProperty(name, "contentDir", dir.getPath(), true);
                if (!error.isEmpty()) {
                    return error;
                }
            }
        }
        int files = 0;
        for (String dir : host.readProperty(name, "contentDir").split("\n")) {
            if (dir.isEmpty()) {
                continue;
            }
            File[] list = new File(dir).listFiles();
            if (list == null) {
                return "LansaLor: content directory " + dir + " is not available";
            }
            files += list.length;
        }
        String port = host.readProperty("http", "port");
        try {
            socket = new ServerSocket(port.isEmpty() ? 0 : Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
        } catch (java.io.IOException e) {
            throw new Exception("LansaLor: HTTP port " + port + " is not available: " + e.getMessage());
        }
        // the first start after a relaunch takes the saved relaunchScan
        boolean rescan = "true".equals(host.readProperty(name, host.relaunching ? "relaunchScan" : "restartScan"));
        host.log.info("LansaLor: " + (rescan ? "rescanned " : "found ") + files + " content entries, HTTP port "
            + socket.getLocalPort());
        return null;
    }

    void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (java.io.IOException e) {
            // already closed
        }
    }
}
