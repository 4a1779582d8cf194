package com.welviza.gamekit.utils

import com.welviza.gamekit.entities.RevealedPlatform

/**
 * The platforms a player can log in with on this system; the remote config decides which of them
 * are shown.
 */
object PlatformUtil {
    val loginPlatforms: Array<RevealedPlatform>
        get() = arrayOf(
            RevealedPlatform.DEVICE,
            RevealedPlatform.EMAIL,
            RevealedPlatform.PHONE,
            RevealedPlatform.FACEBOOK,
            RevealedPlatform.GOOGLE,
            RevealedPlatform.LINE,
            RevealedPlatform.VK,
            RevealedPlatform.TWITTER,
            RevealedPlatform.QOOAPP,
        )
}
