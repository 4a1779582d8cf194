package standin.server;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Code under Robolectric reaches the stand-in server over HTTPS and trusts it through the JVM trust store only. */
@RunWith(RobolectricTestRunner.class)
public class StandInTrustTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0);
        server.route("GET", "/echo/{word}", r -> Response.text(200, r.host + " " + r.pathParam("word")));
        // After this call, requests to hosts such as api.vk.com or graph.facebook.com are answered
        // by this server, as the second request in each test shows.
        server.routeOutsideHostsHere();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void okHttpTrustsServer() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(10, java.util.concurrent.TimeUnit.SECONDS).build();
        try (okhttp3.Response r = client.newCall(new okhttp3.Request.Builder().url(server.baseUrl() + "/echo/ok").build()).execute()) {
            assertEquals("127.0.0.1 ok", r.body().string());
        }
        try (okhttp3.Response r = client.newCall(new okhttp3.Request.Builder().url("https://api.vk.com/echo/vk").build()).execute()) {
            assertEquals("api.vk.com vk", r.body().string());
        }
    }

    @Test
    public void httpsUrlConnectionTrustsServer() throws Exception {
        assertEquals("127.0.0.1 one", get(server.baseUrl() + "/echo/one"));
        assertEquals("graph.facebook.com two", get("https://graph.facebook.com/echo/two"));
    }

    private static String get(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
