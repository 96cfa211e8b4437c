// Stand-in for the app's server on this machine: an HTTPS server (JDK HttpsServer + Jackson) on
// https://localhost:8443 with its state in memory. Start and routing live here.
package com.telvomex.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final String ORIGIN = "https://localhost:8443";
    static final ObjectMapper JSON = new ObjectMapper();
    private static StubServer instance;

    private final State state;
    private final List<Object[]> routes = new ArrayList<>();

    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("Stub server did not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server listening on " + ORIGIN);
        Thread.currentThread().join();
    }

    public State state() {
        return state;
    }

    private StubServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        state = new State(System.getProperty("stub.seed", "stubs/data/seed.json"));
        Api api = new Api(state);
        OAuth oauth = new OAuth(state);
        Pages pages = new Pages(state);

        route("GET", "/oauth/authorize", oauth::authorize);
        route("POST", "/oauth/token", oauth::token);
        route("POST", "/oauth/logout", oauth::logout);
        route("GET", "/oauth/logout/page", oauth::logoutPage);

        route("GET", "/mobile/certificate", r -> state.foreignServer ? Res.error(404) : Res.json(new LinkedHashMap<>()));
        route("GET", "/mobile/user/access", api::access);
        route("POST", "/mobile/user-logged-in", api::loggedIn);
        route("POST", "/mobile/firebase/devicetoken", api::deviceToken);
        route("GET", "/mobile/signup", api::signUp);
        route("GET", "/mobile/cookie", pages::cookie);
        route("GET", "/studio/settings", pages::settings);
        route("POST", "/studio/settings", pages::saveSettings);
        route("GET", "/studio/login", pages::login);
        route("GET", "/privacy", pages::privacy);
        route("GET", "/mobile/statistics", pages::statistics);
        route("POST", "/mobile/support", api::support);

        route("GET", "/mobile/feed/channels", api::feedChannels);
        route("POST", "/mobile/feed/update", api::updateFeedChannels);
        route("GET", "/mobile/feed/videos", api::feedVideos);
        route("GET", "/mobile/video/details", api::videoDetails);
        route("GET", "/mobile/video/playback", api::playback);
        route("GET", "/mobile/video/*/*/subtitles", api::subtitles);
        route("GET", "/mobile/subtitles/*/*", api::vtt);
        route("GET", "/mobile/feed/*/*/comments", api::comments);
        route("POST", "/mobile/feed/*/*/comment", api::comment);
        route("POST", "/mobile/feed/*/*/comment/*/reply", api::comment);
        route("POST", "/mobile/channel/*/*/like", api::like);
        route("POST", "/mobile/logs/*/*/addview", api::addView);
        route("POST", "/mobile/logs/*/*/viewpercentage", api::viewPercentage);

        route("GET", "/mobile/managed/resources", api::managedVideos);
        route("GET", "/mobile/managed/processing", api::processing);
        route("GET", "/mobile/managed/*/details", api::managedDetails);
        route("GET", "/mobile/managed/video/playback", api::managedPlayback);
        route("GET", "/mobile/managed/channels", api::publishableChannels);
        route("POST", "/mobile/media", api::media);
        route("DELETE", "/mobile/resources/*", api::delete);
        route("POST", "/mobile/resources/*/send", api::send);
        route("GET", "/mobile/contacts", api::contacts);
        route("GET", "/mobile/resources/images", api::images);
        route("PUT", "/mobile/resources/*/poster", api::setPoster);
        route("GET", "/mobile/channel/*/*/poster.jpg", api::poster);
        route("GET", "/mobile/resources/*/poster.jpg", api::poster);
        route("GET", "/mobile/resources/*/poster/default.jpg", api::poster);

        route("POST", "/mobile/chunkedupload/new", api::uploadNew);
        route("POST", "/mobile/chunkedupload/*/data", api::uploadData);
        route("POST", "/mobile/chunkedupload/*/end", api::uploadEnd);
        route("POST", "/mobile/chunkedupload/*/cancel", api::uploadCancel);

        route("GET", "/studio/stream/content/*/*/*", api::hls);
        route("GET", "/mobile/download/media/*/*/*", api::hls);

        route("GET", "/mobile/mystatistics/impact", api::impact);
        route("GET", "/mobile/mystatistics/activity", api::activity);

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        // Started from a daemon thread so the server's dispatcher is one too and never holds a test JVM open.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Object[]{method, pattern.substring(1).split("/"), handler});
    }

    private void handle(HttpExchange ex) {
        try {
            Req req = new Req(ex, state);
            Res res = null;
            for (Object[] route : routes) {
                if (route[0].equals(req.method) && matches((String[]) route[1], req.seg)) {
                    synchronized (state) {
                        res = ((Handler) route[2]).handle(req);
                    }
                    break;
                }
            }
            send(ex, res != null ? res : Res.error(404));
        } catch (Fail f) {
            send(ex, Res.error(f.code));
        } catch (Drop d) {
            ex.close();
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, Res.error(500));
        }
    }

    private static boolean matches(String[] pattern, String[] seg) {
        if (pattern.length != seg.length) return false;
        for (int i = 0; i < seg.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) return false;
        }
        return true;
    }

    private static void send(HttpExchange ex, Res res) {
        try {
            ex.getResponseHeaders().putAll(res.headers);
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            ex.getResponseBody().write(res.body);
        } catch (Exception ignore) {
        } finally {
            ex.close();
        }
    }

    interface Handler {
        Res handle(Req req) throws Exception;
    }

    /** An error answered as status N with the body exactly {"code":N}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /** Closes the connection with no answer, so the app re-sends. */
    static class Drop extends RuntimeException {
    }

    static class Res {
        int status = 200;
        String type;
        byte[] body;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        static Res bytes(String type, byte[] body) {
            Res res = new Res();
            res.type = type;
            res.body = body;
            return res;
        }

        static Res text(String type, String body) {
            return bytes(type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Res json(Object value) throws Exception {
            return bytes("application/json", JSON.writeValueAsBytes(value));
        }

        static Res error(int code) {
            Res res = text("application/json", "{\"code\":" + code + "}");
            res.status = code;
            return res;
        }

        static Res redirect(String location) {
            Res res = bytes("text/plain", new byte[0]);
            res.status = 302;
            res.headers.put("Location", List.of(location));
            return res;
        }
    }

    static class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, List<String>> query;
        final byte[] body;
        private final State state;

        Req(HttpExchange ex, State state) throws Exception {
            this.ex = ex;
            this.state = state;
            method = ex.getRequestMethod();
            String[] raw = ex.getRequestURI().getRawPath().substring(1).split("/");
            seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) seg[i] = decode(raw[i].replace("+", "%2B"));
            query = parse(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        Map<String, List<String>> form() {
            return parse(new String(body, StandardCharsets.UTF_8));
        }

        JsonNode json() throws Exception {
            return JSON.readTree(body);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The signed-in user from the bearer token; 401 when missing or expired. */
        State.User user() {
            String auth = header("Authorization");
            State.User user = null;
            if (auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7)) {
                user = state.userForAccessToken(auth.substring(7).trim());
            }
            if (user == null) throw new Fail(401);
            if (user.role == null) throw new Fail(403);
            return user;
        }

        State.User manager() {
            State.User user = user();
            if (!"MANAGER".equals(user.role)) throw new Fail(403);
            return user;
        }

        static Map<String, List<String>> parse(String raw) {
            Map<String, List<String>> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                map.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return map;
        }

        static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }
}
