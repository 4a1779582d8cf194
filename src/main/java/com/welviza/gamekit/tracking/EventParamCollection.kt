/*
 * Keeps a map of common report parameters. Each set or add also logs a sandbox event with that
 * single pair, while removals only change the map.
 */
package com.welviza.gamekit.tracking

class EventParamCollection(private val trackingKit: TrackingKit) {

    internal val paramCollection = mutableMapOf<String, String>()

    fun getAll(): Map<String, String> {
        return paramCollection
    }

    fun add(key: String, value: String) {
        set(key, value)
    }

    fun set(key: String, value: String) {
        trackingKit.logSandboxEvent(
            "set_report_common_parameters",
            params = mapOf(key to value)
        )
        paramCollection[key] = value
    }

    fun get(key: String): String {
        // A missing key gives an empty string.
        return paramCollection[key].orEmpty()
    }

    fun remove(key: String) {
        paramCollection.remove(key)
    }

    fun removeAll() {
        paramCollection.clear()
    }
}
