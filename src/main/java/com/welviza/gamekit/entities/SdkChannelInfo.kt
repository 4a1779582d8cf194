package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals

/**
 * The install channels sent with tracking events: the attribution's network, campaign, ad group
 * and creative, read from the package settings on every access.
 */
object SdkChannelInfo {
    val channel1: String get() = Globals.packageSetting["network"]
    val channel2: String get() = Globals.packageSetting["campaign"]
    val channel3: String get() = Globals.packageSetting["adgroup"]
    val channel4: String get() = Globals.packageSetting["creative"]
}

object SdkReleaseInfo {
    const val version: String = "8.0.4"
}
