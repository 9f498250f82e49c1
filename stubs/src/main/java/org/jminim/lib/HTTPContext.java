// Stand-in for the runtime's HTTP service: paths on the runtime's own local HTTP server, owned by
// the caller until dispose.
package org.jminim.lib;

import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HTTPContext {
    private final HttpServer server;
    private final List<String> paths = new ArrayList<>();

    public HTTPContext(HttpServer server) {
        this.server = server;
    }

    public void setPath(String path, HttpHandler handler) {
        server.createContext("/" + path, handler);
        paths.add("/" + path);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void dispose() {
        for (String path : paths) {
            server.removeContext(path);
        }
        paths.clear();
    }
}
