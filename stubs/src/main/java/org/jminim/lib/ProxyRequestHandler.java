// Stand-in for the runtime's proxy handler: a request under its path is fetched from urlPrefix
// with the given User-Agent and answered with the same status and body.
package org.jminim.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.jminim.Log;

public class ProxyRequestHandler implements HttpHandler {
    private final String urlPrefix;
    private final String userAgent;
    private final Log log;

    public ProxyRequestHandler(HTTPContext http, String urlPrefix, String userAgent, Log log) {
        this.urlPrefix = urlPrefix;
        this.userAgent = userAgent;
        this.log = log;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
        String query = exchange.getRequestURI().getRawQuery();
        String url = urlPrefix + path.replaceFirst("^/", "") + (query != null ? "?" + query : "");
        log.debug("ProxyRequestHandler: " + url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", userAgent);
        int code = c.getResponseCode();
        byte[] body;
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            body = in == null ? new byte[0] : in.readAllBytes();
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
