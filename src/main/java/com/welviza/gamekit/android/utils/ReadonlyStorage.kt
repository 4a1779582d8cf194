/*
 * Answers read-only key lookups by handing each key straight to PackageSettings.get.
 */
package com.welviza.gamekit.android.utils

import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.storage.ReadonlyKVStorage

/**
 * See [ReadonlyKVStorage]
 *
 * @see ReadonlyKVStorage
 */
class ReadonlyStorage : ReadonlyKVStorage {
    override fun get(key: String): String = PackageSettings.get(key)
}
