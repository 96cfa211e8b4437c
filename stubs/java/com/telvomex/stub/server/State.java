// In-memory state of the stub server (the stand-in for the app's server on this machine), seeded
// from stubs/data/seed.json; the synchronized methods at the end are for tests.
package com.telvomex.stub.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the stub server's data in insertion-ordered maps and lists that the constructor fills from
 * a seed JSON file: users keyed by name, channels by path, and videos and images in one map by id,
 * both as Video with kind VIDEO or IMAGE, plus comments with their replies, likes and views, each
 * timestamped now minus daysAgo days. newResource registers each resource as READY with length
 * Media.LENGTH_MS, and advance moves a PROCESSING video to READY once processingMs has passed
 * since processingSince. Tokens, codes, sessions, uploads, pushes, feedback and sign-ups start
 * empty, and the constructor also creates a fresh temporary upload directory under target. hex
 * gives two lowercase hex characters per random byte, so hex(16) is 32 characters long. In the
 * synchronized helpers an access token counts only while it is not revoked and its expMs is later
 * than now. expireAccessToken sets expMs to one millisecond before now, and revokeRefreshToken
 * marks every refresh and access token of the user revoked.
 */
public class State {
    static final long DAY = 86_400_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        public int id;
        public String name, displayName, email, role, language;
        public Integer daysToPasswordExpiry;
        public long lastLoginMs;
        public final List<String> licenses = new ArrayList<>();
        public final Set<String> followed = new LinkedHashSet<>();
        public final Set<String> deviceTokens = new LinkedHashSet<>();
    }

    public static class Channel {
        public String path, title, domainHost;
        public boolean forced;
        public Set<String> members;
        public final Set<String> publishers = new LinkedHashSet<>();
        public final Map<String, String> categories = new LinkedHashMap<>();
    }

    public static class Video {
        public String id, owner, kind, title, description, status, posterImageId;
        /** The FeedVideo.Type name the playback route answers: STREAM (live label, no seeking) or DOWNLOAD. */
        public String type = "DOWNLOAD";
        public long created, lastModified, processingSince;
        public int length;
        public BufferedImage image;
        public Path file;
        public final List<Publication> publications = new ArrayList<>();
        public final List<Share> shares = new ArrayList<>();
        public final List<Subtitle> subtitles = new ArrayList<>();
    }

    public static class Publication {
        public String channel, category, by;
        public long ms;
    }

    public static class Share {
        public String to, from;
        public long ms;
    }

    public static class Subtitle {
        public String language, languageCode;
        public final List<String> lines = new ArrayList<>();
    }

    public static class Comment {
        public String path, video, user, text, replyTo;
        public long ms;
    }

    public static class Like {
        public String video, user;
        public long ms;
    }

    public static class View {
        public String id, video, user, channel, smsTag;
        public long ms;
        public int maxPercentage;
    }

    public static class Upload {
        public String rp, owner, title, description, state;
        public long total;
        public Path file;
        public final Map<Long, Integer> chunks = new LinkedHashMap<>();
    }

    public static class Token {
        public String value, user, refreshToken, clientUuid;
        public long expMs;
        public boolean revoked;
    }

    public static class Code {
        public String user, redirectUri, challenge, clientUuid;
        public long expMs;
    }

    public static class Session {
        public String user, clientUuid;
    }

    /** A push message it would send through Firebase: the data payload and the receiver's device tokens. */
    public static class Push {
        public String user;
        public List<String> tokens;
        public Map<String, String> data;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Channel> channels = new LinkedHashMap<>();
    public final Map<String, Video> videos = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<View> views = new ArrayList<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public final Map<String, Token> accessTokens = new LinkedHashMap<>();
    public final Map<String, Token> refreshTokens = new LinkedHashMap<>();
    public final Map<String, Code> codes = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final List<Push> pushes = new ArrayList<>();
    public final List<String> feedback = new ArrayList<>();
    public final List<Map<String, String>> signUps = new ArrayList<>();
    public volatile long accessTtlSeconds = 3600;
    public volatile long refreshTtlSeconds = 30 * 86_400L;
    public volatile long processingMs = 2000;
    /** When set, logout answers with a logoutUrl (a page that redirects back to the app). */
    public volatile boolean logoutPage;
    /** When set, /mobile/certificate answers as a server that is not the app's would (404). */
    public volatile boolean foreignServer;
    final Path uploadDir;

    State(String seedFile) throws Exception {
        uploadDir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "stub-uploads");
        JsonNode seed = StubServer.JSON.readTree(new File(seedFile));
        long now = System.currentTimeMillis();
        for (JsonNode n : seed.get("users")) {
            User u = new User();
            u.id = n.get("id").asInt();
            u.name = n.get("name").asText();
            u.displayName = n.get("displayName").asText();
            u.email = n.get("email").asText();
            u.role = n.get("role").isNull() ? null : n.get("role").asText();
            u.language = n.get("language").asText();
            n.get("licenses").forEach(l -> u.licenses.add(l.asText()));
            n.path("followed").forEach(f -> u.followed.add(f.asText()));
            users.put(u.name, u);
        }
        for (JsonNode n : seed.get("channels")) {
            Channel c = new Channel();
            c.path = n.get("path").asText();
            c.title = n.get("title").asText();
            c.domainHost = n.path("domainHost").asText(null);
            c.forced = n.path("forced").asBoolean();
            if (n.has("members")) {
                c.members = new LinkedHashSet<>();
                n.get("members").forEach(m -> c.members.add(m.asText()));
            }
            n.get("publishers").forEach(p -> c.publishers.add(p.asText()));
            n.get("categories").forEach(k -> c.categories.put(k.get("path").asText(), k.get("title").asText()));
            channels.put(c.path, c);
        }
        for (JsonNode n : seed.get("videos")) {
            Video v = newResource(n.get("id").asText(), n.get("owner").asText(), "VIDEO",
                    n.get("title").asText(), n.get("description").asText(), now - n.get("daysAgo").asLong() * DAY);
            v.image = Media.solid(Color.decode(n.get("color").asText()));
            v.type = n.path("type").asText(v.type);
            for (JsonNode p : n.get("publications")) {
                Publication pub = new Publication();
                pub.channel = p.get("channel").asText();
                pub.category = p.path("category").asText(null);
                pub.by = v.owner;
                pub.ms = now - p.get("daysAgo").asLong() * DAY;
                v.publications.add(pub);
            }
            for (JsonNode s : n.get("subtitles")) {
                Subtitle sub = new Subtitle();
                sub.language = s.get("language").asText();
                sub.languageCode = s.get("languageCode").asText();
                s.get("lines").forEach(l -> sub.lines.add(l.asText()));
                v.subtitles.add(sub);
            }
        }
        for (JsonNode n : seed.get("images")) {
            Video image = newResource(n.get("id").asText(), n.get("owner").asText(), "IMAGE",
                    n.get("title").asText(), "", now - n.get("daysAgo").asLong() * DAY);
            image.image = Media.solid(Color.decode(n.get("color").asText()));
        }
        for (JsonNode n : seed.get("comments")) {
            String video = n.get("video").asText();
            addComment(n, video, "", now);
            for (JsonNode r : n.get("replies")) addComment(r, video, n.get("id").asText(), now);
        }
        for (JsonNode n : seed.get("likes")) {
            Like like = new Like();
            like.video = n.get("video").asText();
            like.user = n.get("user").asText();
            like.ms = now - n.get("daysAgo").asLong() * DAY;
            likes.add(like);
        }
        for (JsonNode n : seed.get("views")) {
            View view = new View();
            view.id = hex(8);
            view.video = n.get("video").asText();
            view.user = n.get("user").asText();
            view.channel = n.get("channel").asText();
            view.ms = now - n.get("daysAgo").asLong() * DAY;
            view.maxPercentage = n.get("percentage").asInt();
            views.add(view);
        }
    }

    private void addComment(JsonNode n, String video, String replyTo, long now) {
        Comment c = new Comment();
        c.path = n.get("id").asText();
        c.video = video;
        c.user = n.get("user").asText();
        c.text = n.get("text").asText();
        c.replyTo = replyTo;
        c.ms = now - n.get("daysAgo").asLong() * DAY;
        comments.add(c);
    }

    Video newResource(String id, String owner, String kind, String title, String description, long created) {
        Video v = new Video();
        v.id = id;
        v.owner = owner;
        v.kind = kind;
        v.title = title;
        v.description = description == null ? "" : description;
        v.created = created;
        v.lastModified = created;
        v.status = "READY";
        v.length = Media.LENGTH_MS;
        videos.put(id, v);
        return v;
    }

    /** Moves processing videos whose time is up to READY. */
    void advance() {
        long now = System.currentTimeMillis();
        for (Video v : videos.values()) {
            if ("PROCESSING".equals(v.status) && now - v.processingSince >= processingMs) {
                v.status = "READY";
                v.lastModified = now;
            }
        }
    }

    static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    synchronized User userForAccessToken(String value) {
        Token t = accessTokens.get(value);
        return t == null || t.revoked || t.expMs <= System.currentTimeMillis() ? null : users.get(t.user);
    }

    // For tests.

    /** The newest valid access token of the user, or null. */
    public synchronized String accessToken(String user) {
        String found = null;
        for (Token t : accessTokens.values()) {
            if (t.user.equals(user) && !t.revoked && t.expMs > System.currentTimeMillis()) found = t.value;
        }
        return found;
    }

    /** Ends every access token of the user now; the API then answers 401 until the app refreshes. */
    public synchronized void expireAccessToken(String user) {
        for (Token t : accessTokens.values()) {
            if (t.user.equals(user)) t.expMs = System.currentTimeMillis() - 1;
        }
    }

    /** Revokes the user's refresh tokens and the access tokens issued with them. */
    public synchronized void revokeRefreshToken(String user) {
        for (Token t : refreshTokens.values()) {
            if (t.user.equals(user)) t.revoked = true;
        }
        for (Token t : accessTokens.values()) {
            if (t.user.equals(user)) t.revoked = true;
        }
    }

    /** The bytes an upload assembled, by its relativePath (which is also the new resource's id). */
    public synchronized byte[] uploadedFile(String relativePath) throws Exception {
        return Files.readAllBytes(uploads.get(relativePath).file);
    }

    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }
}
