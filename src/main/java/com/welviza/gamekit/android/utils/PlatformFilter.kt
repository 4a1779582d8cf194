/*
 * Decides whether a sign-in or connect platform may be offered by checking the matching allow flag
 * in the remote game config held by GameKitBridge's core. The two overloads map RevealedPlatform
 * and ConnectPlatform values to the same flags, with PHONE checked against mobileAllowed. Both
 * return false for every platform when the core or its remote config is absent.
 */
package com.welviza.gamekit.android.utils

import com.welviza.gamekit.entities.ConnectPlatform
import com.welviza.gamekit.entities.RevealedPlatform

class PlatformFilter {
    companion object {
        fun filter(platform: RevealedPlatform): Boolean {
            // With no core or no remote config loaded yet, nothing is allowed, so callers see
            // every platform as filtered out.
            val remoteConfig = GameKitBridge.gameKitCore?.remoteGameConfig ?: return false
            // Any enum value outside the eight listed falls through every clause and returns
            // false, whatever the config says.
            return (platform == RevealedPlatform.FACEBOOK && remoteConfig.facebookAllowed
                    || platform == RevealedPlatform.EMAIL && remoteConfig.emailAllowed
                    || platform == RevealedPlatform.GOOGLE && remoteConfig.googleAllowed
                    || platform == RevealedPlatform.PHONE && remoteConfig.mobileAllowed
                    || platform == RevealedPlatform.LINE && remoteConfig.lineAllowed
                    || platform == RevealedPlatform.TWITTER && remoteConfig.twitterAllowed
                    || platform == RevealedPlatform.VK && remoteConfig.vkAllowed
                    || platform == RevealedPlatform.QOOAPP && remoteConfig.qooappAllowed)
        }

        /**
         * Same mapping as the RevealedPlatform overload, so a new flag must be added to both to
         * stay consistent.
         */
        fun filter(platform: ConnectPlatform): Boolean {
            val remoteConfig = GameKitBridge.gameKitCore?.remoteGameConfig ?: return false
            return (platform == ConnectPlatform.FACEBOOK && remoteConfig.facebookAllowed
                    || platform == ConnectPlatform.EMAIL && remoteConfig.emailAllowed
                    || platform == ConnectPlatform.GOOGLE && remoteConfig.googleAllowed
                    || platform == ConnectPlatform.PHONE && remoteConfig.mobileAllowed
                    || platform == ConnectPlatform.LINE && remoteConfig.lineAllowed
                    || platform == ConnectPlatform.TWITTER && remoteConfig.twitterAllowed
                    || platform == ConnectPlatform.VK && remoteConfig.vkAllowed
                    || platform == ConnectPlatform.QOOAPP && remoteConfig.qooappAllowed)
        }
    }
}
