/*
 * Adds writing, removal and key listing to the read-only lookup interface.
 */
package com.welviza.gamekit.storage

interface MutableKVStorage : ReadonlyKVStorage {
    fun set(key: String, data: String)
    fun remove(key: String)
    fun allKeys(): Array<String>
}
