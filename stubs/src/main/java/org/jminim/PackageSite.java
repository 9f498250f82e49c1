// Stand-in for the package web site: a static web server on this machine over the files in
// stubs/src/main/resources/site (packages/, updates/, modules/).
package org.jminim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class PackageSite {
    private static String url;

    private PackageSite() {
    }

    /** Starts the site once and returns its URL prefix, ending with '/'. */
    public static synchronized String start() throws IOException {
        if (url == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                try (InputStream in = path.contains("..") ? null : PackageSite.class.getResourceAsStream("/site" + path)) {
                    if (in == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        byte[] body = in.readAllBytes();
                        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                }
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return url;
    }
}
