// Stand-in for the SDK backends: the Java game SDK's server (com.games.sdk.base.net.AccountService).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The routes AccountService calls (POST, JSON body, answer {"code":"0"|error,"msg":...,"data":...};
 * HTTP 401 for an invalid player token). MainActivity's BI report (/bi/report) is GameKitApi's route.
 * State in the store: "javasdk.accounts" (uid -> account), "javasdk.logins" (login key -> uid),
 * "javasdk.codes" (target -> verification code), "javasdk.push" (udid -> push token),
 * "javasdk.orders" (order id -> order); logs "javasdk.mdata", "javasdk.log", "javasdk.apicalls",
 * "javasdk.qr", "javasdk.purchases".
 */
public final class JavaSdkApi implements Api {
    private static final long TOKEN_TTL = 2 * 3600;

    /** One account: a passport (email/password) or device account, with its bindings. */
    public static final class Account {
        public String uid;
        public String platform;
        public String username;
        public String password;
        public String udid;
        public String securityKey;
        public boolean hasNewReply;
        public final Map<String, String> bindings = new LinkedHashMap<>();
    }

    @Override
    public void register(StandInServer server) {
        server.route("POST", "/sdk/ipinfo", this::ipInfo);
        server.route("POST", "/sdk/config", this::config);
        server.route("POST", "/sdk/tokens", this::tokens);
        server.route("POST", "/sdk/login", this::login);
        server.route("POST", "/sdk/login/auto", this::autoLogin);
        server.route("POST", "/sdk/register", this::register);
        server.route("POST", "/sdk/token/refresh", this::refresh);
        server.route("POST", "/sdk/verify/send", this::sendCode);
        server.route("POST", "/sdk/connect", this::connect);
        server.route("POST", "/sdk/password/modify", this::modifyPassword);
        server.route("POST", "/sdk/reply/status", this::replyStatus);
        server.route("POST", "/sdk/qr/login", this::qrLogin);
        server.route("POST", "/sdk/packages", this::packages);
        server.route("POST", "/sdk/recharge", this::recharge);
        server.route("POST", "/sdk/order/place", this::placeOrder);
        server.route("POST", "/sdk/order/report", r -> purchaseLog(r, "order_report"));
        server.route("POST", "/sdk/google/verify", this::verifyPurchase);
        server.route("POST", "/sdk/google/subscription", this::verifyPurchase);
        server.route("POST", "/sdk/google/log", r -> purchaseLog(r, "log"));
        server.route("POST", "/sdk/google/pending", r -> purchaseLog(r, "pending"));
        server.route("POST", "/sdk/pay/history", this::payHistory);
        server.route("POST", "/sdk/mdata", r -> append(r, "javasdk.mdata"));
        server.route("POST", "/sdk/log", r -> append(r, "javasdk.log"));
        server.route("POST", "/sdk/apilog", r -> append(r, "javasdk.apicalls"));
        server.route("POST", "/sdk/push/subscribe", this::subscribe);
        server.route("GET", "/service", this::servicePage);
    }

    // ------------------------------------------------------------------ answers

    private static Response ok(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "0");
        o.addProperty("msg", "ok");
        o.add("data", data instanceof JsonElement ? (JsonElement) data : Response.GSON.toJsonTree(data));
        return Response.json(o);
    }

    private static Response fail(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return Response.json(o);
    }

    private static String p(Request r, String name) {
        return r.param(name, "");
    }

    // ------------------------------------------------------------------ accounts

    private static Map<String, Account> accounts(Request r) {
        return r.store.table("javasdk.accounts");
    }

    private static Map<String, String> logins(Request r) {
        return r.store.table("javasdk.logins");
    }

    private static Account newAccount(Request r, String platform) {
        Account a = new Account();
        a.uid = String.valueOf(100000 + r.store.nextId("javasdk.uid"));
        a.platform = platform;
        a.udid = p(r, "udid");
        a.securityKey = Long.toHexString(ThreadLocalRandom.current().nextLong());
        accounts(r).put(a.uid, a);
        return a;
    }

    private static Response loggedIn(Request r, Account a) {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("uid", a.uid);
        claims.put("app_id", p(r, "app_id"));
        JsonObject d = new JsonObject();
        d.addProperty("uid", a.uid);
        d.addProperty("token", r.store.jwt.issue(claims, TOKEN_TTL));
        d.addProperty("platform", a.platform);
        d.addProperty("uuid", a.uid);
        d.addProperty("security_key", a.securityKey);
        d.addProperty("has_new_reply", a.hasNewReply);
        d.addProperty("epin_info", "Stand-in e-PIN of account " + a.uid);
        return ok(d);
    }

    /** The account of the request's player token (Authorization: Bearer, else the body's token). */
    private static Account caller(Request r, boolean allowExpired) {
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : p(r, "token");
        JsonObject claims = allowExpired ? r.store.jwt.decode(token) : r.store.jwt.verify(token);
        if (claims == null || !claims.has("uid")) return null;
        return accounts(r).get(claims.get("uid").getAsString());
    }

    private Response login(Request r) {
        String type = p(r, "login_type");
        String platform = p(r, "platform");
        if ("1".equals(type) || "device".equals(platform)) {
            String key = "device:" + p(r, "udid");
            String uid = logins(r).get(key);
            Account a = uid == null ? null : accounts(r).get(uid);
            if (a == null) {
                a = newAccount(r, "device");
                logins(r).put(key, a.uid);
            }
            return loggedIn(r, a);
        }
        if ("2".equals(type) || "passport".equals(platform)) {
            String uid = logins(r).get("passport:" + p(r, "username").toLowerCase());
            Account a = uid == null ? null : accounts(r).get(uid);
            if (a == null) return fail("-10105", "account does not exist");
            if (!a.password.equals(p(r, "password"))) return fail("-10100", "wrong account or password");
            return loggedIn(r, a);
        }
        if (p(r, "third_token").isEmpty()) {
            return fail("-10106", "missing platform account");
        }
        String username = platformUser(r);
        String key = platform + ":" + username;
        String uid = logins(r).get(key);
        Account a = uid == null ? null : accounts(r).get(uid);
        if (a == null) {
            a = newAccount(r, platform);
            a.username = username;
            logins(r).put(key, a.uid);
        }
        return loggedIn(r, a);
    }

    /** The platform's user of a login or bind: its username, else (none given) its token. */
    private static String platformUser(Request r) {
        return p(r, "username").isEmpty() ? p(r, "third_token") : p(r, "username");
    }

    private Response autoLogin(Request r) {
        JsonObject claims = r.store.jwt.decode(p(r, "token"));
        Account a = accounts(r).get(p(r, "uid"));
        if (claims == null || a == null || !a.uid.equals(claims.get("uid").getAsString())) {
            return fail("-10102", "login expired, log in again");
        }
        return loggedIn(r, a);
    }

    private Response register(Request r) {
        String username = p(r, "username").toLowerCase();
        if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("-10104", "not an email address");
        if (p(r, "password").length() < 6) return fail("-10103", "password too short");
        synchronized (this) {
            if (logins(r).containsKey("passport:" + username)) return fail("-10101", "account exists");
            Account a = newAccount(r, "passport");
            a.username = username;
            a.password = p(r, "password");
            logins(r).put("passport:" + username, a.uid);
            return loggedIn(r, a);
        }
    }

    private Response refresh(Request r) {
        Account a = caller(r, true);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        return loggedIn(r, a);
    }

    private Response sendCode(Request r) {
        String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
        r.store.<String>table("javasdk.codes").put(p(r, "target").toLowerCase(), code);
        System.out.println("[server] verification code " + code + " sent to " + p(r, "target") + " (" + p(r, "type") + ")");
        JsonObject d = new JsonObject();
        d.addProperty("target", p(r, "target"));
        return ok(d);
    }

    private Response connect(Request r) {
        Account a = caller(r, false);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        String platform = p(r, "platform");
        String username = p(r, "username");
        if ("email".equals(platform) || "phone".equals(platform)) {
            String cc = "phone".equals(platform) ? p(r, "country_code") : "";
            String target = (cc.isEmpty() ? "" : "+" + cc + " ") + username;  // as the code was sent
            String code = r.store.<String>table("javasdk.codes").get(target.toLowerCase());
            if (code == null || !code.equals(p(r, "code"))) return fail("-10107", "wrong verification code");
        } else if (p(r, "third_token").isEmpty()) {
            return fail("-10106", "missing platform account");
        }
        username = platformUser(r);
        String key = platform + ":" + username;
        String owner = logins(r).get(key);
        if (owner != null && !owner.equals(a.uid)) return fail("-10108", "already bound to another account");
        logins(r).put(key, a.uid);
        a.bindings.put(platform, username);
        JsonObject d = new JsonObject();
        d.addProperty("platform", platform);
        d.addProperty("username", username);
        return ok(d);
    }

    private Response modifyPassword(Request r) {
        Account a = caller(r, false);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        if (a.password == null) return fail("-10109", "not a passport account");
        if (!a.password.equals(p(r, "old_password"))) return fail("-10100", "wrong password");
        if (p(r, "new_password").length() < 6) return fail("-10103", "password too short");
        a.password = p(r, "new_password");
        return ok(new JsonObject());
    }

    private Response replyStatus(Request r) {
        Account a = caller(r, false);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        JsonObject d = new JsonObject();
        d.addProperty("has_new_reply", a.hasNewReply);
        return ok(d);
    }

    private Response qrLogin(Request r) {
        Account a = caller(r, false);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        if (p(r, "scan").isEmpty()) return fail("-10301", "empty QR code");
        r.store.append("javasdk.qr", a.uid + " " + p(r, "scan") + " " + p(r, "extra"));
        return ok(new JsonObject());
    }

    /** The customer-service pages (setting sdk_customer_service_url): type 1 questions, 3 service, 4 feedback. */
    private Response servicePage(Request r) {
        String token = r.header("player-token");
        JsonObject claims = token == null ? null : r.store.jwt.verify(token);
        if (claims == null) return Response.html("<!DOCTYPE html><html><body><h1>log in first</h1></body></html>");
        String title = "1".equals(p(r, "type")) ? "My questions" : "4".equals(p(r, "type")) ? "Feedback" : "Customer service";
        return Response.html("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>uid " + claims.get("uid").getAsString().replaceAll("[^0-9A-Za-z]", "") + "</p></body></html>");
    }

    // ------------------------------------------------------------------ app settings

    private Response ipInfo(Request r) {
        String lang = p(r, "lang");
        String country = lang.contains("-") ? lang.substring(lang.indexOf('-') + 1).toUpperCase() : "US";
        JsonObject d = new JsonObject();
        d.addProperty("country", country);
        d.addProperty("area", "global");
        return ok(d);
    }

    /** The app's feature switches (table "javasdk.config", per app id; made on first use). */
    private Response config(Request r) {
        JsonObject d = r.store.<JsonObject>table("javasdk.config").computeIfAbsent(p(r, "app_id"), k -> {
            JsonObject c = new JsonObject();
            for (String s : new String[]{"h5_allowed", "is_twitter_allowed", "admob_allowed", "qr_code_allowed",
                    "security_code_allowed", "switching_onoff_control", "userinfo_onoff_control", "custom_onoff_control",
                    "epin_onoff_control"}) {
                c.addProperty(s, true);
            }
            c.addProperty("plug_allowed", false);
            return c;
        });
        return ok(d);
    }

    private Response tokens(Request r) {
        String app = p(r, "app_id");
        JsonObject d = new JsonObject();
        d.addProperty("adjust_token", "adj" + app);
        d.addProperty("admob_token", "admob" + app);
        JsonObject events = new JsonObject();
        for (String e : new String[]{"revenue", "level_up", "sdk_login"}) events.addProperty(e, Integer.toHexString((app + e).hashCode()));
        d.add("adjust_events", events);
        JsonObject units = new JsonObject();
        units.addProperty("rewarded", "ca-app-pub-" + app + "/rewarded");
        d.add("ad_units", units);
        return ok(d);
    }

    // ------------------------------------------------------------------ payment

    private static JsonArray products(Request r) {
        return r.store.<JsonArray>table("javasdk.products").computeIfAbsent(p(r, "app_id"), k -> {
            JsonArray list = new JsonArray();
            String[][] rows = {{"1", "com.game.gems60", "0.99", "60"}, {"2", "com.game.gems300", "4.99", "300"},
                    {"3", "com.game.gems980", "14.99", "980"}};
            for (String[] row : rows) {
                JsonObject o = new JsonObject();
                o.addProperty("id", row[0]);
                o.addProperty("price_product_id", row[1]);
                o.addProperty("sub_price_product_id", row[1]);
                o.addProperty("amount", row[2]);
                o.addProperty("amount_show", "$" + row[2]);
                o.addProperty("currency", "USD");
                o.addProperty("currency_show", "USD");
                o.addProperty("game_coins", row[3]);
                o.addProperty("game_coins_show", row[3]);
                o.addProperty("price_type", "normal");
                o.addProperty("status", "1");
                list.add(o);
            }
            return list;
        });
    }

    private static JsonObject product(Request r, String productId) {
        for (JsonElement e : products(r)) {
            JsonObject o = e.getAsJsonObject();
            if (productId.equals(o.get("price_product_id").getAsString()) || productId.equals(o.get("id").getAsString())) return o;
        }
        return null;
    }

    private Response packages(Request r) {
        return ok(products(r));
    }

    /** A sandbox order: placed and paid at once (no store in the sandbox). */
    private Response recharge(Request r) {
        Account a = caller(r, false);
        if (a == null) return fail("-10201", "log in first");
        JsonObject product = product(r, p(r, "product_id"));
        if (product == null) return fail("-10202", "no such product");
        JsonObject order = order(r, a, product, "paid");
        return ok(order);
    }

    private static JsonObject order(Request r, Account a, JsonObject product, String status) {
        JsonObject order = new JsonObject();
        order.addProperty("sdk_order_id", "SO" + r.store.nextId("javasdk.order"));
        order.addProperty("uid", a.uid);
        order.addProperty("product_id", product.get("price_product_id").getAsString());
        order.addProperty("statistics_amount", product.get("amount").getAsString());
        order.addProperty("ext", p(r, "ext"));
        order.addProperty("server_id", p(r, "server_id"));
        order.addProperty("role_id", p(r, "role_id"));
        order.addProperty("status", status);
        r.store.<JsonObject>table("javasdk.orders").put(order.get("sdk_order_id").getAsString(), order);
        return order;
    }

    private Response placeOrder(Request r) {
        Account a = caller(r, false);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        JsonObject product = product(r, p(r, "product_id"));
        if (product == null) return fail("-10202", "no such product");
        JsonObject payInfo = new JsonObject();
        payInfo.addProperty("product_id", product.get("price_product_id").getAsString());
        payInfo.addProperty("price", product.get("amount").getAsString());
        payInfo.addProperty("price_currency", product.get("currency").getAsString());
        payInfo.addProperty("virtual_goods", product.get("game_coins").getAsInt());
        payInfo.addProperty("type", "normal");
        JsonObject d = new JsonObject();
        d.add("pay_info", payInfo);
        d.add("order", order(r, a, product, "placed"));
        return ok(d);
    }

    /**
     * A store purchase: the order named in the payload (or the purchase's product) is delivered once;
     * result_code 1000000 delivered, 1000001 already delivered, 1000002 no such order.
     */
    private Response verifyPurchase(Request r) {
        Account a = caller(r, false);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        Map<String, JsonObject> orders = r.store.table("javasdk.orders");
        JsonObject order = null;
        String payload = p(r, "payload");
        for (JsonObject o : orders.values()) {
            if (!payload.isEmpty() && payload.contains(o.get("sdk_order_id").getAsString())) order = o;
        }
        JsonObject d = new JsonObject();
        if (order == null) {
            d.addProperty("result_code", "1000002");
        } else if ("delivered".equals(order.get("status").getAsString())) {
            d.addProperty("result_code", "1000001");
        } else {
            order.addProperty("status", "delivered");
            order.addProperty("purchase_token", p(r, "purchase_token"));
            d.addProperty("result_code", "1000000");
        }
        r.store.append("javasdk.purchases", r.text());
        return ok(d);
    }

    private Response purchaseLog(Request r, String kind) {
        r.store.append("javasdk.purchases", kind + " " + r.text());
        return ok(new JsonObject());
    }

    private Response payHistory(Request r) {
        Account a = caller(r, false);
        if (a == null) return Response.json(401, fail("-401", "invalid token").bodyText());
        JsonArray list = new JsonArray();
        for (JsonObject o : r.store.<JsonObject>table("javasdk.orders").values()) {
            if (a.uid.equals(o.get("uid").getAsString())) list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("data", list);
        return ok(d);
    }

    // ------------------------------------------------------------------ reports

    private Response append(Request r, String log) {
        JsonObject entry = r.jsonObject().deepCopy();
        String content = p(r, "content");
        if (content.startsWith("{")) {
            try {
                entry.add("content", JsonParser.parseString(content));
            } catch (RuntimeException e) {
                // kept as text
            }
        }
        r.store.append(log, entry);
        return ok(new JsonObject());
    }

    private Response subscribe(Request r) {
        if (p(r, "push_token").isEmpty()) return fail("-10401", "empty push token");
        r.store.<String>table("javasdk.push").put(p(r, "udid"), p(r, "push_token"));
        return ok(new JsonObject());
    }
}
