// Stand-in for the SDK backends: GameKit's backend (udp API, payment, event collector, web pages, social friends).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * GameKit's routes, under both API roots (/api/v7.0 production, /api/v3.1 sandbox). Answers are
 * {"result": ...} with status 200; a refusal is a 4xx status with {"code": N, "message": ..., "extra_info": ...}
 * where N is the client's UdpApiStatusCode (1001 user not exist, 1002 wrong password, 1003 already registered,
 * 1010 verification code invalid, 2001 platform connected to another player, 3002 player token invalid,
 * 3003 refresh token invalid, ...).
 * <p>
 * State, in {@link Store} tables: "gamekit.accounts" (player id -> {@link Account}), "gamekit.codes" (email or
 * phone -> {@link Code}, the codes the server "sent"; also the log "gamekit.sent_codes"), "gamekit.device_history"
 * (device id -> player ids, latest first), "gamekit.games" (game code -> configuration JSON, made on first
 * request), "gamekit.orders", "gamekit.packages", "gamekit.exchange_rates", "gamekit.store_purchases" (store
 * purchase tokens a test recorded: the only purchases that verify), "gamekit.settings", "social.friends";
 * logs "gamekit.mdata" (decrypted collector events), "gamekit.events" (other event posts), "bi.reports".
 */
public final class GameKitApi implements Api {
    /** Key of the event collector's RC4 (the package setting mdata_security_key must hold the same). */
    public static final String DEFAULT_MDATA_KEY = "standin-mdata-key";
    /** Salt of the order signature (the package setting order_verification_secret must hold the same). */
    public static final String DEFAULT_ORDER_SECRET = "standin-order-secret";
    static final String[] ROOTS = {"/api/v7.0", "/api/v3.1"};
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A GameKit player account. */
    public static final class Account {
        public final String playerId;
        public final String uuid;
        public String nickname;
        /** Platform the account was made with (device, email, phone, facebook...). */
        public final String platform;
        public String email = "";
        public String phone = "";
        /** SHA-256 of the password, null when none is set. */
        public String passwordHash;
        /** Connected platforms: platform -> {uuid, nickname}. */
        public final Map<String, String[]> connections = new LinkedHashMap<>();
        public boolean active = true;
        public boolean blocked;
        public boolean policyAccepted;
        public JsonObject antiAddiction = new JsonObject();
        public JsonObject deregister;
        public String deviceToken = "";
        /** Roles by "serverId|roleId". */
        public final Map<String, JsonObject> roles = new LinkedHashMap<>();
        public long activeSeconds;
        public long lastActiveLog;

        Account(String playerId, String platform, String nickname) {
            this.playerId = playerId;
            this.uuid = "u" + playerId;
            this.platform = platform;
            this.nickname = nickname;
            antiAddiction.addProperty("is_social_identified", false);
            antiAddiction.addProperty("left_active_time_duration", 0);
            antiAddiction.addProperty("restriction_rule_type", "");
            antiAddiction.addProperty("identify_id", "");
            antiAddiction.addProperty("launch_time", System.currentTimeMillis() / 1000);
            antiAddiction.addProperty("age", 0);
        }

        public boolean checkPassword(String password) {
            return passwordHash != null && passwordHash.equals(sha256(password));
        }
    }

    /** A verification code the server "sent" to an email address or phone number. */
    public static final class Code {
        public final String target;
        public final String type;
        public final String code;
        public final long expiresAt;

        Code(String target, String type, String code, long expiresAt) {
            this.target = target;
            this.type = type;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    // ----------------------------------------------------------------------------------------------------------
    // What runs and tests use

    /**
     * The value of GameKit's domain_config package setting for this server: base64 of
     * {"udp_domain": "127.0.0.1:port", "mdata_domain": ["127.0.0.1:port"], every web page domain, the sandbox ones}.
     */
    public static String domainConfig(StandInServer server) {
        String h = server.hostAndPort();
        JsonObject d = new JsonObject();
        d.addProperty("udp_domain", h);
        JsonArray mdata = new JsonArray();
        mdata.add(h);
        d.add("mdata_domain", mdata);
        for (String k : new String[]{"customer_center_domain", "customer_api_domain", "user_center_domain",
                "survey_domain", "pay_back_domain", "pay_channel_domain", "web_gamekit_domain",
                "sandbox_api_domain", "sandbox_panel_domain"}) {
            d.addProperty(k, h);
        }
        return Base64.getEncoder().encodeToString(d.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The package settings a run gives GameKit for this server: domain_config, mdata_security_key, order_verification_secret. */
    public static Map<String, String> packageSettings(StandInServer server) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("domain_config", domainConfig(server));
        m.put("mdata_security_key", setting(server.store(), "mdata_security_key", DEFAULT_MDATA_KEY));
        m.put("order_verification_secret", setting(server.store(), "order_verification_secret", DEFAULT_ORDER_SECRET));
        return m;
    }

    /** The last code the server sent to that email address or phone number (null when none). */
    public static String lastCode(Store store, String emailOrPhone) {
        Code c = store.<Code>table("gamekit.codes").get(norm(emailOrPhone));
        return c == null ? null : c.code;
    }

    /** Records a store purchase (token -> product) as a test's own call: only such purchases verify. */
    public static void recordStorePurchase(Store store, String channelToken, String productId) {
        store.<String>table("gamekit.store_purchases").put(channelToken, productId);
    }

    /** Marks an order delivered, as a test's own call (a web order's payment): nothing else does for a web order. */
    public static void deliverOrder(Store store, String orderId) {
        store.<JsonObject>table("gamekit.orders").get(orderId).addProperty("status", "delivered");
    }

    /** The game's configuration as served (made with defaults on first use; a test may change it). */
    public static JsonObject gameConfig(Store store, String gameCode) {
        return store.<JsonObject>table("gamekit.games").computeIfAbsent(gameCode, GameKitApi::defaultConfig);
    }

    /** Adds a friend of the social account behind a token (platform "facebook" or "vk"), as the social hosts answer. */
    public static void addFriend(Store store, String platform, String token, String id, String name) {
        store.<List<String[]>>table("social.friends").computeIfAbsent(platform + ":" + token, k -> new ArrayList<>()).add(new String[]{id, name});
    }

    /** Blocks a player: the server refuses the player's calls with 1006 from then on. */
    public static void blockPlayer(Store store, String playerId) {
        store.<Account>table("gamekit.accounts").get(playerId).blocked = true;
    }

    public static List<JsonObject> mdataEvents(Store store) {
        return store.log("gamekit.mdata");
    }

    // ----------------------------------------------------------------------------------------------------------

    @Override
    public void register(StandInServer s) {
        udp(s, "GET", "/game/{gameCode}/configurations", r -> {
            JsonObject c = gameConfig(r.store, r.pathParam("gameCode")).deepCopy();
            if (c.has("dynamic_terms") && c.get("dynamic_terms").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("dynamic_terms").entrySet()) {
                    String url = e.getValue().getAsString();
                    if (url.startsWith("/")) e.setValue(new com.google.gson.JsonPrimitive(r.server.baseUrl() + url));
                }
            }
            return ok(c);
        });
        udp(s, "GET", "/game/{gameCode}/third-party-tokens", this::thirdPartyTokens);
        udp(s, "GET", "/phone-area-codes/{lang}", this::phoneAreaCodes);
        udp(s, "GET", "/device/{deviceId}/history-accounts", this::historyAccounts);
        udp(s, "POST", "/auth/token", this::token);
        udp(s, "POST", "/auth/send-verification-code", this::sendCode);
        udp(s, "POST", "/player/connect", this::connect);
        udp(s, "GET", "/player/connected-platforms", this::connectedPlatforms);
        udp(s, "PATCH", "/player/password", this::password);
        udp(s, "POST", "/player/game-role", this::saveRole);
        udp(s, "GET", "/player/user-roles", this::roles);
        udp(s, "PATCH", "/player/policy-acceptance", r -> withPlayer(r, a -> {
            a.policyAccepted = true;
            return ok(true);
        }));
        udp(s, "PATCH", "/player/active", this::activate);
        udp(s, "POST", "/-/-", this::activate);
        udp(s, "POST", "/player/client-active-log", this::clientActiveLog);
        udp(s, "POST", "/player/social-identify", this::socialIdentify);
        udp(s, "POST", "/player/anti-addiction-offline-event", r -> withPlayer(r, a -> logged(r, "anti-addiction-offline", a)));
        udp(s, "POST", "/event/firebase-subscribe", r -> withPlayerOrNot(r, a -> {
            String t = r.param("device_token", "");
            if (t.isEmpty()) return error(400, 400, "device_token is empty");
            if (a != null) a.deviceToken = t;
            r.store.<String>table("gamekit.push_tokens").put(deviceId(r), t);
            return ok(true);
        }));
        udp(s, "POST", "/player/ktplay/activity-exchange", this::ktplayExchange);
        for (String p : new String[]{"/player-api/v7.0//submit-deregister", "/player-api/v7.0/submit-deregister"}) {
            udp(s, "POST", p, this::submitDeregister);
            s.route("POST", p, this::submitDeregister);
        }
        udp(s, "POST", "/player-api/v7.0/cancel-deregister", this::cancelDeregister);
        s.route("POST", "/player-api/v7.0/cancel-deregister", this::cancelDeregister);
        udp(s, "GET", "/notice/customer-support", r -> withPlayer(r, a -> {
            JsonObject o = new JsonObject();
            o.addProperty("player_id", a.playerId);
            o.addProperty("unread_message_count", r.store.<Integer>table("gamekit.unread").getOrDefault(a.playerId, 0));
            return ok(o);
        }));
        udp(s, "GET", "/notice/surveys", r -> withPlayer(r, a -> {
            JsonObject o = new JsonObject();
            o.addProperty("player_id", a.playerId);
            JsonArray list = new JsonArray();
            for (JsonObject sv : r.store.<JsonObject>table("gamekit.surveys").values()) list.add(sv);
            o.add("surveys", list);
            return ok(o);
        }));
        udp(s, "POST", "/event/log", r -> logged(r, "sandbox-log", null));
        udp(s, "POST", "/event/platform-event-log", r -> logged(r, "platform-event-log", null));
        udp(s, "POST", "/event/mdata-event-log", this::collector);
        s.route("POST", "/post.php", this::collector);

        udp(s, "GET", "/payment/packages", this::packages);
        udp(s, "POST", "/payment/order", this::placeOrder);
        udp(s, "GET", "/payment/orders", r -> withPlayer(r, a -> {
            JsonArray list = new JsonArray();
            for (JsonObject o : r.store.<JsonObject>table("gamekit.orders").values()) {
                if (a.playerId.equals(o.get("player_id").getAsString())) list.add(o);
            }
            return ok(list);
        }));
        udp(s, "GET", "/payment/order-status", r -> withOrder(r, (a, o) -> ok(o)));
        udp(s, "POST", "/payment/notification", this::verifyOrder);
        udp(s, "POST", "/payment/nopaynotification", this::verifyOrder);
        udp(s, "GET", "/payment/order-us-dollar", r -> withOrder(r, (a, o) -> {
            double before = 0;
            for (JsonObject x : r.store.<JsonObject>table("gamekit.orders").values()) {
                if (x != o && a.playerId.equals(x.get("player_id").getAsString())
                        && "delivered".equals(x.get("status").getAsString())) before += usd(r.store, x);
            }
            JsonObject res = new JsonObject();
            res.addProperty("before_purchased_total", before);
            res.addProperty("current_order_price", usd(r.store, o));
            return ok(res);
        }));
        udp(s, "POST", "/payment/log", r -> logged(r, "payment-log", null));
        udp(s, "GET", "/payment/exchangerate", r -> {
            JsonObject o = new JsonObject();
            exchangeRates(r.store).forEach((k, v) -> o.addProperty(k, v));
            return ok(o);
        });

        // the Facebook Graph and VK friend lists (ThirdPartyService), reached through the server's proxy
        s.route("GET", "graph.facebook.com/v7.0/me/friends", this::facebookFriends);
        s.route("GET", "api.vk.com/method/friends.get", this::vkFriends);

        // web pages (domain_config's web hosts) and the agreements of the game configuration
        for (String p : new String[]{"/", "/embedded/customer-support", "/embedded/feedback", "/embedded/user-center",
                "/embedded/forgot-password", "/embedded/survey", "/web/index.html", "/page/redirect/index",
                "/remove-account/", "/pay"}) {
            s.route("GET", p, this::webPage);
        }
        s.route("GET", "/terms/{type}", this::webPage);

        // the game's BI report (MainActivity.ReportToBI): form or query event_id plus the "k=v" parameters
        s.route("*", "/bi/report", r -> {
            Map<String, String> fields = new LinkedHashMap<>(r.query);
            fields.putAll(r.form);
            if (!fields.containsKey("event_id") || fields.get("event_id").isEmpty()) {
                return error(400, 400, "event_id is empty");
            }
            r.store.append("bi.reports", fields);
            return ok(true);
        });
    }

    private static void udp(StandInServer s, String method, String path, Handler h) {
        for (String root : ROOTS) s.route(method, root + path, h);
    }

    // ---------------------------------------------------------------------------------------------- login

    private Response token(Request r) {
        String platform = r.param("platform", "");
        JsonObject cred = credentials(r);
        Map<String, Account> accounts = r.store.table("gamekit.accounts");
        Account a;
        String shown = platform;
        switch (platform) {
            case "device": {
                String device = deviceId(r);
                if (device.isEmpty()) return error(400, 400, "client-info has no device_id");
                a = findByConnection(accounts, "device", device);
                if (a == null) {
                    a = newAccount(r.store, "device", "Guest" + device.substring(0, Math.min(6, device.length())));
                    a.connections.put("device", new String[]{device, a.nickname});
                }
                break;
            }
            case "password": {
                String email = norm(str(cred, "email"));
                String phone = norm(str(cred, "phone"));
                a = email.isEmpty() ? findByPhone(accounts, phone) : findByEmail(accounts, email);
                if (a == null) return error(404, 1001, "user does not exist");
                if (!a.checkPassword(str(cred, "password"))) return error(401, 1002, "wrong password");
                shown = email.isEmpty() ? "phone" : "email";
                break;
            }
            case "verification_code": {
                String email = norm(str(cred, "email"));
                String target = email.isEmpty() ? norm(str(cred, "phone")) : email;
                if (!codeMatches(r.store, target, str(cred, "verification_code"), "-login")) {
                    return error(400, 1010, "verification code invalid");
                }
                a = email.isEmpty() ? findByPhone(accounts, target) : findByEmail(accounts, target);
                if (a == null && email.isEmpty()) {
                    // a new phone signs up with its code, as its registration does (its password comes next)
                    a = newAccount(r.store, "phone", target);
                    a.phone = target;
                    a.connections.put("phone", new String[]{target, target});
                }
                if (a == null) return error(404, 1001, "user does not exist");
                shown = email.isEmpty() ? "phone" : "email";
                break;
            }
            case "registration": {
                String email = norm(str(cred, "email"));
                String phone = norm(str(cred, "phone"));
                String target = email.isEmpty() ? phone : email;
                if (target.isEmpty()) return error(400, 400, "email or phone is empty");
                if ((email.isEmpty() ? findByPhone(accounts, phone) : findByEmail(accounts, email)) != null) {
                    return error(409, 1003, "user already exists");
                }
                String code = str(cred, "verification_code");
                String password = str(cred, "password");
                if (code.isEmpty() && password.isEmpty()) return error(400, 400, "password or verification code needed");
                if (!code.isEmpty() && !codeMatches(r.store, target, code, "-login")) {
                    return error(400, 1010, "verification code invalid");
                }
                shown = email.isEmpty() ? "phone" : "email";
                a = newAccount(r.store, shown, target.contains("@") ? target.substring(0, target.indexOf('@')) : target);
                a.email = email;
                a.phone = phone;
                if (!password.isEmpty()) a.passwordHash = sha256(password);
                a.connections.put(shown, new String[]{target, target});
                break;
            }
            case "refresh-token": {
                JsonObject claims = r.store.jwt.verify(str(cred, "token"));
                if (claims == null || !"refresh".equals(str(claims, "typ"))) {
                    return error(401, 3003, "refresh token invalid");
                }
                a = accounts.get(str(claims, "sub"));
                if (a == null) return error(404, 1001, "user does not exist");
                shown = str(cred, "platform").isEmpty() ? str(claims, "platform") : str(cred, "platform");
                break;
            }
            case "token": {
                JsonObject claims = r.store.jwt.verify(str(cred, "token"));
                if (claims == null || !"player".equals(str(claims, "typ"))) return error(401, 3002, "player token invalid");
                a = accounts.get(str(claims, "sub"));
                if (a == null) return error(404, 1001, "user does not exist");
                shown = str(claims, "platform");
                break;
            }
            case "":
                return error(400, 400, "platform is empty");
            default: {
                String id = socialId(r, cred);
                if (id == null) return error(401, 1004, platform + " credentials are empty");
                a = findByConnection(accounts, platform, id);
                if (a == null) {
                    String nick = r.param("platform_nickname", "");
                    a = newAccount(r.store, platform, nick.isEmpty() ? platform + " player" : nick);
                    a.connections.put(platform, new String[]{id, a.nickname});
                }
            }
        }
        String device = deviceId(r);
        if (!device.isEmpty()) {
            List<String> history = r.store.<List<String>>table("gamekit.device_history")
                    .computeIfAbsent(device, k -> new ArrayList<>());
            synchronized (history) {
                history.remove(a.playerId);
                history.add(0, a.playerId);
            }
        }
        return ok(player(r.store, a, shown));
    }

    private Response sendCode(Request r) {
        String type = r.param("verification_code_type", "");
        String email = norm(r.param("email", ""));
        String phone = norm(r.param("phone", ""));
        if (!type.startsWith("gamekit-")) return error(400, 400, "unknown verification_code_type " + type);
        String target = type.contains("-email-") ? email : phone;
        if (target.isEmpty()) return error(400, 400, (type.contains("-email-") ? "email" : "phone") + " is empty");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        Code c = new Code(target, type, code, System.currentTimeMillis() + 10 * 60_000L);
        r.store.<Code>table("gamekit.codes").put(target, c);
        r.store.append("gamekit.sent_codes", c);
        // No email or SMS goes out: the code is only stored, logged and printed, which is where
        // lastCode finds it.
        System.out.println("[server] verification code " + code + " sent to " + target + " (" + type + ")");
        return ok(true);
    }

    private Response historyAccounts(Request r) {
        List<String> ids = r.store.<List<String>>table("gamekit.device_history").get(r.pathParam("deviceId"));
        JsonArray list = new JsonArray();
        if (ids != null) {
            synchronized (ids) {
                for (String id : ids) {
                    Account a = r.store.<Account>table("gamekit.accounts").get(id);
                    if (a == null) continue;
                    JsonObject h = new JsonObject();
                    h.addProperty("player_id", a.playerId);
                    h.addProperty("uuid", a.uuid);
                    // an email or phone account is listed by its address, which its login screen starts with
                    h.addProperty("nickname", a.platform.equals("email") ? a.email : a.platform.equals("phone") ? a.phone : a.nickname);
                    h.addProperty("platform", a.platform);
                    list.add(h);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("history_accounts", list);
        return Response.json(o);
    }

    // ---------------------------------------------------------------------------------------------- player

    private Response connect(Request r) {
        return withPlayer(r, a -> {
            String platform = r.param("platform", "");
            JsonObject cred = credentials(r);
            Map<String, Account> accounts = r.store.table("gamekit.accounts");
            String key;
            String id;
            if (platform.equals("verification_code") || platform.equals("password")) {
                String email = norm(str(cred, "email"));
                key = email.isEmpty() ? "phone" : "email";
                id = email.isEmpty() ? norm(str(cred, "phone")) : email;
                if (id.isEmpty()) return error(400, 400, key + " is empty");
                if (platform.equals("verification_code") && !codeMatches(r.store, id, str(cred, "verification_code"), "-connect")) {
                    return error(400, 1010, "verification code invalid");
                }
                Account other = key.equals("email") ? findByEmail(accounts, id) : findByPhone(accounts, id);
                if (other != null && other != a) return error(409, 2001, key + " is connected to another player");
                if (key.equals("email")) a.email = id;
                else a.phone = id;
                String password = str(cred, "password");
                if (!password.isEmpty()) a.passwordHash = sha256(password);
            } else {
                key = platform;
                id = socialId(r, cred);
                if (id == null) return error(401, 1004, platform + " credentials are empty");
                Account other = findByConnection(accounts, platform, id);
                if (other != null && other != a) return error(409, 2001, platform + " is connected to another player");
            }
            String nick = r.param("platform_nickname", "");
            // an email or phone connection is shown by its address
            a.connections.put(key, new String[]{id, !nick.isEmpty() ? nick : key.equals(platform) ? a.nickname : id});
            return ok(player(r.store, a, key));
        });
    }

    private Response connectedPlatforms(Request r) {
        return withPlayer(r, a -> {
            JsonArray list = new JsonArray();
            a.connections.forEach((p, v) -> {
                JsonObject o = new JsonObject();
                o.addProperty("platform", p);
                o.addProperty("uuid", v[0]);
                o.addProperty("nickname", v[1]);
                list.add(o);
            });
            return ok(list);
        });
    }

    private Response password(Request r) {
        return withPlayer(r, a -> {
            String newPassword = r.param("new_password", "");
            if (newPassword.isEmpty()) return error(400, 400, "new_password is empty");
            String old = r.param("old_password", "");
            if (!old.isEmpty()) {
                if (!a.checkPassword(old)) return error(401, 1002, "wrong password");
            } else {
                String type = r.param("code_type", "");
                String target = type.contains("-phone-") ? a.phone : a.email;
                if (!codeMatches(r.store, target, r.param("verification_code", ""), type)) {
                    return error(400, 1010, "verification code invalid");
                }
            }
            a.passwordHash = sha256(newPassword);
            return ok(player(r.store, a, a.email.isEmpty() ? (a.phone.isEmpty() ? a.platform : "phone") : "email"));
        });
    }

    private Response saveRole(Request r) {
        return withPlayer(r, a -> {
            JsonElement role;
            try {
                role = JsonParser.parseString(r.param("role", ""));
            } catch (RuntimeException e) {
                return error(400, 400, "role is not JSON");
            }
            if (!role.isJsonObject() || str(role.getAsJsonObject(), "role_id").isEmpty()) {
                return error(400, 400, "role has no role_id");
            }
            JsonObject o = role.getAsJsonObject();
            synchronized (a.roles) {
                a.roles.put(str(o, "server_id") + "|" + str(o, "role_id"), o);
            }
            return ok(true);
        });
    }

    private Response roles(Request r) {
        return withPlayer(r, a -> {
            JsonArray list = new JsonArray();
            synchronized (a.roles) {
                a.roles.values().forEach(list::add);
            }
            return ok(list);
        });
    }

    private Response activate(Request r) {
        String token = r.param("player_token", r.param("token", ""));
        JsonObject claims = r.store.jwt.verify(token);
        Account a = claims == null ? null : r.store.<Account>table("gamekit.accounts").get(str(claims, "sub"));
        if (a == null) return error(401, 3002, "player token invalid");
        boolean changed = !a.active;
        a.active = true;
        return ok(changed);
    }

    private Response clientActiveLog(Request r) {
        return withPlayer(r, a -> {
            long now = System.currentTimeMillis() / 1000;
            if (a.lastActiveLog > 0) a.activeSeconds += Math.min(now - a.lastActiveLog, 300);
            a.lastActiveLog = now;
            JsonObject aa = a.antiAddiction.deepCopy();
            if ("game_time".equals(str(aa, "restriction_rule_type"))) {
                long limit = aa.get("age").getAsInt() < 18 ? 3600 : 0;
                aa.addProperty("left_active_time_duration", Math.max(0, limit - a.activeSeconds));
            }
            a.antiAddiction = aa;
            return ok(aa);
        });
    }

    private Response socialIdentify(Request r) {
        return withPlayer(r, a -> {
            String name = r.param("real_name", "").trim();
            String number = r.param("social_number", "").trim().toUpperCase(Locale.ROOT);
            LocalDate birth = birthDate(number);
            if (name.isEmpty() || birth == null) return error(400, 400, "real name or social number invalid");
            int age = Period.between(birth, LocalDate.now()).getYears();
            JsonObject aa = a.antiAddiction;
            aa.addProperty("is_social_identified", true);
            aa.addProperty("age", age);
            aa.addProperty("identify_id", sha256(number).substring(0, 16));
            aa.addProperty("restriction_rule_type", age < 18 ? "game_time" : "");
            aa.addProperty("left_active_time_duration", age < 18 ? Math.max(0, 3600 - a.activeSeconds) : Integer.MAX_VALUE);
            return ok(aa);
        });
    }

    private Response ktplayExchange(Request r) {
        return withPlayer(r, a -> {
            String message = r.param("message_id", "");
            if (message.isEmpty() || r.param("game_user_id", "").isEmpty()) return ok(false);
            boolean first = r.store.<String>table("gamekit.ktplay_exchanged").putIfAbsent(message, a.playerId) == null;
            return ok(first);
        });
    }

    private Response submitDeregister(Request r) {
        return withPlayer(r, a -> {
            if (a.deregister != null) return error(409, 6003, "player applied for deregistration");
            JsonObject d = new JsonObject();
            d.addProperty("status", true);
            d.addProperty("apply_deregister_time", String.valueOf(System.currentTimeMillis() / 1000));
            d.addProperty("should_repay", false);
            d.addProperty("should_unsubscribe", false);
            d.addProperty("webview_url", r.server.baseUrl() + "/remove-account/");
            d.addProperty("freezing_days", 15);
            a.deregister = d;
            return ok(true);
        });
    }

    private Response cancelDeregister(Request r) {
        return withPlayer(r, a -> {
            boolean had = a.deregister != null;
            a.deregister = null;
            return ok(had);
        });
    }

    // ---------------------------------------------------------------------------------------------- game

    private Response thirdPartyTokens(Request r) {
        JsonObject cfg = gameConfig(r.store, r.pathParam("gameCode"));
        JsonObject o = new JsonObject();
        o.add("adjust", cfg.has("adjust_tokens") ? cfg.get("adjust_tokens") : new JsonObject());
        o.add("admob", cfg.has("admob_units") ? cfg.get("admob_units") : new JsonObject());
        return ok(o);
    }

    private static JsonObject defaultConfig(String gameCode) {
        JsonObject c = new JsonObject();
        c.addProperty("game_code", gameCode);
        c.addProperty("should_confirm_agreement", false);
        c.addProperty("silence_login_allowed", true);
        c.addProperty("login_history_allowed", true);
        c.addProperty("support_allowed", true);
        c.addProperty("survey_allowed", true);
        c.addProperty("mdata_batch_post_size", 30);
        c.addProperty("email_registration_verify_allowed", true);
        c.addProperty("password_level", "low");
        c.addProperty("account_switching_allowed", true);
        c.addProperty("security_center_allowed", true);
        c.addProperty("og_button_allowed", true);
        c.addProperty("forum_allowed", true);
        c.addProperty("ktplay_allowed", true);
        for (String p : new String[]{"email", "mobile", "facebook", "google", "vk", "twitter", "line"}) {
            c.addProperty(p + "_allowed", true);
        }
        JsonObject terms = new JsonObject();
        terms.addProperty("terms_of_service", "/terms/terms_of_service");
        terms.addProperty("privacy_policy", "/terms/privacy_policy");
        c.add("dynamic_terms", terms);
        JsonObject nd = new JsonObject();
        nd.addProperty("ping_allowed", false);
        nd.addProperty("traceroute_allowed", false);
        c.add("network_detect", nd);
        JsonObject adjust = new JsonObject();
        adjust.addProperty("sdk_login", "adj_" + Integer.toHexString(("login" + gameCode).hashCode()));
        c.add("adjust_tokens", adjust);
        c.add("admob_units", new JsonObject());
        return c;
    }

    private Response phoneAreaCodes(Request r) {
        Locale locale = Locale.forLanguageTag(r.pathParam("lang").replace('_', '-'));
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        TreeMap<String, JsonObject> sorted = new TreeMap<>();
        for (String region : new TreeSet<>(util.getSupportedRegions())) {
            JsonObject o = new JsonObject();
            String name = new Locale("", region).getDisplayCountry(locale);
            o.addProperty("country_name", name);
            o.addProperty("country_code", region);
            o.addProperty("code", String.valueOf(util.getCountryCodeForRegion(region)));
            sorted.put(name + "|" + region, o);
        }
        JsonArray list = new JsonArray();
        sorted.values().forEach(list::add);
        return ok(list);
    }

    // ---------------------------------------------------------------------------------------------- events

    /** The event collector: the body is RC4 (key mdata_security_key) of the event batch; keeps each event. */
    private Response collector(Request r) {
        String key = setting(r.store, "mdata_security_key", DEFAULT_MDATA_KEY);
        String text = new String(rc4(key.getBytes(StandardCharsets.UTF_8), r.body), StandardCharsets.UTF_8).trim();
        List<JsonObject> events = parseEvents(text);
        if (events == null) return error(400, 400, "body does not decrypt to events");
        for (JsonObject e : events) r.store.append("gamekit.mdata", e);
        r.store.append("gamekit.mdata_batches", events.size());
        JsonObject o = new JsonObject();
        o.addProperty("received", events.size());
        return ok(o);
    }

    static List<JsonObject> parseEvents(String text) {
        List<JsonObject> out = new ArrayList<>();
        try {
            JsonElement all = JsonParser.parseString(text);
            if (all.isJsonArray()) {
                for (JsonElement e : all.getAsJsonArray()) {
                    if (!e.isJsonObject()) return null;
                    out.add(e.getAsJsonObject());
                }
                return out;
            }
            if (all.isJsonObject()) {
                out.add(all.getAsJsonObject());
                return out;
            }
        } catch (RuntimeException ignored) {
            // one event per line
        }
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            try {
                JsonElement e = JsonParser.parseString(line.trim());
                if (!e.isJsonObject()) return null;
                out.add(e.getAsJsonObject());
            } catch (RuntimeException e) {
                return null;
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** RC4 (the same in both directions). */
    public static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        if (key.length > 0) {
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
            }
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    private Response logged(Request r, String kind, Account a) {
        JsonObject e = new JsonObject();
        e.addProperty("kind", kind);
        e.addProperty("player_id", a == null ? "" : a.playerId);
        JsonObject fields = new JsonObject();
        Map<String, String> all = new LinkedHashMap<>(r.query);
        all.putAll(r.form);
        all.forEach(fields::addProperty);
        e.add("fields", fields);
        r.store.append("gamekit.events", e);
        return ok(true);
    }

    // ---------------------------------------------------------------------------------------------- payment

    private Response packages(Request r) {
        return withPlayer(r, a -> {
            String channel = clientInfo(r).has("store_code") ? str(clientInfo(r), "store_code") : "";
            // a web channel beside the store's when the game's configuration asks for it
            JsonObject game = gameConfig(r.store, str(clientInfo(r), "game_code"));
            String web = "true".equals(str(game, "web_pay_allowed")) ? "web" : "";
            JsonArray list = new JsonArray();
            for (JsonObject p : packageTable(r.store).values()) {
                JsonObject o = p.deepCopy();
                JsonArray channels = new JsonArray();
                for (String code : new String[]{channel, web}) {
                    if (code.isEmpty()) continue;
                    JsonObject c = new JsonObject();
                    c.addProperty("code", code);
                    c.addProperty("name", code);
                    c.addProperty("icon_url", "");
                    channels.add(c);
                }
                o.add("channels", channels);
                list.add(o);
            }
            JsonObject res = new JsonObject();
            res.add("packages", list);
            return ok(res);
        });
    }

    private Response placeOrder(Request r) {
        return withPlayer(r, a -> {
            String product = r.param("product_id", "");
            JsonObject p = packageTable(r.store).get(product);
            if (p == null) return error(404, 404, "product " + product + " not found");
            if (r.param("role_id", "").isEmpty()) return error(400, 9003, "role_id is empty");
            JsonObject o = new JsonObject();
            o.addProperty("order_id", "GK" + System.currentTimeMillis() + r.store.nextId("gamekit.order"));
            o.addProperty("player_id", a.playerId);
            o.addProperty("role_id", r.param("role_id", ""));
            o.addProperty("server_id", r.param("server_id", ""));
            o.addProperty("product_id", product);
            o.addProperty("channel_code", r.param("channel_code", ""));
            o.addProperty("platform", r.param("platform", ""));
            o.addProperty("extension_param", r.param("extension_param", ""));
            o.addProperty("pay_price", p.get("pay_price").getAsDouble());
            o.addProperty("pay_currency", str(p, "pay_currency"));
            // a web order is paid on the server's pay page, naming the order and its price
            o.addProperty("pay_url", !"web".equals(str(o, "channel_code")) ? "" : r.server.baseUrl() + "/pay?order_id="
                    + str(o, "order_id") + "&pay_price=" + str(p, "pay_price") + "&pay_currency=" + str(p, "pay_currency"));
            o.addProperty("status", "created");
            o.addProperty("create_time", java.time.Instant.now().toString());
            r.store.<JsonObject>table("gamekit.orders").put(str(o, "order_id"), o);
            return ok(o);
        });
    }

    /** Order verification: signature with the order secret, the player's own order, and a purchase a test recorded. */
    private Response verifyOrder(Request r) {
        return withPlayer(r, a -> {
            Map<String, String> fields = new TreeMap<>(r.form);
            String sign = fields.remove("sign");
            String text = fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                    .reduce((x, y) -> x + "&" + y).orElse("")
                    + setting(r.store, "order_verification_secret", DEFAULT_ORDER_SECRET);
            JsonObject o = r.store.<JsonObject>table("gamekit.orders").get(fields.getOrDefault("order_id", ""));
            String code;
            if (sign == null || !sign.equals(sha256(text))) {
                code = "1000001"; // bad signature
            } else if (o == null || !a.playerId.equals(str(o, "player_id"))
                    || !str(o, "product_id").equals(fields.getOrDefault("product_id", ""))) {
                code = "1000404"; // no such order of this player
            } else if ("delivered".equals(str(o, "status"))) {
                code = "1000002"; // already delivered
            } else if (!str(o, "product_id").equals(
                    r.store.<String>table("gamekit.store_purchases").get(fields.getOrDefault("channel_token", "")))) {
                code = "1000402"; // the store holds no such purchase: unpaid
            } else {
                o.addProperty("status", "delivered");
                o.addProperty("channel_order_id", fields.getOrDefault("channel_order_id", ""));
                code = "1000000";
            }
            JsonObject res = new JsonObject();
            res.addProperty("code", code);
            res.addProperty("order_id", fields.getOrDefault("order_id", ""));
            return ok(res);
        });
    }

    private static Map<String, JsonObject> packageTable(Store store) {
        Map<String, JsonObject> t = store.table("gamekit.packages");
        if (t.isEmpty()) {
            synchronized (t) {
                if (t.isEmpty()) {
                    String[][] defaults = {{"gems_60", "60 gems", "0.99"}, {"gems_300", "300 gems", "4.99"},
                            {"gems_980", "980 gems", "14.99"}};
                    for (String[] d : defaults) {
                        JsonObject p = new JsonObject();
                        p.addProperty("product_id", d[0]);
                        p.addProperty("title", d[1]);
                        p.addProperty("type", "normal");
                        p.addProperty("pay_price", Double.parseDouble(d[2]));
                        p.addProperty("pay_currency", "USD");
                        t.put(d[0], p);
                    }
                }
            }
        }
        return t;
    }

    private static Map<String, String> exchangeRates(Store store) {
        Map<String, String> t = store.table("gamekit.exchange_rates");
        if (t.isEmpty()) {
            t.put("USD", "1");
            t.put("EUR", "0.92");
            t.put("JPY", "150");
            t.put("KRW", "1350");
            t.put("RUB", "90");
        }
        return t;
    }

    private static double usd(Store store, JsonObject order) {
        String rate = exchangeRates(store).get(str(order, "pay_currency"));
        double price = order.get("pay_price").getAsDouble();
        return rate == null ? price : price / Double.parseDouble(rate);
    }

    private Response withOrder(Request r, java.util.function.BiFunction<Account, JsonObject, Response> f) {
        return withPlayer(r, a -> {
            JsonObject o = r.store.<JsonObject>table("gamekit.orders").get(r.param("order_id", ""));
            if (o == null || !a.playerId.equals(str(o, "player_id"))) return error(404, 404, "order not found");
            return f.apply(a, o);
        });
    }

    // ---------------------------------------------------------------------------------------------- outside

    private Response facebookFriends(Request r) {
        String token = r.query.getOrDefault("access_token", "");
        if (token.isEmpty()) {
            return Response.json(400, "{\"error\":{\"message\":\"An active access token must be used\",\"type\":\"OAuthException\",\"code\":2500}}");
        }
        JsonArray data = new JsonArray();
        for (String[] f : friends(r.store, "facebook", token)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", f[0]);
            o.addProperty("name", f[1]);
            data.add(o);
        }
        JsonObject o = new JsonObject();
        // Only data is sent, while the Graph API's answer to me/friends also carries a summary
        // with total_count.
        o.add("data", data);
        return Response.json(o);
    }

    private Response vkFriends(Request r) {
        String token = r.query.getOrDefault("access_token", "");
        if (token.isEmpty()) {
            return Response.json(200, "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed: no access_token passed.\"}}");
        }
        // VK's fields parameter is ignored, and each friend is always an object with names,
        // whereas friends.get without fields answers with bare ids.
        JsonArray items = new JsonArray();
        for (String[] f : friends(r.store, "vk", token)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Long.parseLong(f[0].replaceAll("\\D", "0")));
            String[] parts = f[1].split(" ", 2);
            o.addProperty("first_name", parts[0]);
            o.addProperty("last_name", parts.length > 1 ? parts[1] : "");
            items.add(o);
        }
        JsonObject res = new JsonObject();
        res.addProperty("count", items.size());
        res.add("items", items);
        JsonObject o = new JsonObject();
        o.add("response", res);
        return Response.json(o);
    }

    /** Friends of the social account behind a token: table "social.friends", key "platform:token", value {id, name} pairs. */
    private static List<String[]> friends(Store store, String platform, String token) {
        List<String[]> l = store.<List<String[]>>table("social.friends").get(platform + ":" + token);
        return l == null ? new ArrayList<>() : l;
    }

    private Response webPage(Request r) {
        String page = r.path.equals("/") ? "home" : r.path;
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(page)).append("</title></head><body><h1>").append(esc(page)).append("</h1><dl>");
        r.query.forEach((k, v) -> b.append("<dt>").append(esc(k)).append("</dt><dd>").append(esc(v)).append("</dd>"));
        b.append("</dl></body></html>");
        return Response.html(b.toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------------------------- helpers

    private interface PlayerHandler {
        Response handle(Account a);
    }

    /** Runs f for the player of the player-token header; 3002 when the token is missing, forged or expired. */
    private static Response withPlayer(Request r, PlayerHandler f) {
        Account a = player(r);
        if (a == null) return error(401, 3002, "player token invalid");
        if (a.blocked) return error(403, 1006, "player blocked");
        return f.handle(a);
    }

    private static Response withPlayerOrNot(Request r, PlayerHandler f) {
        return f.handle(player(r));
    }

    private static Account player(Request r) {
        JsonObject claims = r.store.jwt.verify(r.header("player-token"));
        if (claims == null || !"player".equals(str(claims, "typ"))) return null;
        return r.store.<Account>table("gamekit.accounts").get(str(claims, "sub"));
    }

    private static JsonObject player(Store store, Account a, String platform) {
        long playerTtl = Long.parseLong(setting(store, "player_token_ttl", "7200"));
        long refreshTtl = Long.parseLong(setting(store, "refresh_token_ttl", "2592000"));
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", a.playerId);
        claims.put("platform", platform);
        claims.put("typ", "player");
        String pt = store.jwt.issue(claims, playerTtl);
        claims.put("typ", "refresh");
        String rt = store.jwt.issue(claims, refreshTtl);
        long now = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("player_id", a.playerId);
        o.addProperty("uuid", a.uuid);
        o.addProperty("email", a.email);
        o.addProperty("phone", a.phone);
        o.addProperty("nickname", a.nickname);
        o.addProperty("platform", platform);
        o.add("player_token", token(pt, now + playerTtl));
        o.add("refresh_token", token(rt, now + refreshTtl));
        // the account's anti-addiction state where a game has the real-name system on, else an identified player without a limit
        boolean antiAddictionOn = store.<JsonObject>table("gamekit.games").values().stream().anyMatch(g -> g.has("anti_addiction")
                && g.getAsJsonObject("anti_addiction").has("is_available") && g.getAsJsonObject("anti_addiction").get("is_available").getAsBoolean());
        JsonObject unlimited = new JsonObject();
        unlimited.addProperty("is_social_identified", true);
        unlimited.addProperty("left_active_time_duration", Integer.MAX_VALUE);
        o.add("anti_addiction", antiAddictionOn ? a.antiAddiction : unlimited);
        if (a.deregister != null) o.add("deregister", a.deregister);
        o.addProperty("prompt_activate_account", !a.active);
        o.addProperty("prompt_connect_account", a.connections.size() == 1 && a.connections.containsKey("device"));
        o.addProperty("prompt_protocol", !a.policyAccepted);
        o.addProperty("should_set_password", a.passwordHash == null && !(a.email.isEmpty() && a.phone.isEmpty()));
        o.addProperty("enable_reset_password", !(a.email.isEmpty() && a.phone.isEmpty()));
        return o;
    }

    private static JsonObject token(String token, long exp) {
        JsonObject t = new JsonObject();
        t.addProperty("token", token);
        t.addProperty("exp", exp);
        return t;
    }

    private static Account newAccount(Store store, String platform, String nickname) {
        Account a = new Account(String.valueOf(100000 + store.nextId("gamekit.player")), platform, nickname);
        store.<Account>table("gamekit.accounts").put(a.playerId, a);
        return a;
    }

    private static Account findByEmail(Map<String, Account> accounts, String email) {
        if (email.isEmpty()) return null;
        return accounts.values().stream().filter(a -> email.equals(a.email)).findFirst().orElse(null);
    }

    private static Account findByPhone(Map<String, Account> accounts, String phone) {
        if (phone.isEmpty()) return null;
        return accounts.values().stream().filter(a -> phone.equals(a.phone)).findFirst().orElse(null);
    }

    private static Account findByConnection(Map<String, Account> accounts, String platform, String id) {
        return accounts.values().stream().filter(a -> {
            String[] c = a.connections.get(platform);
            return c != null && c[0].equals(id);
        }).findFirst().orElse(null);
    }

    /** A social platform's account id: third_uuid when given, else derived from the credentials; null when empty. */
    private static String socialId(Request r, JsonObject cred) {
        String third = r.param("third_uuid", "");
        if (!third.isEmpty()) return third;
        String secret = str(cred, "token") + str(cred, "secret") + str(cred, "id_token") + str(cred, "signature");
        return secret.isEmpty() ? null : sha256(secret).substring(0, 20);
    }

    /** A code the server sent to target, unexpired, whose type ends with typeSuffix (or equals it). */
    private static boolean codeMatches(Store store, String target, String code, String typeSuffix) {
        if (target == null || target.isEmpty() || code == null || code.isEmpty()) return false;
        Code c = store.<Code>table("gamekit.codes").get(norm(target));
        return c != null && c.code.equals(code.trim()) && c.expiresAt > System.currentTimeMillis()
                && (typeSuffix.isEmpty() || c.type.endsWith(typeSuffix));
    }

    private static JsonObject credentials(Request r) {
        try {
            JsonElement e = JsonParser.parseString(r.param("platform_credentials", "{}"));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonObject clientInfo(Request r) {
        try {
            JsonElement e = JsonParser.parseString(r.header("client-info") == null ? "{}" : r.header("client-info"));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String deviceId(Request r) {
        return str(clientInfo(r), "device_id");
    }

    /** 18-digit resident identity number: its birth date when the number and its check digit are valid. */
    static LocalDate birthDate(String n) {
        if (!n.matches("\\d{17}[\\dX]")) return null;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (n.charAt(i) - '0') * w[i];
        if ("10X98765432".charAt(sum % 11) != n.charAt(17)) return null;
        try {
            return LocalDate.parse(n.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String setting(Store store, String key, String fallback) {
        return store.<String>table("gamekit.settings").getOrDefault(key, fallback);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Response ok(Object result) {
        JsonObject o = new JsonObject();
        o.add("result", Response.GSON.toJsonTree(result));
        return Response.json(o);
    }

    /** A refusal: HTTP status plus {"code": the client's status code, "message", "extra_info"}. */
    static Response error(int status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("extra_info", "");
        return Response.json(status, o);
    }
}
