/*
 * Gives read-only lookup of engine package settings, returning "" when they are unavailable.
 */
package com.welviza.gamekit.globals

class PackageSetting {

    operator fun get(key: String): String {
        return Globals.gameEngine?.packageSettings?.get(key) ?: ""
    }
}
