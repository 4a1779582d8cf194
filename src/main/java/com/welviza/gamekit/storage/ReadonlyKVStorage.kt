/*
 * Read-only lookup whose non-null String return type means a missing key cannot be signalled by
 * null.
 */
package com.welviza.gamekit.storage

interface ReadonlyKVStorage {
    fun get(key: String): String
}
