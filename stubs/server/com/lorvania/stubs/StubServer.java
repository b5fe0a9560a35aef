/*
 * Stand-in for the Lorvania SDK's server, which is not to be had (README). It listens on a free
 * loopback port and does the server's work from an in-memory store: config, register, login with
 * a password check and a token, user info and update, payment config (its data encrypted as the
 * SDK decrypts it), payment confirm and receipt log, and single sign-on (request tokens for a
 * signed-in player, exchanged for an access token and the player's info).
 */
package com.lorvania.stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
    /** The key that the SDK's payment screen decrypts the payment config with. */
    private static final String PAYMENT_KEY = "OGZlZjM1MDU5MzI3NjkwNGIyM2U0ODU0ZTgwZWYyMDM=";
    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> requestTokens = new HashMap<>();
    /** What the config request answers; a test may change it. */
    public final JSONObject config;
    /** The packages that the payment config offers; a test may add its own. */
    public final JSONArray packages = new JSONArray();
    /** Receipts that the payment screen logged after a confirmed payment. */
    public final List<String> loggedReceipts = new ArrayList<>();
    /** While set, every request is cut off without an answer, as a lost network would. */
    public volatile boolean offline;
    /** The advertising id and action that the last request carried. */
    public volatile String lastAdsId;
    public volatile String lastAction;

    private static final class User {
        final String id;
        String username;
        String password;
        String email;
        String phone = "";

        User(String id, String username, String password, String email) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.email = email;
        }
    }

    private StubServer() throws IOException, JSONException {
        config = new JSONObject()
                .put("error_code", 0)
                .put("title", 1)
                .put("afAppid", "")
                .put("afKey", "")
                .put("ggConversionID", "000000000")
                .put("ggConversionLabel", "stub")
                .put("ggConversionValue", "0")
                .put("supportPhone", "19001234")
                .put("supportWebsite", "https://support.example/")
                .put("supportFbGroup", "https://groups.example/lorvania")
                .put("supportFanpage", "https://fans.example/lorvania")
                .put("supportMessenger", "https://messenger.example/lorvania")
                .put("supportForgotPassword", "https://support.example/forgot");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (offline) {
                exchange.close();
                return;
            }
            try {
                answer(exchange, route(exchange.getRequestURI().getPath(), params(exchange)));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address to give the SDK as its API url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Does what a game's manifest does for its server address: gives this server's url as the
     * "com.gmo.apiUrl" meta-data of the running app (Robolectric's package manager).
     */
    public void useFor(Context context) {
        ApplicationInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("com.gmo.apiUrl", url());
    }

    private synchronized JSONObject route(String path, Map<String, String> p) throws JSONException {
        lastAdsId = p.get("ads_id");
        lastAction = p.get("action");
        switch (path) {
            case "/config":
                return new JSONObject(config.toString());
            case "/register":
                return register(p.get("username"), p.get("password"), p.get("email"));
            case "/login":
                return login(p.get("username"), p.get("password"));
            case "/payment/config":
                return new JSONObject().put("errorCode", 0)
                        .put("data", encrypt(new JSONObject().put("packages", packages).toString()));
            case "/payment/confirm":
                return confirm(new JSONObject(p.get("receipt")), p.get("target"));
            case "/payment/log":
                loggedReceipts.add(p.get("receipt"));
                return new JSONObject().put("errorCode", 0);
            case "/sso/access_token":
                return exchange(p.get("client_id"), p.get("grant_type"), p.get("request_token"));
            case "/sso/user_info":
                return ssoUserInfo(p.get("access_token"));
            case "/user/info":
                return userInfo(tokens.get(p.get("access_token")));
            case "/user/update":
                return update(tokens.get(p.get("access_token")), new JSONObject(p.get("data")), p.get("old_password"));
            default:
                return result(false, 404, "Not found");
        }
    }

    private JSONObject register(String username, String password, String email) throws JSONException {
        if (username == null || password == null || users.containsKey(username)) {
            return result(false, 1, "User name already exists");
        }
        users.put(username, new User(String.valueOf(users.size() + 1), username, password, email));
        return result(true, 0, "Registered").put("username", username);
    }

    private JSONObject login(String username, String password) throws JSONException {
        User user = users.get(username);
        if (user == null || !user.password.equals(password)) {
            return result(false, 2, "Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.username);
        return result(true, 0, "Logged in").put("data", new JSONObject()
                .put("access_token", token)
                .put("user_id", user.id)
                .put("username", user.username)
                .put("email", user.email));
    }

    private JSONObject userInfo(String username) throws JSONException {
        User user = users.get(username);
        if (user == null) {
            return result(false, 3, "Please log in again");
        }
        return result(true, 0, "OK").put("data", new JSONObject()
                .put("email", user.email)
                .put("phone", user.phone)
                .put("fullname", user.username)
                .put("avatar", ""));
    }

    /** Changes the fields that data holds; a password change with oldPassword checks it first. */
    private JSONObject update(String username, JSONObject data, String oldPassword) throws JSONException {
        User user = users.get(username);
        if (user == null) {
            return result(false, 3, "Please log in again");
        }
        if (oldPassword != null && !oldPassword.equals(user.password)) {
            return result(false, 4, "Current password is wrong");
        }
        String newName = data.optString("username", user.username);
        if (!newName.equals(user.username)) {
            if (users.containsKey(newName)) {
                return result(false, 1, "User name already exists");
            }
            users.remove(user.username);
            user.username = newName;
            users.put(newName, user);
            tokens.replaceAll((token, name) -> name.equals(username) ? newName : name);
        }
        user.email = data.optString("email", user.email);
        user.phone = data.optString("phone", user.phone);
        user.password = data.optString("password", user.password);
        return result(true, 0, "Updated");
    }

    /**
     * The web portal's part of single sign-on: a one-time request token for the player whom the
     * access token belongs to.
     */
    public synchronized String issueRequestToken(String accessToken) {
        String username = tokens.get(accessToken);
        if (username == null) {
            throw new IllegalArgumentException("not signed in");
        }
        String requestToken = UUID.randomUUID().toString();
        requestTokens.put(requestToken, username);
        return requestToken;
    }

    private JSONObject exchange(String clientId, String grantType, String requestToken) throws JSONException {
        String username = requestTokens.remove(requestToken);
        if (clientId == null || !"access_token".equals(grantType) || username == null) {
            return new JSONObject().put("error", "invalid_request");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return new JSONObject().put("access_token", token);
    }

    private JSONObject ssoUserInfo(String accessToken) throws JSONException {
        User user = users.get(tokens.get(accessToken));
        if (user == null) {
            return new JSONObject().put("error", "invalid_token");
        }
        return new JSONObject()
                .put("user_id", user.id)
                .put("username", user.username)
                .put("email", user.email);
    }

    /** A purchase of one of the packages, for a known player ("username:NAME|userid:ID"). */
    private JSONObject confirm(JSONObject receipt, String target) throws JSONException {
        boolean known = false;
        for (int i = 0; i < packages.length(); i++) {
            known |= packages.getJSONObject(i).getString("packageId").equals(receipt.optString("productId"));
        }
        String username = target == null ? "" : target.replaceFirst("^username:([^|]*)\\|.*$", "$1");
        if (!known || !users.containsKey(username)) {
            return new JSONObject().put("errorCode", 1).put("message", "Unknown package or player");
        }
        return new JSONObject().put("errorCode", 0).put("message", "Payment confirmed: " + receipt.getString("productId"));
    }

    /** The payment config's encoding: Base64 of a random IV and the AES/CBC ciphertext. */
    private static String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(PAYMENT_KEY), "AES"),
                    new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject result(boolean status, int code, String message) throws JSONException {
        return new JSONObject().put("status", status).put("error_code", code).put("message", message);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
