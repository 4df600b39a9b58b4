/*
 * Stand-in for the firm's tracking server (https://acmelojistik.example/), which can't be had here.
 * JDK only. It serves HTTPS on port 443 of this machine with the default SSLContext (key store from
 * javax.net.ssl.keyStore, made at build time); jdk.net.hosts.file points the firm's names here.
 *   POST /giris           body "kurye=NAME": the page's login, sets the session cookie.
 *   POST /api/konum       JSON {"lat","lng","accuracy"}: stores the position, {"updated":1|0,"active":..}.
 *   GET  /api/konum       the service's probe: notes the courier as alive, {"active":..}.
 *   POST /yonetim         body "kurye=NAME&islem=teslimat-ac|teslimat-kapat|vardiya-ac|vardiya-kapat|oturum-kapat":
 *                         the back office opening or closing a delivery or a shift, ending a session.
 * The tracking URL answers 401 without a known session cookie and renews the cookie on every reply.
 */
package acme;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class TrackingServer {
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)oturum=([^;]+)");
    private static final Pattern NUMBER = Pattern.compile("\"(lat|lng|accuracy)\":(-?[0-9.]+)");

    private final HttpsServer server;
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> openDelivery = new HashSet<>();
    private final Set<String> closedShift = new HashSet<>();
    /** Stored positions, "courier lat lng accuracy" each. */
    public final List<String> positions = Collections.synchronizedList(new ArrayList<>());
    /** Every request and answer, "METHOD path status body (User-Agent)" each. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Couriers' probes, by courier. */
    public final Map<String, Integer> probes = Collections.synchronizedMap(new HashMap<>());

    public TrackingServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        if (path.equals("/giris") && method.equals("POST")) {
            reply = "{\"kurye\":\"" + newSession(ex, form(body).get("kurye")) + "\"}";
        } else if (path.equals("/yonetim") && method.equals("POST")) {
            Map<String, String> f = form(body);
            String courier = f.get("kurye");
            switch (String.valueOf(f.get("islem"))) {
                case "teslimat-ac": openDelivery.add(courier); break;
                case "teslimat-kapat": openDelivery.remove(courier); break;
                case "vardiya-ac": closedShift.remove(courier); break;
                case "vardiya-kapat": closedShift.add(courier); break;
                case "oturum-kapat": sessions.values().removeIf(courier::equals); break;
                default: status = 400;
            }
            reply = "{}";
        } else if (path.equals("/api/konum")) {
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            Matcher m = SESSION.matcher(cookies == null ? "" : cookies);
            String courier = m.find() ? sessions.remove(m.group(1)) : null;
            if (courier == null) {
                status = 401;
                reply = "{}";
            } else {
                newSession(ex, courier);
                String active = ",\"active\":" + openDelivery.contains(courier) + "}";
                if (method.equals("GET")) {
                    probes.merge(courier, 1, Integer::sum);
                    reply = "{" + active.substring(1);
                } else if (closedShift.contains(courier)) {
                    reply = "{\"updated\":0" + active;
                } else {
                    Map<String, String> n = new HashMap<>();
                    for (Matcher p = NUMBER.matcher(body); p.find(); ) n.put(p.group(1), p.group(2));
                    positions.add(courier + " " + n.get("lat") + " " + n.get("lng") + " " + n.get("accuracy"));
                    reply = "{\"updated\":1" + active;
                }
            }
        } else {
            status = 404;
            reply = "{}";
        }
        log.add(method + " " + path + " " + status + " " + reply + " (" + ex.getRequestHeaders().getFirst("User-Agent") + ")");
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String newSession(HttpExchange ex, String courier) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, courier);
        ex.getResponseHeaders().add("Set-Cookie", "oturum=" + token + "; Path=/; Secure; HttpOnly");
        return courier;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) f.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return f;
    }
}
