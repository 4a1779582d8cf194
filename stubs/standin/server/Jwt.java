// Stand-in for the SDK backends: JWT-shaped tokens that the stand-in server issues and checks.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

/** header.payload.signature (base64url, HS256 with a key made per server) carrying iat/exp in seconds. */
public final class Jwt {
    private final byte[] key = new byte[32];

    Jwt() {
        new SecureRandom().nextBytes(key);
    }

    /** A token with the given claims plus iat, exp (now + ttlSeconds) and a unique jti. */
    public String issue(Map<String, ?> claims, long ttlSeconds) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject payload = Response.GSON.toJsonTree(claims).getAsJsonObject();
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + ttlSeconds);
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        payload.addProperty("jti", b64(nonce));
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64(sign(head + "." + body));
    }

    /** The claims of a token this server signed and that has not expired; null otherwise. */
    public JsonObject verify(String token) {
        JsonObject claims = decode(token);
        if (claims == null || !claims.has("exp")) return null;
        return claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000 ? claims : null;
    }

    /** The claims of a token this server signed, expired or not; null when forged or malformed. */
    public JsonObject decode(String token) {
        if (token == null) return null;
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] expected = sign(parts[0] + "." + parts[1]);
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null;
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
