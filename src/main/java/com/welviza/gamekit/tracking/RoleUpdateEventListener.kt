package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.globals.Globals

/**
 * Watches the game role and logs its changes: a new role, and level, VIP level and coins of the
 * current one.
 */
class RoleUpdateEventListener(private val trackingKit: TrackingKit) {
    private var observed: GameRole? = null

    /** Starts watching [role] without logging it (the role already set at start-up). */
    fun setObserveRole(role: GameRole?) {
        observed = role?.let { GameRole("", "").apply { init(it) } }
    }

    /** A role was set: logged when it is another role than the watched one, then its values. */
    fun updateRole(role: GameRole?) {
        val last = observed
        if (role == null) {
            observed = null
            return
        }
        if (last == null || last.roleID != role.roleID || last.serverID != role.serverID) {
            setObserveRole(role)
            trackingKit.logEvent(
                "sdk_update_role", mapOf(
                    "role_id" to role.roleID,
                    "role_name" to role.roleName,
                    "server_id" to role.serverID,
                    "server_name" to role.serverName,
                    "server_type" to role.serverType.platform,
                    "level" to role.level,
                    "vip_level" to role.vipLevel,
                    "coins" to role.coins,
                ), TrackingKit.TrackingConsumer.MDATA
            )
            return
        }
        onLevelChanged(role.level)
        onVipLevelChanged(role.vipLevel)
        onCoinsChanged(role.coins)
    }

    fun onLevelChanged(level: Int) {
        val role = observed ?: return
        if (role.level == level) return
        role.level = level
        Globals.currentGameRole?.level = level
        trackingKit.logEvent("sdk_level_up", mapOf("level" to level), TrackingKit.TrackingConsumer.MDATA)
    }

    fun onVipLevelChanged(vipLevel: Int) {
        val role = observed ?: return
        if (role.vipLevel == vipLevel) return
        role.vipLevel = vipLevel
        Globals.currentGameRole?.vipLevel = vipLevel
        trackingKit.logEvent("sdk_vip_level_up", mapOf("vip_level" to vipLevel), TrackingKit.TrackingConsumer.MDATA)
    }

    fun onCoinsChanged(coins: Int) {
        val role = observed ?: return
        if (role.coins == coins) return
        val before = role.coins
        role.coins = coins
        Globals.currentGameRole?.coins = coins
        trackingKit.logEvent(
            "sdk_coins_change", mapOf("coins" to coins, "change" to coins - before), TrackingKit.TrackingConsumer.MDATA
        )
    }
}
