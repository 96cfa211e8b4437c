// The OAuth sign-in service of the stub server (the stand-in for the app's server on this machine):
// authorize (user name as login_hint or user), token (code grant with PKCE S256, refresh grant), logout.
package com.telvomex.stub.server;

import com.telvomex.stub.server.StubServer.Fail;
import com.telvomex.stub.server.StubServer.Req;
import com.telvomex.stub.server.StubServer.Res;
import com.telvomex.stub.server.State.Code;
import com.telvomex.stub.server.State.Token;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Runs a small OAuth flow against the shared State. authorize checks the PKCE request, shows a
 * user-name form when no user is given, and stores a one-minute code for a known user with a role.
 * token trades that code, once, for refresh and access tokens after checking the redirect URI and
 * the SHA-256 of the verifier. It also issues a new access token from a refresh token that is
 * neither revoked nor expired. logout revokes a refresh token and its access tokens, and drops
 * sessions by client UUID.
 */
class OAuth {
    private static final String JWT_HEADER = Base64.getEncoder().encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    private final State s;

    OAuth(State state) {
        s = state;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    Res authorize(Req r) throws Exception {
        String redirect = r.q("redirect_uri");
        if (redirect == null || !"code".equals(r.q("response_type")) || r.q("code_challenge") == null
                || !"S256".equals(r.q("code_challenge_method"))) throw new Fail(400);
        String name = r.q("user") != null ? r.q("user") : r.q("login_hint");
        if (name == null || name.isEmpty()) {
            StringBuilder form = new StringBuilder("<!DOCTYPE html><html><body><form method=\"get\" action=\"/oauth/authorize\">");
            for (Map.Entry<String, List<String>> e : r.query.entrySet()) {
                if (!e.getKey().equals("user") && !e.getKey().equals("login_hint")) {
                    form.append("<input type=\"hidden\" name=\"").append(Pages.esc(e.getKey())).append("\" value=\"").append(Pages.esc(e.getValue().get(0))).append("\">");
                }
            }
            form.append("<label>User name <input name=\"user\" autofocus></label> <button>Sign in</button></form></body></html>");
            return Res.text("text/html", form.toString());
        }
        String state = r.q("state") == null ? "" : "&state=" + enc(r.q("state"));
        // a user with no access to the app (no role) is refused as an unknown one
        if (!s.users.containsKey(name) || s.users.get(name).role == null) return Res.redirect(redirect + "?error=access_denied" + state);
        Code c = new Code();
        c.user = name;
        c.redirectUri = redirect;
        c.challenge = r.q("code_challenge");
        c.clientUuid = r.q("client_uuid");
        c.expMs = System.currentTimeMillis() + 60_000;
        String code = State.hex(16);
        s.codes.put(code, c);
        return Res.redirect(redirect + "?code=" + code + state);
    }

    Res token(Req r) throws Exception {
        Map<String, List<String>> form = r.form();
        String grant = first(form, "grant_type");
        long now = System.currentTimeMillis();
        if ("authorization_code".equals(grant)) {
            Code c = s.codes.remove(first(form, "code"));
            String verifier = first(form, "code_verifier");
            if (c == null || c.expMs < now || !c.redirectUri.equals(first(form, "redirect_uri")) || verifier == null
                    || !c.challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))))) {
                return error("invalid_grant");
            }
            Token refresh = new Token();
            refresh.user = c.user;
            refresh.clientUuid = c.clientUuid;
            refresh.expMs = now / 1000 * 1000 + s.refreshTtlSeconds * 1000;
            String payload = "{\"exp\":" + refresh.expMs / 1000 + ",\"sub\":\"" + c.user + "\",\"jti\":\"" + State.hex(8) + "\"}";
            refresh.value = JWT_HEADER + "." + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + State.hex(32);
            s.refreshTokens.put(refresh.value, refresh);
            Map<String, Object> body = issue(refresh, now);
            body.put("refresh_token", refresh.value);
            return Res.json(body);
        } else if ("refresh_token".equals(grant)) {
            Token refresh = s.refreshTokens.get(first(form, "refresh_token"));
            if (refresh == null || refresh.revoked || refresh.expMs <= now) return error("invalid_grant");
            return Res.json(issue(refresh, now));
        }
        return error("unsupported_grant_type");
    }

    private Map<String, Object> issue(Token refresh, long now) {
        Token access = new Token();
        access.value = State.hex(24);
        access.user = refresh.user;
        access.refreshToken = refresh.value;
        access.expMs = now + s.accessTtlSeconds * 1000;
        s.accessTokens.put(access.value, access);
        return Api.map("access_token", access.value, "token_type", "Bearer", "expires_in", s.accessTtlSeconds, "scope", "mobile");
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    private static Res error(String error) throws Exception {
        Res res = Res.json(Api.map("error", error));
        res.status = 400;
        return res;
    }

    Res logout(Req r) throws Exception {
        Token refresh = s.refreshTokens.get(r.q("refresh_token"));
        if (refresh != null) {
            refresh.revoked = true;
            for (Token t : s.accessTokens.values()) {
                if (refresh.value.equals(t.refreshToken)) t.revoked = true;
            }
            if (r.q("device_token") != null) s.users.get(refresh.user).deviceTokens.remove(r.q("device_token"));
        }
        if (r.q("client_uuid") != null) s.sessions.values().removeIf(session -> r.q("client_uuid").equals(session.clientUuid));
        String logoutUrl = s.logoutPage ? StubServer.ORIGIN + "/oauth/logout/page?client_id=androidapp" : "";
        return Res.json(Api.map("success", true, "logoutUrl", logoutUrl));
    }

    /** The logout page the app opens in a browser tab; it sends the browser back to redirectUri. */
    Res logoutPage(Req r) {
        if (r.q("redirectUri") == null) throw new Fail(400);
        return Res.redirect(r.q("redirectUri"));
    }
}
