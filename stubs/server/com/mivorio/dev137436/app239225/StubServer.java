package com.mivorio.dev137436.app239225;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the feed servers, podcast hosts and radio stream servers the app talks to: a small
 * static web server on localhost that serves the files under stubs/www. The URLs in
 * src/main/res/values point at it (port 8089 unless -Dstub.port says otherwise).
 * Run it alone with: java stubs/server/com/mivorio/dev137436/app239225/StubServer.java
 */
public class StubServer {
    public static final int PORT = Integer.getInteger("stub.port", 8089);
    private static HttpServer server;

    /** Starts the server once; a port already taken is taken to be an earlier start that serves the same files. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File root = new File(System.getProperty("stub.root", "stubs/www")).getAbsoluteFile();
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving " + System.getProperty("stub.root", "stubs/www") + " on http://localhost:" + PORT + "/");
    }
}
