/*
 * Fetches game-scoped data from the backend through the inherited requestApi. Each path is built
 * from the game code in Globals.clientInfo, and each JSON reply is turned into an entity. The
 * token fetch also keeps the raw reply in persistent storage.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.RemoteGameConfig
import com.welviza.gamekit.entities.ThirdPartyTokens
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.manager.UdpBaseService
import com.welviza.gamekit.utils.PromiseInterface

/**
 * [GameService] implements the UDP game service.
 */
class GameService(engine: GameKitEngineInterface) : UdpBaseService(engine) {
    /**
     * Read from Globals on every access, so each request uses the game code current at that
     * moment.
     */
    private val gameCode: String
        get() = Globals.clientInfo.gameCode

    fun fetchRemoteGameConfig(): PromiseInterface<RemoteGameConfig> {
        return requestApi("/game/$gameCode/configurations", method = HttpMethod.GET).then { json ->
            RemoteGameConfig(json)
        }
    }

    fun fetchThirdPartyTokens(): PromiseInterface<ThirdPartyTokens> {
        return requestApi("/game/$gameCode/third-party-tokens", method = HttpMethod.GET).then { json ->
            Globals.persistent.set("third-party-tokens", json.toString())
            ThirdPartyTokens(json)
        }
    }
}
