// Host pages of the stub server (the stand-in for the app's server on this machine) that the app
// opens in a WebView: the statistics chart page and the settings page with its session cookie;
// and the privacy notice that it opens in the browser.
package com.telvomex.stub.server;

import com.telvomex.stub.server.StubServer.Req;
import com.telvomex.stub.server.StubServer.Res;
import com.telvomex.stub.server.State.Session;
import com.telvomex.stub.server.State.User;

import java.util.List;
import java.util.Map;

/**
 * Serves HTML for a WebView. The first page is a self-contained chart script whose
 * DBMobileChart.drawLineChart plots each data key except time as an SVG polyline scaled to the
 * largest value. cookie stores a new Session in the shared State under a random 32-character hex
 * key. sessionUser finds that session through the STUDIO_SESSION cookie, or else by client_uuid,
 * and settings and saveSettings redirect to /studio/login when it finds none. saveSettings rejects
 * an empty name or an email without "@". Otherwise it updates the User in place and navigates to
 * redirect_url.
 */
class Pages {
    private static final String CHART = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
            + "<body style=\"margin:0\"><svg id=\"chart\" width=\"100%\" height=\"180\"></svg><div id=\"legend\"></div><script>\n"
            + "window.DBMobileChart = {labels: {}, colors: ['#1e88e5', '#e53935', '#43a047'],\n"
            + " init: function (options, dates, labels) { this.labels = labels || {}; },\n"
            + " drawLineChart: function (data, options) {\n"
            + "  var svg = document.getElementById('chart'), time = data.time || [], w = svg.clientWidth || 300, max = 1, lines = '', legend = '';\n"
            + "  var keys = Object.keys(data).filter(function (k) { return k !== 'time'; });\n"
            + "  keys.forEach(function (k) { (data[k] || []).forEach(function (v) { max = Math.max(max, v); }); });\n"
            + "  keys.forEach(function (k, i) {\n"
            + "   var color = DBMobileChart.colors[i % 3], points = (data[k] || []).map(function (v, j) {\n"
            + "    return (time.length > 1 ? j * w / (time.length - 1) : 0) + ',' + (175 - v * 170 / max); }).join(' ');\n"
            + "   lines += '<polyline fill=\"none\" stroke=\"' + color + '\" stroke-width=\"2\" points=\"' + points + '\"/>';\n"
            + "   legend += '<span style=\"color:' + color + '\">' + (DBMobileChart.labels[k] || k) + '</span> '; });\n"
            + "  svg.innerHTML = lines; document.getElementById('legend').innerHTML = legend; }};\n"
            + "</script></body></html>";
    private final State s;

    Pages(State state) {
        s = state;
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    Res statistics(Req r) {
        r.user();
        return Res.text("text/html", CHART);
    }

    Res cookie(Req r) throws Exception {
        Session session = new Session();
        session.user = r.user().name;
        session.clientUuid = r.q("client_uuid");
        String value = State.hex(16);
        s.sessions.put(value, session);
        return Res.json(Api.map("name", "STUDIO_SESSION", "value", value, "domain", "localhost", "path", "/"));
    }

    /** The user of the STUDIO_SESSION cookie, else of the session made for client_uuid. */
    private User sessionUser(Req r, String clientUuid) {
        String cookies = r.header("Cookie");
        Session found = null;
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith("STUDIO_SESSION=")) found = s.sessions.get(c.substring(15));
            }
        }
        if (found == null && clientUuid != null) {
            for (Session session : s.sessions.values()) {
                if (clientUuid.equals(session.clientUuid)) found = session;
            }
        }
        return found == null ? null : s.users.get(found.user);
    }

    Res settings(Req r) {
        User u = sessionUser(r, r.q("client_uuid"));
        if (u == null) return Res.redirect("/studio/login");
        return Res.text("text/html", "<!DOCTYPE html><html><body><form method=\"post\" action=\"/studio/settings\">"
                + "<input type=\"hidden\" name=\"redirect_url\" value=\"" + esc(r.q("redirect_url")) + "\">"
                + "<input type=\"hidden\" name=\"client_uuid\" value=\"" + esc(r.q("client_uuid")) + "\">"
                + "<p><label>Name <input name=\"displayName\" value=\"" + esc(u.displayName) + "\"></label></p>"
                + "<p><label>Email <input name=\"email\" value=\"" + esc(u.email) + "\"></label></p>"
                + "<p><label>Language <input name=\"language\" value=\"" + esc(u.language) + "\"></label></p>"
                + "<button>Save</button></form></body></html>");
    }

    Res saveSettings(Req r) {
        Map<String, List<String>> form = r.form();
        String clientUuid = form.containsKey("client_uuid") ? form.get("client_uuid").get(0) : null;
        User u = sessionUser(r, clientUuid);
        if (u == null) return Res.redirect("/studio/login");
        String name = form.getOrDefault("displayName", List.of("")).get(0).trim();
        String email = form.getOrDefault("email", List.of("")).get(0).trim();
        if (name.isEmpty() || !email.contains("@")) {
            return Res.text("text/html", "<!DOCTYPE html><html><body><script>Android.onProfileSaveFailed("
                    + "\"A name and a valid email are required\");history.back();</script></body></html>");
        }
        u.displayName = name;
        u.email = email;
        u.language = form.getOrDefault("language", List.of(u.language)).get(0);
        String back = form.getOrDefault("redirect_url", List.of("")).get(0).replace("\\", "").replace("\"", "");
        return Res.text("text/html", "<!DOCTYPE html><html><body><script>location.href = \"" + back + "\";</script></body></html>");
    }

    /** The privacy notice that the app's menu opens in the browser. */
    Res privacy(Req r) {
        return Res.text("text/html", "<!DOCTYPE html><html><head><title>Privacy notice</title></head><body>"
                + "<h1>Privacy notice</h1><p>The studio keeps your name, email and language, the videos you upload"
                + " and what you watch, to run the service for your organisation.</p></body></html>");
    }

    Res login(Req r) {
        return Res.text("text/html", "<!DOCTYPE html><html><body><p>Signed out.</p>"
                + "<script>if (window.Android) Android.onLoginPageRedirect();</script></body></html>");
    }
}
