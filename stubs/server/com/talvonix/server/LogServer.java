// Stand-in for the SDK's log server, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver, on 127.0.0.1 and a free port, started by the tests and the example.
// It takes what the SDK posts (gzip-compressed JSON) on the paths in Config, keeps it, gives each
// device one user id and answers success; a test's own calls make it fail or send "set" lines.
package com.talvonix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LogServer {
    public static final String REGISTER = "/intf/a/1/new";
    public static final String LOG = "/intf/a/1/log";
    public static final String TOKEN = "/intf/a/1/fcmtoken";
    public static final String GAID = "/intf/a/1/updategaid";

    /** One request as the SDK sent it. */
    public static class Request {
        public final String path;
        public final Map<String, String> query;
        public final JSONObject body;

        Request(String path, Map<String, String> query, JSONObject body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, String> userIds = new HashMap<>();
    private int failStatus = 0;
    private List<String> nextDirectives = new ArrayList<>();

    private LogServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{REGISTER, LOG, TOKEN, GAID}) {
            http.createContext(path, this::handle);
        }
        http.start();
    }

    public static LogServer start() throws IOException {
        return new LogServer();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Answers every later request with this HTTP status (0: answer normally, 200: success false). */
    public synchronized void failWith(int status) {
        failStatus = status;
    }

    /** "set" lines sent with the next successful answer. */
    public synchronized void sendOnce(String... lines) {
        nextDirectives = new ArrayList<>(Arrays.asList(lines));
    }

    public synchronized List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(path, query,
                    new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
            int status;
            JSONObject answer = new JSONObject();
            synchronized (this) {
                received.add(request);
                status = failStatus == 0 ? 200 : failStatus;
                answer.put("success", failStatus == 0);
                if (failStatus == 0) {
                    if (REGISTER.equals(path)) {
                        register(request, answer);
                    }
                    if (!nextDirectives.isEmpty()) {
                        answer.put("set", new JSONArray(nextDirectives));
                        nextDirectives = new ArrayList<>();
                    }
                }
            }
            reply(exchange, status, answer.toString());
        } catch (Exception e) {
            reply(exchange, 400, "{\"success\":false}");
        }
    }

    /** One user id a device; the campaign fields come from the referrer the SDK sent. */
    private void register(Request request, JSONObject answer) throws Exception {
        JSONObject user = request.body.getJSONObject("user");
        String device = request.query.get("deviceId");
        if (device == null || device.isEmpty()) {
            device = user.optString("advertisingId");
        }
        String userId = userIds.get(device);
        if (userId == null) {
            userId = "u" + (userIds.size() + 1);
            userIds.put(device, userId);
        }
        answer.put("userId", userId);
        answer.put("advertisingId", user.optString("advertisingId"));
        JSONObject referrer = request.body.optJSONObject("referrer");
        if (referrer != null && !referrer.optString("utm_campaign").isEmpty()) {
            answer.put("name", referrer.optString("utm_campaign"));
            answer.put("publisher", referrer.optString("utm_source"));
            answer.put("paid", "cpc".equals(referrer.optString("utm_medium")) ? 1 : 0);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
