package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals

/**
 * A rewarded ad's options: its AdMob unit (from the third-party tokens), the player it rewards and
 * the role the server-side verification credits ([customReward]; null without a role).
 */
class ADMobOptions(val id: String, val options: String) {
    class CustomReward(val serverId: String, val userRoleId: String)

    val unitId: String get() = Globals.thirdPartyTokens?.admob?.get(id) ?: ""
    val userId: String get() = Globals.currentPlayer?.playerId ?: ""

    val customReward: CustomReward? = Globals.currentGameRole?.let { CustomReward(it.serverID, it.roleID) }

    /** The custom data of the server-side verification: the role and the game's extent. */
    val customRewardString: String
        get() = mapOf(
            "server_id" to (customReward?.serverId ?: ""),
            "user_role_id" to (customReward?.userRoleId ?: ""),
            "ad_name" to id,
            "extent" to options,
        ).toJsonElement().toString()
}
