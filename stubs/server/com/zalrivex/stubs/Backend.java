/*
 * Stand-in for the app's web backend (files.example:9098, upload.example:9098): a JDK HTTP server
 * on 127.0.0.1 that serves the files of a folder (splash configuration, pages, splash image, APK),
 * answers the term-info update link (any path containing "termInfo") with {"status":"1"} and keeps
 * what it was sent, and stores multipart uploads (any POST) under root/uploads/, answering
 * {"path":"<http URL where the stored file is served>"}.
 * Run: java com.zalrivex.stubs.Backend [root, default stubs/www] [port, default 9098]
 */
package com.zalrivex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    /**
     * Captures the quoted filename in a part's header; a part whose filename is empty gives an
     * empty group, which upload skips.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private final File root;
    private final HttpServer server;
    /**
     * Filled on the server's thread and copied by termInfoReceived on the caller's, so both sides
     * go through the synchronized list.
     */
    private final List<String> termInfo = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Makes stored names unique when two uploads with the same file name arrive in the same
     * millisecond.
     */
    private final AtomicInteger uploadCount = new AtomicInteger();

    private Backend(File root, HttpServer server) {
        this.root = root;
        this.server = server;
    }

    public static Backend start(File root, int port) throws IOException {
        // Binds only the loopback address; backlog 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final Backend backend = new Backend(root, server);
        // One context on "/" sends every path and method to handle; with no executor set, requests
        // run one at a time on the server's own thread.
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Query string (and body, if any) of each term-info request, oldest first. */
    public List<String> termInfoReceived() {
        return new ArrayList<String>(termInfo);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The body is read before branching, so the term-info branch can log it and the upload
            // branch can parse it.
            byte[] body = ex.getRequestBody().readAllBytes();
            // Checked before the method, so a POST to a term-info path is logged, not stored as an
            // upload.
            if (path.contains("termInfo")) {
                String query = ex.getRequestURI().getRawQuery();
                String got = query == null ? "" : query;
                if (body.length > 0) {
                    // Query "a=1" with body "b=2" gives "a=1&b=2"; with no query the body alone is
                    // kept.
                    got += (got.isEmpty() ? "" : "&") + new String(body, StandardCharsets.UTF_8);
                }
                termInfo.add(got);
                send(ex, 200, "application/json; charset=utf-8", "{\"status\":\"1\"}");
            } else if ("POST".equals(ex.getRequestMethod())) {
                String url = upload(ex, body);
                if (url == null) {
                    send(ex, 400, "text/plain", "no file part");
                } else {
                    send(ex, 200, "application/json; charset=utf-8", "{\"path\":\"" + url + "\"}");
                }
            } else {
                // The decoded request path is resolved under root, so "/config.json" serves
                // root/config.json.
                File file = new File(root, path);
                if (file.isFile()) {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found: " + path);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** Stores the first part with a filename; returns the URL it is served at, or null. */
    private String upload(HttpExchange ex, byte[] body) throws IOException {
        // For "multipart/form-data; boundary=\"xyz\"; charset=x" the boundary is xyz: the text
        // after "boundary=" is cut at ";" and its quotes are removed.
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The first piece is the preamble and the last is the closing "--"; neither has a blank
        // line after a header, so both fail the filename match.
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = FILENAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find() && !m.group(1).isEmpty()) {
                // Header bytes were read as ISO-8859-1, so turning them back into bytes and
                // decoding as UTF-8 restores non-ASCII file names.
                String sent = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // getName drops any folders in the sent name, so "dir/a.jpg" is stored as, for
                // example, "123_3_a.jpg".
                String name = System.currentTimeMillis() + "_" + uploadCount.incrementAndGet() + "_" + new File(sent).getName();
                File dir = new File(root, "uploads");
                dir.mkdirs();
                Files.write(new File(dir, name).toPath(),
                        part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                // Uses the client's Host header, so the URL names the host and port the app
                // called; spaces become %20, not URLEncoder's "+".
                return "http://" + ex.getRequestHeaders().getFirst("Host") + "/uploads/"
                        + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            }
        }
        return null;
    }

    private static String contentType(String name) {
        // A name with no dot gives lastIndexOf -1, so the whole name is taken as the extension and
        // falls to the default type.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "apk": return "application/vnd.android.package-archive";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9098;
        Backend backend = start(root, port);
        System.out.println("Backend serving " + root.getAbsolutePath() + " on 127.0.0.1:" + backend.port());
    }
}
