/*
 * Forwards key-value storage calls to the engine's persistent storage, looking up
 * Globals.gameEngine on each call. With no engine, reads return "" or an empty array and writes
 * and removals do nothing.
 */
package com.welviza.gamekit.globals

class PersistentStorage {

    fun get(key: String): String {
        return Globals.gameEngine?.persistentStorage?.get(key) ?: ""
    }

    fun set(key: String, value: String) {
        Globals.gameEngine?.persistentStorage?.set(key, value)
    }

    fun remove(key: String) {
        Globals.gameEngine?.persistentStorage?.remove(key)
    }

    /**
     * Returns a fresh empty array when the engine or its storage is missing, so callers never
     * receive null.
     */
    fun allKeys(): Array<String> {
        Globals.gameEngine?.persistentStorage?.allKeys()?.let {
            return it
        }
        return arrayOf<String>()
    }

}
