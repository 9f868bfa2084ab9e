/*
 * Helpers shared by the tests: zip builds an archive in memory, serve and baseUrl expose fixed
 * bodies over a loopback HTTP server, and write creates a text file along with its folders.
 */
package dev.nathan.kubejssync;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips made by the tests, served on 127.0.0.1. */
final class TestSupport {

    private TestSupport() {
    }

    /** A zip of {@code name, content, name, content, ...}. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Names and contents alternate, so entries needs an even count; an odd count fails on
            // entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                // Only file entries are written, never directory entries.
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** Serves each body at its path (404 elsewhere), counting requests per path in {@code hits}. */
    static HttpServer serve(Map<String, byte[]> bodies, Map<String, Integer> hits) throws IOException {
        // Port 0 lets the system pick a free port, which baseUrl reads back; backlog 0 means the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request is counted, including ones answered with 404.
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            // Length -1 sends headers with no body, as the 404 case needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
