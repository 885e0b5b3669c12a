/*
 * Starts loopback HTTP servers with com.sun.net.httpserver and builds handlers for them: one sends
 * a fixed status and body, the other an ICY-style stream with its metadata in band. url reads back
 * the port actually bound, which matters when port 0 chose a free one.
 */
package com.zaldevel.radio_jan;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/** Loopback HTTP servers for the tests. */
final class TestServers {
    /**
     * Audio bytes before each metadata block; sent in the icy-metaint header so a reader knows
     * where the block starts.
     */
    static final int META_INT = 8;

    /** Starts handler on 127.0.0.1:port, or on a free port for 0. */
    static HttpServer start(int port, HttpHandler handler) throws IOException {
        // A backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The "/" context matches every request path.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static HttpHandler answer(int status, String body) {
        return exchange -> {
            // The content length is the UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    /** A stream with in-band metadata: META_INT audio bytes, then a block holding title. */
    static HttpHandler icy(Supplier<String> title) {
        return exchange -> {
            byte[] meta = ("StreamTitle='" + title.get() + "';").getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(new byte[META_INT]);
            // The length byte counts 16-byte units rounded up: StreamTitle='Song'; is 19 bytes,
            // giving (19 + 15) / 16 = 2 units, so 32 bytes with 13 zero bytes of padding.
            body.write((meta.length + 15) / 16);
            body.write(meta);
            body.write(new byte[((meta.length + 15) / 16) * 16 - meta.length]);
            // Must be added before sendResponseHeaders, which sends the headers.
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INT));
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        };
    }
}
