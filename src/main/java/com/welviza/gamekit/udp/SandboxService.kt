/*
 * Sends log events through the inherited requestApi and returns its promise of the JSON reply.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.manager.SandboxBaseService
import com.welviza.gamekit.utils.PromiseInterface
import com.welviza.gamekit.utils.mapToJsonStringExtent
import kotlinx.serialization.json.JsonElement

class SandboxService(engine: GameKitEngineInterface):SandboxBaseService(engine) {

    fun reportLog(content: String): PromiseInterface<JsonElement> =
        requestApi("/event/log", params = mapOf("content" to content))

    fun reportThirdPartyPlatformLog(
        platform: String,
        name: String,
        params: Map<String, Any>?
    ): PromiseInterface<JsonElement> {
        // A null or empty map is sent as the literal "{}". Any other map is turned into a string
        // by mapToJsonStringExtent and sent as the body field.
        val body = if (params == null || params.isEmpty()) {
            "{}"
        } else {
            params.mapToJsonStringExtent()
        }
        // time_shift is always sent as "0".
        return requestApi("/event/platform-event-log", params = mapOf(
            "platform" to platform, "event_name" to name,"time_shift" to "0", "body" to body))
    }
}
