/*
 * Tests request building in two ways. First, GameService sends a config request through a fake
 * engine that only records it, and the test checks the URI, method, body and header order. Second,
 * RestfulHttpRequest's builder is used directly to check form encoding and raw bodies. The engine
 * is a java.lang.reflect.Proxy that answers by method name, using the settings and persistent maps
 * below.
 */
package com.welviza.gamekit.http

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.storage.MutableKVStorage
import com.welviza.gamekit.storage.ReadonlyKVStorage
import com.welviza.gamekit.udp.GameService
import com.welviza.gamekit.utils.ToolFunctionInterface
import com.welviza.gamekit.utils.Waitable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.Base64

// Globals reads the device through android.os.Build: under Robolectric, as on a device
@RunWith(RobolectricTestRunner::class)
class RequestBuildingTest {
    /**
     * Holds the captured requests in send order. They are never answered, so their promises stay
     * pending and only the building of each request is observed.
     */
    private val sent = mutableListOf<RestfulHttpRequest>()

    /**
     * These are read as package settings, and a missing key reads as "". domain_config is Base64
     * JSON, decoded by the proxy's decodeBase64 below.
     */
    private val settings = mapOf(
        "game_code" to "g1",
        "deviceId" to "dev-1",
        "domain_config" to Base64.getEncoder().encodeToString("""{"udp_domain":"udp.test"}""".toByteArray()),
    )
    /**
     * Seeds the persistent value that the first test expects to find echoed in the
     * priority-accept-policy header.
     */
    private val persistent = mutableMapOf("priority-accept-policy" to "true")

    /**
     * Dispatch uses only the method name and ignores the arguments. Any other engine call throws
     * UnsupportedOperationException with that name, so the test fails if the code under test needs
     * more of the engine.
     */
    private val engine = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(GameKitEngineInterface::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "getHttpEngine" -> object : RestfulHttpEngine {
                override fun send(request: RestfulHttpRequest, promise: RestfulHttpPromise) {
                    sent.add(request)
                }
            }
            "getPackageSettings" -> object : ReadonlyKVStorage {
                override fun get(key: String) = settings[key] ?: ""
            }
            "getPersistentStorage" -> object : MutableKVStorage {
                override fun get(key: String) = persistent[key] ?: ""
                override fun set(key: String, data: String) { persistent[key] = data }
                override fun remove(key: String) { persistent.remove(key) }
                override fun allKeys() = persistent.keys.toTypedArray()
            }
            "getToolFunctions" -> object : ToolFunctionInterface {
                override fun decodeBase64(s: String) = String(Base64.getDecoder().decode(s))
                // The network tools throw, so a request path that pings or traces fails the test.
                override fun netPing(count: Int, target: String, resolve: (List<String>) -> Unit): Waitable = throw UnsupportedOperationException()
                override fun netTraceroute(target: String, port: String, maxHop: Int, resolve: (List<String>) -> Unit): Waitable = throw UnsupportedOperationException()
            }
            "isEnterBack" -> false
            else -> throw UnsupportedOperationException(method.name)
        }
    } as GameKitEngineInterface

    @Test
    fun udpRequestsCarryTheirTargetAndSharedHeaders() {
        // Globals is process-wide, so the engine and sandbox flag are set before GameService reads
        // them.
        Globals.gameEngine = engine
        Globals.isSandBox = false
        GameService(engine).fetchRemoteGameConfig()

        // single() fails unless fetchRemoteGameConfig sent exactly one request.
        val request = sent.single()
        // Hosts and client info are read once per process, so another test may have set them first.
        val host = Globals.environmentVariables.udpHost
        assertTrue(host.isNotEmpty())
        val root = Globals.environmentVariables.udpApiRootPath
        assertTrue(root == "/api/v7.0" || root == "/api/v3.1")
        assertEquals("https://$host$root/game/${Globals.clientInfo.gameCode}/configurations", request.uri)
        assertEquals(HttpMethod.GET, request.method)
        assertNull(request.body)
        // Comparing keys as a list also checks the order in which the headers were added.
        assertEquals(listOf("session-name", "client-info", "player-token", "priority-accept-policy"), request.headers.keys.toList())
        assertTrue(request.headers.getValue("session-name").matches(Regex("[89][5-9][b-h][C-J][T-Z][j-n][j-r][1-9][3-9][K-P][1-7][3-7][6-9][b-k][4-8][t-z]")))
        assertEquals(Globals.clientInfo.toString(), request.headers.getValue("client-info"))
        // With no current player, the header carries an empty token.
        assertEquals(Globals.currentPlayer?.playerToken ?: "", request.headers.getValue("player-token"))
        assertEquals("true", request.headers.getValue("priority-accept-policy"))
    }

    @Test
    fun postBodiesAreFormEncodedAndCallerHeadersComeFirst() {
        val request = RestfulHttpRequest {
            host = "h.test"
            path = "/auth/token"
            method = HttpMethod.POST
            // In form encoding the empty key and value pair is dropped. A space becomes + and &
            // becomes %26, so "a b&c" is encoded as "a+b%26c".
            data = mapOf("" to "", "platform" to "device", "note" to "a b&c")
            headerBuilder {
                add("X-One", "1")
                add("player-token", "tk")
            }
        }
        assertEquals("https://h.test/auth/token", request.uri)
        assertEquals("application/x-www-form-urlencoded", request.contentType)
        assertEquals("platform=device&note=a+b%26c", String(request.body!!))
        // Headers set by the caller keep their order and are not merged with shared headers.
        assertEquals(listOf("X-One", "player-token"), request.headers.keys.toList())

        val binary = RestfulHttpRequest {
            method = HttpMethod.POST
            // Under the JSON_BODY key a byte array becomes the body unchanged, as the check on 1,
            // 2, 3 shows.
            data = mapOf("JSON_BODY" to byteArrayOf(1, 2, 3))
            headerBuilder { add("Content-Type", "application/binary") }
        }
        assertEquals(listOf<Byte>(1, 2, 3), binary.body!!.toList())
    }
}
