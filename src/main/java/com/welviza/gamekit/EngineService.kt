package com.welviza.gamekit

import com.welviza.gamekit.http.HttpClient

abstract class EngineService internal constructor(internal val engine: GameKitEngineInterface) {
    /**
     * Built from engine.httpEngine on first access, then reused.
     */
    val httpClient: HttpClient by lazy {
        HttpClient(engine.httpEngine)
    }
}
