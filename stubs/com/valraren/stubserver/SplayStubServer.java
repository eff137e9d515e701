/*
 * Stand-in for the game's server (not the real service): a small HTTP server on 127.0.0.1 that answers the paths
 * SplayNetworkHelper posts to, in the JSON shapes the SDK's parsers and listeners read. Config, in-game settings,
 * banners, news, rankings, servers, in-app products and a few accounts come from server-data.json beside it, the
 * banners' pictures (served over GET) from banner-<n>.png files there; accounts,
 * sessions, events, purchases and uploaded images live in memory for the life of one server.
 */
package com.valraren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SplayStubServer {

    private static final String LOCKED = "locked";
    private static final String MOBILE_UNCONFIRMED = "mobile_unconfirmed";
    /** Paths that answer only for a live access token, and paths that answer only for the configured service id. */
    private static final List<String> SESSION_PATHS = Arrays.asList("account/user-info", "account/delete",
            "account/update-guest", "payment/web-purchases", "payment/save-purchase", "payment/products",
            "payment/log-iap", "media/upload-image");
    private static final List<String> SERVICE_PATHS = Arrays.asList("sdk/ingame-config", "content/banners",
            "content/news", "content/events", "ranking/players", "ranking/guilds", "ranking/servers");

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> accounts = new ArrayList<>();
    /** access token -> user id of the signed-in account */
    private final Map<String, String> sessions = new HashMap<>();
    /** device id -> access token of the account last signed in on it */
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    private final List<JSONObject> images = new ArrayList<>();
    private long nextUserId = 1;

    private SplayStubServer(int port) throws IOException {
        try (InputStream in = SplayStubServer.class.getResourceAsStream("server-data.json")) {
            if (in == null) {
                throw new IOException("server-data.json is not on the class path");
            }
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            JSONArray seeded = data.getJSONArray("accounts");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject account = new JSONObject(seeded.getJSONObject(i).toString());
                accounts.add(account);
                nextUserId = Math.max(nextUserId, account.getLong("user_id") + 1);
            }
        } catch (JSONException e) {
            throw new IOException("server-data.json: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port (see getPort). */
    public static SplayStubServer start(int port) throws IOException {
        SplayStubServer stub = new SplayStubServer(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Accounts as stored: user_id, user_name, password, account_type, state, email, mobile, ... */
    public synchronized List<JSONObject> getAccounts() {
        return new ArrayList<>(accounts);
    }

    /** Request bodies received on tracking/event. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    /** In-app purchases logged on payment/log-iap, with user_id, transaction_id and product_id added. */
    public synchronized List<JSONObject> getPurchases() {
        return new ArrayList<>(purchases);
    }

    /** Images received on media/upload-image: user_id, image (Base64 as sent) and url. */
    public synchronized List<JSONObject> getImages() {
        return new ArrayList<>(images);
    }

    // ---- HTTP ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] image = path.startsWith("banners/") ? picture(path.substring(8)) : findImage(path);
            send(exchange, image != null ? 200 : 404, "application/octet-stream", image != null ? image : new byte[0]);
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        try {
            JSONObject answer = answer(path, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), exchange);
            if (answer == null) {
                status = 404;
                answer = fail(-404, "No such path: " + path);
            }
            reply = answer.toString();
        } catch (JSONException e) {
            status = 400;
            reply = "{\"status\":false,\"error_code\":-400,\"code\":-400,\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        send(exchange, status, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply to a POST, or null for an unknown path. */
    private synchronized JSONObject answer(String path, JSONObject req, HttpExchange exchange) throws JSONException {
        String userId = sessions.get(req.optString("access_token"));
        JSONObject account = userId == null ? null : byField("user_id", userId);
        if (SESSION_PATHS.contains(path) && account == null) {
            return fail(-5, "Your session has ended, please sign in again");
        }
        if (SERVICE_PATHS.contains(path) && req.optLong("service_id") != data.getJSONObject("config").getLong("service_id")) {
            return fail(-7, "Unknown service " + req.optLong("service_id"));
        }
        switch (path) {
            case "sdk/config":
                return ok("", new JSONObject(data.getJSONObject("config").toString())
                        .put("client_ip", exchange.getRemoteAddress().getAddress().getHostAddress()));
            case "sdk/ingame-config":
                return ok("", data.getJSONObject("ingame_settings"));
            case "content/banners":
                return ok("", banners(exchange.getRequestHeaders().getFirst("Host")));
            case "content/news":
                return ok("", posts(false));
            case "content/events":
                return ok("", posts(true));
            case "content/news-detail":
                return newsDetail(req.optInt("id"));
            case "ranking/players":
                return ok("", ranking("players", req.optInt("server_id"), req.optInt("type") == 2 ? "level" : "power"));
            case "ranking/guilds":
                return ok("", ranking("guilds", req.optInt("server_id"), "power"));
            case "ranking/servers":
                return ok("", data.getJSONArray("servers"));
            case "account/register":
                return register(req);
            case "account/login":
                return login(req);
            case "account/guest-login":
                return guestLogin(req.optString("device_id"));
            case "account/login-google":
                return socialLogin(req, "google", req.optString("google_id"));
            case "account/login-facebook":
                return socialLogin(req, "facebook", req.optString("facebook_id"));
            case "account/check-device":
                return checkDevice(req.optString("device_id"));
            case "account/logout":
                return logout(req.optString("user_id"));
            case "account/check-user": {
                JSONObject named = byField("user_name", req.optString("user_name"));
                return named == null ? fail(-3, "This account does not exist") : ok("", userInfo(named));
            }
            case "account/user-info":
                return ok("", userInfo(account));
            case "account/reset-password":
                return resetPassword(req.optString("user_name"), req.optString("method"));
            case "account/confirm-mobile":
                return confirmMobile(req);
            case "account/delete":
                return deleteUser(account, req.optString("password"));
            case "account/update-guest":
                return updateGuest(account, req);
            case "payment/web-purchases":
                return webPurchases(account);
            case "payment/save-purchase":
                return savePurchase(account, req.optString("transaction_id"));
            case "payment/products":
                return ok("", inAppProducts());
            case "payment/log-iap":
                return logInAppPurchase(account, req);
            case "media/upload-image":
                return uploadImage(account, req.optString("image"), exchange.getRequestHeaders().getFirst("Host"));
            case "tracking/event":
                return trackEvent(req);
            default:
                return null;
        }
    }

    // ---- replies ----

    /** The envelope; "code" repeats error_code for the listeners that read it under that name. */
    private static JSONObject reply(boolean status, int errorCode, String message, Object payload) throws JSONException {
        JSONObject reply = new JSONObject().put("status", status).put("error_code", errorCode).put("code", errorCode)
                .put("message", message);
        return payload == null ? reply : reply.put("data", payload);
    }

    private static JSONObject ok(String message, Object payload) throws JSONException {
        return reply(true, 0, message, payload);
    }

    private static JSONObject fail(int errorCode, String message) throws JSONException {
        return reply(false, errorCode, message, null);
    }

    // ---- content ----

    private static JSONArray sorted(JSONArray array, String key, boolean descending) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        Comparator<JSONObject> order = Comparator.comparingLong(item -> item.optLong(key));
        items.sort(descending ? order.reversed() : order);
        return new JSONArray(items);
    }

    /** The banners by sort, each image_url (a picture beside server-data.json) as the address it is served at. */
    private JSONArray banners(String host) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = sorted(data.getJSONArray("banners"), "sort", false);
        for (int i = 0; i < all.length(); i++) {
            JSONObject banner = new JSONObject(all.getJSONObject(i).toString());
            result.put(banner.put("image_url", "http://" + host + "/banners/" + banner.getString("image_url")));
        }
        return result;
    }

    /** A picture beside server-data.json, or null. */
    private static byte[] picture(String name) throws IOException {
        try (InputStream in = SplayStubServer.class.getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    /** News (isEvent false) or events (isEvent true), newest first, without their detail. */
    private JSONArray posts(boolean isEvent) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = sorted(data.getJSONArray("posts"), "publishDateInt", true);
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = new JSONObject(all.getJSONObject(i).toString());
            if (post.getBoolean("isEvent") == isEvent) {
                post.remove("detail");
                result.put(post);
            }
        }
        return result;
    }

    private JSONObject newsDetail(int id) throws JSONException {
        JSONArray posts = data.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt("id") == id) {
                JSONObject post = posts.getJSONObject(i);
                return ok("", new JSONObject().put("id", id).put("title", post.getString("title"))
                        .put("detail", post.getString("detail")).put("publishDateInt", post.getLong("publishDateInt"))
                        .put("isEvent", post.getBoolean("isEvent")).put("eventEndTimeInt", post.getLong("eventEndTimeInt")));
            }
        }
        return fail(-7, "No such article " + id);
    }

    /** The list under listKey on one server (0 = every server), best first, with position and serverName. */
    private JSONArray ranking(String listKey, int serverId, String key) throws JSONException {
        Map<Integer, String> serverNames = new HashMap<>();
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            serverNames.put(servers.getJSONObject(i).getInt("serverId"), servers.getJSONObject(i).getString("serverName"));
        }
        JSONArray all = sorted(data.getJSONArray(listKey), key, true);
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = new JSONObject(all.getJSONObject(i).toString());
            if (serverId == 0 || entry.getInt("serverId") == serverId) {
                entry.put("position", result.length() + 1);
                entry.put("serverName", serverNames.getOrDefault(entry.getInt("serverId"), ""));
                result.put(entry);
            }
        }
        return result;
    }

    // ---- accounts ----

    private JSONObject byField(String key, String value) {
        for (JSONObject account : accounts) {
            if (!value.isEmpty() && value.equals(account.optString(key))) {
                return account;
            }
        }
        return null;
    }

    private JSONObject newAccount(String userName, String password, int accountType) throws JSONException {
        String userId = String.valueOf(nextUserId++);
        JSONObject account = new JSONObject().put("user_id", userId).put("user_name", userName)
                .put("password", password).put("account_type", accountType).put("state", "active")
                .put("email", "").put("mobile", "");
        accounts.add(account);
        return account;
    }

    /** Why a new user name and password cannot be taken, or null. */
    private JSONObject refuseName(String userName, String password) throws JSONException {
        if (userName.isEmpty() || password.isEmpty()) {
            return fail(-1, "Enter a user name and a password");
        }
        return byField("user_name", userName) != null ? fail(-2, "The user name " + userName + " is taken") : null;
    }

    private static JSONObject userInfo(JSONObject account) throws JSONException {
        return new JSONObject().put("user_id", account.getString("user_id"))
                .put("user_name", account.getString("user_name")).put("email", account.optString("email"))
                .put("mobile", account.optString("mobile")).put("has_password", !account.optString("password").isEmpty())
                .put("facebook_email", account.optString("facebook_email"))
                .put("google_email", account.optString("google_email"));
    }

    private static JSONObject sessionReply(JSONObject account, String token, int firstLogin) throws JSONException {
        JSONObject session = new JSONObject().put("user_id", account.getString("user_id"))
                .put("user_name", account.getString("user_name")).put("access_token", token)
                .put("account_type", account.getInt("account_type")).put("email", account.optString("email"))
                .put("mobile", account.optString("mobile"));
        return ok("Signed in", session).put("first_login", firstLogin);
    }

    private static JSONObject locked(JSONObject account) throws JSONException {
        return fail(-48, "Account " + account.getString("user_name") + " is locked. Please call support.");
    }

    /**
     * A new session for the account on the device, unless the account is locked or its mobile unconfirmed (the reply
     * then names the account, which a Google or Facebook sign-in does not know).
     */
    private JSONObject signIn(JSONObject account, String deviceId, int firstLogin) throws JSONException {
        if (LOCKED.equals(account.optString("state"))) {
            return locked(account);
        }
        if (MOBILE_UNCONFIRMED.equals(account.optString("state"))) {
            return reply(false, -49, "Please confirm the mobile number of account " + account.getString("user_name"),
                    new JSONObject().put("user_name", account.getString("user_name")));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.getString("user_id"));
        deviceTokens.put(deviceId, token);
        return sessionReply(account, token, firstLogin);
    }

    private JSONObject register(JSONObject req) throws JSONException {
        String userName = req.optString("user_name").trim();
        JSONObject refused = refuseName(userName, req.optString("password"));
        return refused != null ? refused
                : signIn(newAccount(userName, req.optString("password"), 0), req.optString("device_id"), 1);
    }

    /** The password is checked first, so a wrong one does not tell whether the account is locked. */
    private JSONObject login(JSONObject req) throws JSONException {
        JSONObject account = byField("user_name", req.optString("user_name"));
        if (account == null) {
            return fail(-3, "This account does not exist");
        }
        String password = account.optString("password");
        if (password.isEmpty() || !password.equals(req.optString("password"))) {
            return fail(-1, "Wrong password");
        }
        return signIn(account, req.optString("device_id"), 0);
    }

    /** The device's guest account, made on the device's first guest sign-in. */
    private JSONObject guestLogin(String deviceId) throws JSONException {
        for (JSONObject account : accounts) {
            if (account.getInt("account_type") == 1 && deviceId.equals(account.optString("device_id"))) {
                return signIn(account, deviceId, 0);
            }
        }
        JSONObject account = newAccount("", "", 1);
        account.put("user_name", "guest_" + account.getString("user_id")).put("device_id", deviceId);
        return signIn(account, deviceId, 1);
    }

    /** Google or Facebook: the account linked to the id, made on its first sign-in. */
    private JSONObject socialLogin(JSONObject req, String provider, String id) throws JSONException {
        if (id.isEmpty()) {
            return fail(-1, "Missing " + provider + " id");
        }
        JSONObject account = byField(provider + "_id", id);
        if (account != null) {
            return signIn(account, req.optString("device_id"), 0);
        }
        account = newAccount("", "", 0);
        account.put("user_name", (provider.equals("google") ? "gg_" : "fb_") + account.getString("user_id"))
                .put(provider + "_id", id).put(provider + "_email", req.optString("email"));
        return signIn(account, req.optString("device_id"), 1);
    }

    /** The session of the account last signed in on the device, while that session lives. */
    private JSONObject checkDevice(String deviceId) throws JSONException {
        String token = deviceTokens.get(deviceId);
        JSONObject account = token == null ? null : byField("user_id", sessions.getOrDefault(token, ""));
        if (account == null) {
            return fail(-6, "No account is signed in on this device");
        }
        return LOCKED.equals(account.optString("state")) ? locked(account) : sessionReply(account, token, 0);
    }

    /** Ends every session of the user; the reply uses "_code" ("1" = done). */
    private JSONObject logout(String userId) throws JSONException {
        if (userId.isEmpty()) {
            return new JSONObject().put("_code", "0").put("message", "Missing user id");
        }
        endSessions(userId);
        return new JSONObject().put("_code", "1").put("message", "Signed out");
    }

    private void endSessions(String userId) {
        sessions.values().removeIf(userId::equals);
        deviceTokens.values().removeIf(token -> !sessions.containsKey(token));
    }

    /** Sets a new random password and "sends" it to the account's email or mobile. */
    private JSONObject resetPassword(String userName, String method) throws JSONException {
        JSONObject account = byField("user_name", userName);
        if (account == null) {
            return fail(-3, "This account does not exist");
        }
        if (!method.equals("email") && !method.equals("mobile")) {
            return fail(-1, "Choose email or mobile");
        }
        String target = account.optString(method);
        if (target.isEmpty()) {
            return fail(-4, "This account has no " + method + " to send a new password to");
        }
        account.put("password", UUID.randomUUID().toString().substring(0, 8));
        return ok("A new password was sent to " + target, null);
    }

    /** Stores the mobile number of an account whose number was not confirmed, and signs it in. */
    private JSONObject confirmMobile(JSONObject req) throws JSONException {
        JSONObject account = byField("user_name", req.optString("user_name"));
        if (account == null) {
            return fail(-3, "This account does not exist");
        }
        if (!account.optString("password").equals(req.optString("password"))) {
            return fail(-1, "Wrong password");
        }
        String mobile = req.optString("mobile").trim();
        if (mobile.isEmpty()) {
            return fail(-1, "Enter a mobile number");
        }
        account.put("mobile", mobile);
        if (MOBILE_UNCONFIRMED.equals(account.optString("state"))) {
            account.put("state", "active");
        }
        return signIn(account, req.optString("device_id"), 0);
    }

    /** An account with a password needs it; one without (confirmed by email or mobile) does not. */
    private JSONObject deleteUser(JSONObject account, String password) throws JSONException {
        if (!account.optString("password").isEmpty() && !account.optString("password").equals(password)) {
            return fail(-1, "Wrong password");
        }
        accounts.remove(account);
        endSessions(account.getString("user_id"));
        return ok("Account " + account.getString("user_name") + " was deleted", null);
    }

    /** Turns the signed-in guest account into a normal one with a name and a password. */
    private JSONObject updateGuest(JSONObject account, JSONObject req) throws JSONException {
        if (account.getInt("account_type") != 1) {
            return fail(-4, "This is not a guest account");
        }
        String userName = req.optString("user_name").trim();
        JSONObject refused = refuseName(userName, req.optString("password"));
        if (refused != null) {
            return refused;
        }
        account.put("user_name", userName).put("password", req.optString("password")).put("account_type", 0);
        return sessionReply(account, req.optString("access_token"), 0);
    }

    // ---- payments, images, events ----

    /** The account's web purchases not yet confirmed by save-purchase. */
    private JSONObject webPurchases(JSONObject account) throws JSONException {
        JSONArray pending = new JSONArray();
        JSONArray all = account.optJSONArray("web_purchases");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject purchase = new JSONObject(all.getJSONObject(i).toString());
            if (!purchase.optBoolean("saved")) {
                purchase.remove("saved");
                pending.put(purchase);
            }
        }
        return ok("", pending);
    }

    /** The SDK sends the last pending transaction: it and every one before it are confirmed. */
    private JSONObject savePurchase(JSONObject account, String transactionId) throws JSONException {
        JSONArray all = account.optJSONArray("web_purchases");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString("transaction_id").equals(transactionId)) {
                for (int j = 0; j <= i; j++) {
                    all.getJSONObject(j).put("saved", true);
                }
                return ok("Saved", null);
            }
        }
        return fail(-9, "No such transaction " + transactionId);
    }

    private JSONObject inAppProducts() throws JSONException {
        JSONObject inApp = data.getJSONObject("in_app");
        JSONObject googlePlay = new JSONObject().put("name", "google_play").put("gp_items", inApp.getJSONArray("products"));
        return new JSONObject().put("game_currency", new JSONObject().put("data", inApp.getString("game_currency")))
                .put("payment_methods", new JSONArray().put(googlePlay));
    }

    /** token_info is "package|product id|purchase token"; the product gives the game currency amount. */
    private JSONObject logInAppPurchase(JSONObject account, JSONObject req) throws JSONException {
        String[] token = req.optString("token_info").split("\\|");
        String productId = token.length > 1 ? token[1] : "";
        JSONArray products = data.getJSONObject("in_app").getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("product_id").equals(productId)) {
                String transactionId = "IAP" + (purchases.size() + 1);
                JSONObject purchase = new JSONObject(req.toString()).put("user_id", account.getString("user_id"))
                        .put("transaction_id", transactionId).put("product_id", productId);
                purchase.remove("access_token");
                purchases.add(purchase);
                return ok("Purchase logged", new JSONObject().put("transaction_id", transactionId)
                        .put("product_id", productId).put("amount", req.optLong("price"))
                        .put("game_currency_amount", product.getLong("game_currency_amount")));
            }
        }
        return fail(-8, "Unknown product " + productId);
    }

    /** The reply's message is the URL the image is served at (GET images/<n>). */
    private JSONObject uploadImage(JSONObject account, String image, String host) throws JSONException {
        try {
            if (Base64.getMimeDecoder().decode(image).length == 0) {
                return fail(-1, "The image is empty");
            }
        } catch (IllegalArgumentException e) {
            return fail(-1, "The image is not Base64");
        }
        String url = "http://" + host + "/images/" + images.size();
        images.add(new JSONObject().put("user_id", account.getString("user_id")).put("image", image).put("url", url));
        return reply(true, 0, url, null);
    }

    /** images/<n>, or avatar/<user id> = the user's last uploaded image. */
    private synchronized byte[] findImage(String path) {
        JSONObject found = null;
        for (int i = 0; i < images.size(); i++) {
            if (path.equals("images/" + i) || path.equals("avatar/" + images.get(i).optString("user_id"))) {
                found = images.get(i);
            }
        }
        return found == null ? null : Base64.getMimeDecoder().decode(found.optString("image"));
    }

    private JSONObject trackEvent(JSONObject req) throws JSONException {
        if (req.optString("event_name").isEmpty()) {
            return fail(-1, "Missing event name");
        }
        events.add(req);
        return ok("Event received", null);
    }
}
