package com.bralalin.android.service.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on 127.0.0.1 for the tests: records the last request and answers from fixed routes.
 */
class LocalServer {

    final HttpServer server;
    /**
     * Counts every request, including those answered by a route, so tests can tell a cache hit
     * from a real request.
     */
    final AtomicInteger hits = new AtomicInteger();
    volatile String method;
    volatile String query;
    volatile String contentType;
    volatile String cookie;
    volatile byte[] body;
    /**
     * A concurrent map, because tests add routes on their own thread while the server thread reads
     * them.
     */
    final Map<String, Reply> routes = new ConcurrentHashMap<>();

    interface Reply {
        void send(HttpExchange exchange) throws IOException;
    }

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            // null when the request has no Cookie header, which is what the non-secure request
            // test checks for.
            cookie = cookies == null ? null : String.join("; ", cookies);
            // Read before replying, so the body is recorded even when the route never looks at it.
            body = readAll(exchange.getRequestBody());
            // Looked up by path alone; the query is ignored, so /meta?v=2 is answered by the /meta
            // route.
            Reply reply = routes.get(exchange.getRequestURI().getPath());
            if (reply == null) {
                send(exchange, 200, "{\"meta\":{\"code\":1},\"data\":\"ok\"}");
            } else {
                reply.send(exchange);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // The port is read from the bound address, since it is only known after binding.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    void stop() {
        server.stop(0);
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        // For HttpExchange, -1 means no body at all, while 0 would mean a chunked reply of unknown
        // length, so an empty array must map to -1.
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            exchange.getResponseBody().write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
