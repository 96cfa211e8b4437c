// The JSON routes of the stub server (the stand-in for the app's server on this machine): account,
// feed, comments, likes, views, managed videos, chunked upload, media files and statistics.
package com.telvomex.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.telvomex.stub.server.StubServer.Drop;
import com.telvomex.stub.server.StubServer.Fail;
import com.telvomex.stub.server.StubServer.Req;
import com.telvomex.stub.server.StubServer.Res;
import com.telvomex.stub.server.State.Channel;
import com.telvomex.stub.server.State.Comment;
import com.telvomex.stub.server.State.Like;
import com.telvomex.stub.server.State.Publication;
import com.telvomex.stub.server.State.Share;
import com.telvomex.stub.server.State.Upload;
import com.telvomex.stub.server.State.User;
import com.telvomex.stub.server.State.Video;
import com.telvomex.stub.server.State.View;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Api {
    private final State s;

    Api(State state) {
        s = state;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Res ok() throws Exception {
        return Res.json(map());
    }

    private static int intQ(Req r, String name, int def) {
        String v = r.q(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static boolean matches(String query, String... texts) {
        if (query == null || query.isEmpty()) return true;
        for (String t : texts) {
            if (t != null && t.toLowerCase().contains(query.toLowerCase())) return true;
        }
        return false;
    }

    private static <T> List<T> page(List<T> all, Req r, int limit) {
        int offset = Math.min(all.size(), intQ(r, "offset", 0));
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + intQ(r, "limit", limit))));
    }

    // Access rules.

    private static boolean canSee(User u, Channel c) {
        return c.members == null || c.members.contains(u.name);
    }

    private static boolean follows(User u, Channel c) {
        return canSee(u, c) && (c.forced || u.followed.contains(c.path));
    }

    private static boolean sharedWith(User u, Video v) {
        return v.shares.stream().anyMatch(sh -> sh.to.equals(u.name));
    }

    /** The video as seen through channel ch ("0": the owner's library, "inbox": sent to the user). */
    private Video access(User u, String ch, String id) {
        Video v = s.videos.get(id);
        if (v == null || !"VIDEO".equals(v.kind) || !"READY".equals(v.status)) throw new Fail(404);
        boolean allowed;
        if ("0".equals(ch)) {
            allowed = v.owner.equals(u.name);
        } else if ("inbox".equals(ch)) {
            allowed = sharedWith(u, v);
        } else {
            Channel c = s.channels.get(ch);
            allowed = c != null && canSee(u, c) && v.publications.stream().anyMatch(p -> p.channel.equals(ch));
        }
        if (!allowed) throw new Fail(403);
        return v;
    }

    private String channelFor(User u, Video v) {
        for (Publication p : v.publications) {
            Channel c = s.channels.get(p.channel);
            if (c != null && canSee(u, c)) return c.path;
        }
        if (sharedWith(u, v)) return "inbox";
        return v.owner.equals(u.name) ? "0" : null;
    }

    private Video owned(User u, String id) {
        Video v = s.videos.get(id);
        if (v == null) throw new Fail(404);
        if (!v.owner.equals(u.name)) throw new Fail(403);
        return v;
    }

    private String channelTitle(String ch) {
        Channel c = s.channels.get(ch);
        return c != null ? c.title : "inbox".equals(ch) ? "Inbox" : null;
    }

    private long likeCount(Video v) {
        return s.likes.stream().filter(l -> l.video.equals(v.id)).count();
    }

    private boolean userLike(User u, Video v) {
        return s.likes.stream().anyMatch(l -> l.video.equals(v.id) && l.user.equals(u.name));
    }

    private long viewCount(Video v) {
        return s.views.stream().filter(w -> w.video.equals(v.id)).count();
    }

    private long commentCount(Video v) {
        return s.comments.stream().filter(c -> c.video.equals(v.id)).count();
    }

    private Map<String, Object> contact(User u) {
        List<Object> licenses = new ArrayList<>();
        for (String l : u.licenses) licenses.add(map("title", l));
        return map("id", u.id, "displayName", u.displayName, "licenses", licenses);
    }

    private void push(User to, String type, Video v) {
        State.Push p = new State.Push();
        p.user = to.name;
        p.tokens = new ArrayList<>(to.deviceTokens);
        p.data = new LinkedHashMap<>();
        p.data.put("type", type);
        p.data.put("videoTitle", v.title);
        s.pushes.add(p);
    }

    // Account.

    Res access(Req r) throws Exception {
        User u = r.user();
        Map<String, Object> m = map("userRole", u.role);
        if (u.daysToPasswordExpiry != null) m.put("daysToPasswordExpiry", u.daysToPasswordExpiry);
        return Res.json(m);
    }

    Res loggedIn(Req r) throws Exception {
        r.user().lastLoginMs = System.currentTimeMillis();
        return ok();
    }

    Res deviceToken(Req r) throws Exception {
        User u = r.user();
        List<String> token = r.form().get("token");
        if (token != null && !token.get(0).isEmpty() && !"null".equals(token.get(0))) u.deviceTokens.add(token.get(0));
        return ok();
    }

    Res signUp(Req r) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : new String[]{"email", "firstName", "lastName", "language"}) m.put(k, r.q(k));
        s.signUps.add(m);
        if (m.get("email") != null && s.users.values().stream().noneMatch(u -> m.get("email").equals(u.email))) {
            User u = new User();
            u.id = s.users.values().stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            u.name = u.email = m.get("email");
            u.displayName = (m.get("firstName") + " " + m.get("lastName")).trim();
            u.role = "MOBILE_VIEWER";
            u.language = m.get("language");
            s.users.put(u.name, u);
        }
        return ok();
    }

    Res support(Req r) throws Exception {
        User u = r.user();
        String type = r.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(r.body, StandardCharsets.UTF_8);
        int name = body.indexOf("name=\"message\"");
        if (name < 0) throw new Fail(400);
        int start = body.indexOf("\r\n\r\n", name) + 4;
        String value = body.substring(start, body.indexOf("\r\n" + boundary, start));
        s.feedback.add(URLDecoder.decode(value, StandardCharsets.UTF_8));
        return ok();
    }

    // Feed.

    Res feedChannels(Req r) throws Exception {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        for (Channel c : s.channels.values()) {
            if (canSee(u, c)) out.add(map("path", c.path, "title", c.title, "isFollowed", follows(u, c), "isForced", c.forced));
        }
        return Res.json(out);
    }

    Res updateFeedChannels(Req r) throws Exception {
        User u = r.user();
        u.followed.clear();
        for (String path : r.form().getOrDefault("userChannel", List.of())) {
            Channel c = s.channels.get(path);
            if (c != null && canSee(u, c) && !c.forced) u.followed.add(path);
        }
        return ok();
    }

    Res feedVideos(Req r) throws Exception {
        User u = r.user();
        List<Object[]> rows = new ArrayList<>();
        boolean hasFollowed = s.channels.values().stream().anyMatch(c -> follows(u, c));
        for (Video v : s.videos.values()) {
            if (!"VIDEO".equals(v.kind) || !"READY".equals(v.status) || !matches(r.q("query"), v.title, v.description)) continue;
            for (Publication p : v.publications) {
                Channel c = s.channels.get(p.channel);
                if (c != null && follows(u, c)) rows.add(new Object[]{v, c.path, p.ms});
            }
            for (Share sh : v.shares) {
                if (sh.to.equals(u.name)) rows.add(new Object[]{v, "inbox", sh.ms});
            }
            hasFollowed |= sharedWith(u, v);
        }
        rows.sort(Comparator.comparing((Object[] row) -> (Long) row[2]).reversed());
        List<Object> videos = new ArrayList<>();
        for (Object[] row : page(rows, r, 10)) {
            Video v = (Video) row[0];
            String ch = (String) row[1];
            Map<String, Object> m = map("channelPath", ch, "videoPath", v.id, "title", v.title, "description", v.description,
                    "length", v.length, "published", row[2], "lastModified", v.lastModified,
                    "owner", s.users.get(v.owner).displayName, "channelTitle", channelTitle(ch),
                    "viewCount", viewCount(v), "likeCount", likeCount(v), "userLike", userLike(u, v),
                    "likeAllowed", true, "commentCount", commentCount(v), "commentsAllowed", true);
            if ("STREAM".equals(v.type)) m.put("type", v.type);
            videos.add(m);
        }
        return Res.json(map("hasFollowedChannels", hasFollowed, "videos", videos));
    }

    private Map<String, Object> details(User u, Video v, String ch) {
        List<Object> published = new ArrayList<>();
        for (Publication p : v.publications) {
            Channel c = s.channels.get(p.channel);
            published.add(map("path", p.channel, "title", c.title, "categoryPath", p.category == null ? "" : p.category,
                    "categoryTitle", p.category == null ? "" : c.categories.getOrDefault(p.category, "")));
        }
        Map<String, Object> sharedBy = null;
        if ("inbox".equals(ch)) {
            for (Share sh : v.shares) {
                if (sh.to.equals(u.name)) sharedBy = contact(s.users.get(sh.from));
            }
        }
        return map("id", v.id, "channel", ch, "title", v.title, "description", v.description, "length", v.length,
                "created", v.created, "lastModified", v.lastModified, "channelTitle", channelTitle(ch),
                "owner", s.users.get(v.owner).displayName, "sharedBy", sharedBy, "publishedChannels", published,
                "views", viewCount(v), "likeCount", likeCount(v), "userLike", userLike(u, v), "likeAllowed", true,
                "commentCount", commentCount(v), "commentsAllowed", true);
    }

    Res videoDetails(Req r) throws Exception {
        User u = r.user();
        String id = r.q("videoPath");
        String ch = r.q("channelPath");
        String domain = r.q("domainChannelPath");
        if (ch == null && domain != null) {
            ch = s.channels.values().stream().filter(c -> domain.equals(c.domainHost)).map(c -> c.path).findFirst().orElseThrow(() -> new Fail(404));
        }
        if (ch == null) {
            Video v = s.videos.get(id);
            if (v == null) throw new Fail(404);
            ch = channelFor(u, v);
            if (ch == null) throw new Fail(403);
        }
        return Res.json(details(u, access(u, ch, id), ch));
    }

    Res playback(Req r) throws Exception {
        Video v = access(r.user(), r.q("channelPath"), r.q("videoPath"));
        return Res.json(map("channelPath", r.q("channelPath"), "videoPath", v.id, "length", v.length, "type", v.type));
    }

    Res subtitles(Req r) throws Exception {
        Video v = access(r.user(), r.seg[2], r.seg[3]);
        List<Object> out = new ArrayList<>();
        for (State.Subtitle sub : v.subtitles) {
            out.add(map("language", sub.language, "languageCode", sub.languageCode,
                    "vtt", "/mobile/subtitles/" + v.id + "/" + sub.languageCode + ".vtt"));
        }
        return Res.json(out);
    }

    Res vtt(Req r) throws Exception {
        User u = r.user();
        Video v = s.videos.get(r.seg[2]);
        if (v == null || channelFor(u, v) == null) throw new Fail(404);
        for (State.Subtitle sub : v.subtitles) {
            if ((sub.languageCode + ".vtt").equals(r.seg[3])) return Res.text("text/vtt", Media.vtt(sub.lines));
        }
        throw new Fail(404);
    }

    Res comments(Req r) throws Exception {
        Video v = access(r.user(), r.seg[2], r.seg[3]);
        List<Object> out = new ArrayList<>();
        for (Comment c : s.comments) {
            if (!c.video.equals(v.id) || !c.replyTo.isEmpty()) continue;
            List<Object> replies = new ArrayList<>();
            for (Comment reply : s.comments) {
                if (reply.replyTo.equals(c.path)) replies.add(comment(reply, new ArrayList<>()));
            }
            out.add(comment(c, replies));
        }
        return Res.json(out);
    }

    private Map<String, Object> comment(Comment c, List<Object> replies) {
        return map("relativePath", c.path, "user", s.users.get(c.user).displayName, "comment", c.text,
                "time", (int) (c.ms / 1000), "replyToPath", c.replyTo, "replies", replies);
    }

    Res comment(Req r) throws Exception {
        User u = r.user();
        Video v = access(u, r.seg[2], r.seg[3]);
        String replyTo = "";
        if (r.seg.length == 7) {
            Comment parent = s.comments.stream().filter(c -> c.video.equals(v.id) && c.path.equals(r.seg[5]))
                    .findFirst().orElseThrow(() -> new Fail(404));
            replyTo = parent.replyTo.isEmpty() ? parent.path : parent.replyTo;
        }
        JsonNode text = r.json().get("comment");
        if (text == null || text.asText().trim().isEmpty()) throw new Fail(400);
        Comment c = new Comment();
        c.path = State.hex(8);
        c.video = v.id;
        c.user = u.name;
        c.text = text.asText();
        c.replyTo = replyTo;
        c.ms = System.currentTimeMillis();
        s.comments.add(c);
        return Res.json(map("username", u.displayName, "newCommentPath", c.path));
    }

    Res like(Req r) throws Exception {
        User u = r.user();
        Video v = access(u, r.seg[2], r.seg[3]);
        if (!s.likes.removeIf(l -> l.video.equals(v.id) && l.user.equals(u.name))) {
            Like l = new Like();
            l.video = v.id;
            l.user = u.name;
            l.ms = System.currentTimeMillis();
            s.likes.add(l);
        }
        return ok();
    }

    Res addView(Req r) throws Exception {
        User u = r.user();
        Video v = access(u, r.seg[2], r.seg[3]);
        View view = new View();
        view.id = State.hex(8);
        view.video = v.id;
        view.user = u.name;
        view.channel = r.seg[2];
        view.smsTag = r.q("smsTag");
        view.ms = System.currentTimeMillis();
        s.views.add(view);
        return Res.text("text/plain", view.id);
    }

    Res viewPercentage(Req r) throws Exception {
        User u = r.user();
        Map<String, List<String>> form = r.form();
        String id = form.getOrDefault("id", List.of("")).get(0);
        View view = s.views.stream().filter(w -> w.id.equals(id) && w.user.equals(u.name)).findFirst().orElseThrow(() -> new Fail(404));
        view.maxPercentage = Math.max(view.maxPercentage, Integer.parseInt(form.get("percentage").get(0)));
        return ok();
    }

    // Managed videos.

    Res managedVideos(Req r) throws Exception {
        User u = r.manager();
        s.advance();
        List<Video> own = new ArrayList<>();
        for (Video v : s.videos.values()) {
            if (v.owner.equals(u.name) && "VIDEO".equals(v.kind) && "READY".equals(v.status) && matches(r.q("query"), v.title, v.description)) own.add(v);
        }
        own.sort(Comparator.comparingLong((Video v) -> v.created).reversed());
        List<Object> out = new ArrayList<>();
        for (Video v : page(own, r, 20)) {
            out.add(map("id", v.id, "title", v.title, "length", v.length, "created", v.created, "lastModified", v.lastModified));
        }
        return Res.json(out);
    }

    Res processing(Req r) throws Exception {
        User u = r.manager();
        s.advance();
        List<Object> out = new ArrayList<>();
        for (Video v : s.videos.values()) {
            if (v.owner.equals(u.name) && "PROCESSING".equals(v.status)) {
                long progress = (System.currentTimeMillis() - v.processingSince) * 100 / Math.max(1, s.processingMs);
                out.add(map("id", v.id, "title", v.title, "progress", (int) Math.min(99, progress)));
            }
        }
        return Res.json(out);
    }

    Res managedDetails(Req r) throws Exception {
        User u = r.manager();
        s.advance();
        return Res.json(details(u, access(u, "0", r.seg[2]), "0"));
    }

    Res managedPlayback(Req r) throws Exception {
        Video v = access(r.manager(), "0", r.q("videoPath"));
        return Res.json(map("channelPath", "0", "videoPath", v.id, "length", v.length));
    }

    Res publishableChannels(Req r) throws Exception {
        User u = r.manager();
        List<Object> out = new ArrayList<>();
        for (Channel c : s.channels.values()) {
            if (!c.publishers.contains(u.name)) continue;
            List<Object> categories = new ArrayList<>();
            c.categories.forEach((path, title) -> categories.add(map("path", path, "title", title)));
            out.add(map("path", c.path, "title", c.title, "categories", categories));
        }
        return Res.json(out);
    }

    Res media(Req r) throws Exception {
        User u = r.manager();
        JsonNode body = r.json();
        Video v = owned(u, body.path("id").asText());
        long now = System.currentTimeMillis();
        if (body.has("title")) v.title = body.get("title").asText();
        if (body.has("description")) v.description = body.get("description").asText("");
        if (body.has("publishedChannels")) {
            List<Publication> next = new ArrayList<>();
            for (JsonNode n : body.get("publishedChannels")) {
                Channel c = s.channels.get(n.path("id").asText());
                if (c == null) throw new Fail(404);
                if (!c.publishers.contains(u.name)) throw new Fail(403);
                Publication p = v.publications.stream().filter(old -> old.channel.equals(c.path)).findFirst().orElse(null);
                if (p == null) {
                    p = new Publication();
                    p.channel = c.path;
                    p.by = u.name;
                    p.ms = now;
                    for (User f : s.users.values()) {
                        if (f != u && f.role != null && follows(f, c)) push(f, "VIDEO_PUBLISHED", v);
                    }
                }
                String category = n.path("categoryId").asText("");
                p.category = category.isEmpty() ? null : category;
                next.add(p);
            }
            v.publications.clear();
            v.publications.addAll(next);
        }
        v.lastModified = now;
        return ok();
    }

    Res delete(Req r) throws Exception {
        Video v = owned(r.manager(), r.seg[2]);
        s.videos.remove(v.id);
        s.comments.removeIf(c -> c.video.equals(v.id));
        s.likes.removeIf(l -> l.video.equals(v.id));
        s.views.removeIf(w -> w.video.equals(v.id));
        for (Video other : s.videos.values()) {
            if (v.id.equals(other.posterImageId)) other.posterImageId = null;
        }
        return ok();
    }

    Res send(Req r) throws Exception {
        User u = r.manager();
        Video v = owned(u, r.seg[2]);
        for (JsonNode id : r.json()) {
            User to = s.users.values().stream().filter(x -> x.id == id.asInt()).findFirst().orElseThrow(() -> new Fail(404));
            Share sh = new Share();
            sh.to = to.name;
            sh.from = u.name;
            sh.ms = System.currentTimeMillis();
            v.shares.add(sh);
            push(to, "VIDEO_RECEIVED", v);
        }
        return ok();
    }

    Res contacts(Req r) throws Exception {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        for (User x : s.users.values()) {
            if (x != u && x.role != null) out.add(contact(x));
        }
        return Res.json(out);
    }

    Res images(Req r) throws Exception {
        User u = r.manager();
        List<Video> own = new ArrayList<>();
        for (Video v : s.videos.values()) {
            if (v.owner.equals(u.name) && "IMAGE".equals(v.kind) && matches(r.q("query"), v.title)) own.add(v);
        }
        List<Object> out = new ArrayList<>();
        for (Video v : page(own, r, 10)) out.add(map("id", v.id));
        return Res.json(out);
    }

    Res setPoster(Req r) throws Exception {
        User u = r.manager();
        Video v = owned(u, r.seg[2]);
        String poster = r.q("posterPath");
        if (v.id.equals(poster)) {
            v.posterImageId = null;
        } else if ("IMAGE".equals(owned(u, poster).kind)) {
            v.posterImageId = poster;
        } else {
            throw new Fail(400);
        }
        v.lastModified = System.currentTimeMillis();
        return ok();
    }

    Res poster(Req r) throws Exception {
        User u = r.user();
        Video v;
        boolean own = r.seg[r.seg.length - 1].equals("default.jpg");
        if (r.seg[1].equals("channel")) {
            v = access(u, r.seg[2], r.seg[3]);
        } else {
            v = s.videos.get(r.seg[2]);
            if (v == null || !v.owner.equals(u.name) && channelFor(u, v) == null) throw new Fail(404);
        }
        BufferedImage image = v.image;
        if (!own && v.posterImageId != null && s.videos.containsKey(v.posterImageId)) image = s.videos.get(v.posterImageId).image;
        return Res.bytes("image/jpeg", Media.jpeg(image, intQ(r, "width", 640), intQ(r, "height", 360), "true".equals(r.q("crop"))));
    }

    // Chunked upload.

    Res uploadNew(Req r) throws Exception {
        User u = r.manager();
        JsonNode body = r.json();
        if (body.path("totalLength").asLong() <= 0) throw new Fail(400);
        Upload up = new Upload();
        up.rp = State.hex(8);
        up.owner = u.name;
        up.title = body.path("title").asText("");
        up.description = body.path("description").asText("");
        up.total = body.get("totalLength").asLong();
        up.file = Files.createFile(s.uploadDir.resolve(up.rp));
        up.state = "OPEN";
        s.uploads.put(up.rp, up);
        return Res.json(map("relativePath", up.rp));
    }

    Res uploadData(Req r) throws Exception {
        User u = r.manager();
        Upload up = s.uploads.get(r.seg[2]);
        if (up == null || !"OPEN".equals(up.state) || !up.owner.equals(u.name)) return Res.json(map("error", "deleted"));
        long start = Long.parseLong(r.q("bytesStart"));
        if (r.body.length != Long.parseLong(r.q("bytesLength")) || start + r.body.length > up.total) throw new Drop();
        try (RandomAccessFile file = new RandomAccessFile(up.file.toFile(), "rw")) {
            file.seek(start);
            file.write(r.body);
        }
        up.chunks.put(start, r.body.length);
        return Res.json(map("received", received(up)));
    }

    private static long received(Upload up) {
        return up.chunks.values().stream().mapToLong(Integer::longValue).sum();
    }

    Res uploadEnd(Req r) throws Exception {
        User u = r.manager();
        Upload up = s.uploads.get(r.seg[2]);
        if (up == null || !"OPEN".equals(up.state) || !up.owner.equals(u.name)) return ok();
        if (received(up) != up.total) {
            up.state = "FAILED";
            return ok();
        }
        up.state = "ENDED";
        byte[] head = new byte[4];
        try (RandomAccessFile file = new RandomAccessFile(up.file.toFile(), "r")) {
            file.read(head);
        }
        boolean image = (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 || (head[0] & 0xFF) == 0x89 && head[1] == 'P';
        Video v = s.newResource(up.rp, u.name, image ? "IMAGE" : "VIDEO", up.title, up.description, System.currentTimeMillis());
        v.file = up.file;
        v.image = image ? ImageIO.read(up.file.toFile()) : null;
        if (v.image == null) v.image = Media.solid(new Color(up.rp.hashCode() & 0xFFFFFF));
        if (!image) {
            v.status = "PROCESSING";
            v.processingSince = v.created;
        }
        return ok();
    }

    Res uploadCancel(Req r) throws Exception {
        r.manager();
        Upload up = s.uploads.get(r.seg[2]);
        if (up != null && "OPEN".equals(up.state)) {
            up.state = "CANCELLED";
            Files.deleteIfExists(up.file);
        }
        return ok();
    }

    // Playback files: /studio/stream/content/{ch}/{v}/{file} and /mobile/download/media/{ch}/{v}/{file}.

    Res hls(Req r) throws Exception {
        access(r.user(), r.seg[3], r.seg[4]);
        String file = r.seg[5];
        if (file.equals("master.m3u8")) return Res.text("application/vnd.apple.mpegurl", Media.masterPlaylist());
        if (file.equals("playlist.m3u8") || file.equals("index.m3u8")) return Res.text("application/vnd.apple.mpegurl", Media.mediaPlaylist());
        byte[] segment = Media.segment(file);
        if (segment == null) throw new Fail(404);
        return Res.bytes("video/mp2t", segment);
    }

    // Statistics, counted from the records. An event is {series, ms, amount, videoId}.

    Res impact(Req r) throws Exception {
        User u = r.manager();
        String channel = r.q("channel");
        Map<String, Video> own = new LinkedHashMap<>();
        for (Video v : s.videos.values()) {
            if (v.owner.equals(u.name) && "VIDEO".equals(v.kind) && "READY".equals(v.status) && inChannel(v, channel)) own.put(v.id, v);
        }
        List<Object[]> events = new ArrayList<>();
        for (View w : s.views) {
            if (own.containsKey(w.video)) events.add(new Object[]{"views", w.ms, 1.0, w.video});
        }
        for (Like l : s.likes) {
            if (own.containsKey(l.video)) events.add(new Object[]{"likes", l.ms, 1.0, l.video});
        }
        for (Comment c : s.comments) {
            if (own.containsKey(c.video)) events.add(new Object[]{"comments", c.ms, 1.0, c.video});
        }
        Chart chart = new Chart(r.q("interval"), events);
        List<Map<String, Object>> top = new ArrayList<>();
        for (Video v : own.values()) {
            String ch = v.publications.isEmpty() ? "0" : v.publications.get(0).channel;
            top.add(map("relativePath", v.id, "title", v.title, "length", v.length, "lastModified", v.lastModified,
                    "views", chart.total("views", v.id), "likes", chart.total("likes", v.id), "comments", chart.total("comments", v.id),
                    "channelPath", ch, "channel", "0".equals(ch) ? "" : channelTitle(ch)));
        }
        top.sort(Comparator.comparingLong((Map<String, Object> m) -> (Long) m.get("views")).reversed());
        return Res.json(map("totalViews", String.valueOf(chart.total("views", null)), "totalLikes", String.valueOf(chart.total("likes", null)),
                "totalComments", String.valueOf(chart.total("comments", null)), "top5", top.subList(0, Math.min(5, top.size())),
                "data", chart.data("views", "likes", "comments")));
    }

    Res activity(Req r) throws Exception {
        User u = r.user();
        String channel = r.q("channel");
        List<Object[]> events = new ArrayList<>();
        for (View w : s.views) {
            Video v = s.videos.get(w.video);
            if (!w.user.equals(u.name) || v == null || !(channel == null || "all".equals(channel) || channel.equals(w.channel))) continue;
            events.add(new Object[]{"views", w.ms, 1.0, v.id});
            events.add(new Object[]{"viewsMinutes", w.ms, w.maxPercentage / 100.0 * v.length / 60000.0, v.id});
        }
        for (Video v : s.videos.values()) {
            for (Publication p : v.publications) {
                if (!p.by.equals(u.name) || !(channel == null || "all".equals(channel) || channel.equals(p.channel))) continue;
                events.add(new Object[]{"published", p.ms, 1.0, v.id});
                events.add(new Object[]{"publishedMinutes", p.ms, v.length / 60000.0, v.id});
            }
        }
        for (Like l : s.likes) {
            if (l.user.equals(u.name) && s.videos.containsKey(l.video) && inChannel(s.videos.get(l.video), channel)) events.add(new Object[]{"likes", l.ms, 1.0, l.video});
        }
        for (Comment c : s.comments) {
            if (c.user.equals(u.name) && s.videos.containsKey(c.video) && inChannel(s.videos.get(c.video), channel)) events.add(new Object[]{"comments", c.ms, 1.0, c.video});
        }
        Chart chart = new Chart(r.q("interval"), events);
        return Res.json(map("totalViews", String.valueOf(chart.total("views", null)),
                "totalPublished", String.valueOf(chart.total("published", null)),
                "totalReactions", String.valueOf(chart.total("likes", null) + chart.total("comments", null)),
                "data", chart.data("views", "viewsMinutes", "published", "publishedMinutes", "likes", "comments")));
    }

    private static boolean inChannel(Video v, String channel) {
        return channel == null || "all".equals(channel) || v.publications.stream().anyMatch(p -> p.channel.equals(channel));
    }

    /** Daily buckets for 7 and 30 days, monthly for 365 (12) and for all (since the first event). */
    private static class Chart {
        final ZoneId zone = ZoneId.systemDefault();
        final List<String> labels = new ArrayList<>();
        final List<Object[]> events = new ArrayList<>();
        final boolean monthly;

        Chart(String interval, List<Object[]> all) {
            LocalDate today = LocalDate.now(zone);
            monthly = !"7".equals(interval) && !"30".equals(interval);
            long start;
            if (!monthly) {
                int days = Integer.parseInt(interval);
                LocalDate first = today.minusDays(days - 1);
                for (int i = 0; i < days; i++) labels.add(first.plusDays(i).toString());
                start = first.atStartOfDay(zone).toInstant().toEpochMilli();
            } else {
                YearMonth first = YearMonth.from(today).minusMonths(11);
                start = first.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
                if (!"365".equals(interval)) {
                    long min = all.stream().mapToLong(e -> (Long) e[1]).min().orElse(System.currentTimeMillis());
                    first = YearMonth.from(Instant.ofEpochMilli(Math.min(min, System.currentTimeMillis())).atZone(zone));
                    start = Long.MIN_VALUE;
                }
                for (YearMonth m = first; !m.isAfter(YearMonth.from(today)); m = m.plusMonths(1)) labels.add(m.toString());
            }
            for (Object[] e : all) {
                if ((Long) e[1] >= start) events.add(e);
            }
        }

        String label(long ms) {
            LocalDate day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate();
            return monthly ? YearMonth.from(day).toString() : day.toString();
        }

        long total(String series, String video) {
            return events.stream().filter(e -> e[0].equals(series) && (video == null || video.equals(e[3]))).count();
        }

        Map<String, Object> data(String... series) {
            Map<String, Object> data = map("time", labels);
            for (String name : series) {
                double[] sums = new double[labels.size()];
                for (Object[] e : events) {
                    int i = labels.indexOf(label((Long) e[1]));
                    if (e[0].equals(name) && i >= 0) sums[i] += (Double) e[2];
                }
                List<Number> values = new ArrayList<>();
                for (double d : sums) values.add(name.endsWith("Minutes") ? (Number) (Math.round(d * 100) / 100.0) : (Number) (long) d);
                data.put(name, values);
            }
            return data;
        }
    }
}
