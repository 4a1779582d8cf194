package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A real HTTPS round trip through GameKit's login API: register by email code, log in, wrong password. */
public class GameKitLoginTest {
    private static final String CLIENT_INFO = "{\"game_code\":\"g1\",\"device_id\":\"dev-1\",\"store_code\":\"google\"}";
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void registerByEmailCodeThenLogin() throws Exception {
        assertEquals(200, post("/auth/send-verification-code",
                "verification_code_type=gamekit-email-login&email=Ann%40example.com&phone=").status);
        String code = GameKitApi.lastCode(server.store(), "ann@example.com");
        assertNotNull(code);

        // Prefixing x makes this code wrong while leaving the real code unused for the next step;
        // the expected error code is 1010.
        Reply wrongCode = post("/auth/token", token("registration",
                "{\"email\":\"ann@example.com\",\"password\":\"pw-1\",\"verification_code\":\"x" + code + "\"}"));
        assertEquals(1010, wrongCode.json.get("code").getAsInt());

        Reply registered = post("/auth/token", token("registration",
                "{\"email\":\"ann@example.com\",\"password\":\"pw-1\",\"verification_code\":\"" + code + "\"}"));
        assertEquals(200, registered.status);
        String playerId = registered.json.getAsJsonObject("result").get("player_id").getAsString();

        Reply login = post("/auth/token", token("password", "{\"email\":\"ann@example.com\",\"password\":\"pw-1\"}"));
        assertEquals(200, login.status);
        JsonObject player = login.json.getAsJsonObject("result");
        assertEquals(playerId, player.get("player_id").getAsString());
        assertEquals("email", player.get("platform").getAsString());
        JsonObject pt = player.getAsJsonObject("player_token");
        // A JWT is header.payload.signature, so the claims are in the second part, encoded as
        // URL-safe Base64 without padding.
        String[] jwt = pt.get("token").getAsString().split("\\.");
        assertEquals(3, jwt.length);
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(pt.get("exp").getAsLong(), claims.get("exp").getAsLong());
        // The expiry is in seconds and must lie more than two minutes after now.
        assertTrue(claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000 + 120);

        Reply wrong = post("/auth/token", token("password", "{\"email\":\"ann@example.com\",\"password\":\"pw-2\"}"));
        assertEquals(1002, wrong.json.get("code").getAsInt());
        Reply unknown = post("/auth/token", token("password", "{\"email\":\"bob@example.com\",\"password\":\"pw-1\"}"));
        assertEquals(1001, unknown.json.get("code").getAsInt());
    }

    /**
     * Builds the form for /auth/token: the credentials JSON is URL-encoded, and the nickname is
     * left empty.
     */
    private static String token(String platform, String credentials) {
        return "platform=" + platform + "&platform_credentials=" + URLEncoder.encode(credentials, StandardCharsets.UTF_8)
                + "&platform_nickname=&is_launch_login=1";
    }

    private static final class Reply {
        int status;
        JsonObject json;
    }

    private Reply post(String path, String form) throws Exception {
        // The cast holds only because baseUrl is an https address.
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.baseUrl() + "/api/v7.0" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setReadTimeout(10000);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("client-info", CLIENT_INFO);
        c.setRequestProperty("player-token", "");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        // For status 400 or above, getInputStream throws, so the error body is read from the error
        // stream.
        try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            r.json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return r;
    }
}
