/*
 * Tracks play sessions by comparing the current role with the last session stored under
 * "online_data", and reports start_play and end_play events through TrackingKit. doRecording picks
 * the transition from the comparison. startPlay and endPlay skip invalid data, then logOnline
 * builds the event parameters.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.OnlineData
import com.welviza.gamekit.entities.SdkChannelInfo
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.logging.mdebug
import kotlinx.serialization.json.Json

/**
 * 监测玩家在线
 */
class OnlineListener(
    private val trackingKit: TrackingKit
) {
    /**
     * Built fresh on each access from the global player id and role; with no role a default
     * OnlineData is returned.
     */
    private val current: OnlineData
        get() {
            Globals.currentGameRole?.let {
                return OnlineData(Globals.currentPlayerId, it)
            }
            return OnlineData()
        }

    /**
     * Re-parsed from persistent storage on every access, so each use below works on a new object
     * rather than a shared one.
     */
    private val last: OnlineData
        get() {
            val content = Globals.persistent.get("online_data")
            if (content.isNotEmpty()) {
                val jsonObject = Json.parseToJsonElement(content)
                return OnlineData(jsonObject)
            }
            return OnlineData()
        }

    /**
     * 这里相当于 hook 应用的生命周期, 记录在线进度
     */
    fun doRecording() {
        // Nothing is recorded while the engine reports being in the background; a missing engine
        // counts as foreground.
        val isEnterBack = Globals.gameEngine?.isEnterBack ?: false
        if (isEnterBack) {
            return
        }
        when (current.compare(last)) {
            OnlineData.ComparisonResult.START -> {
                startPlay(current)
            }

            OnlineData.ComparisonResult.CONTINUE -> {
                last.refresh()
            }

            OnlineData.ComparisonResult.RESTART -> {
                endPlay(last)
                startPlay(current)
            }

            OnlineData.ComparisonResult.END -> {
                endPlay(last)
            }
        }
    }

    private fun startPlay(newData: OnlineData) {
        if (newData.isInvalid()) {
            return
        }
        newData.recording()
        logOnline("start_play", newData)
    }

    private fun endPlay(lastData: OnlineData) {
        if (lastData.isInvalid()) {
            return
        }
        // A session with no positive duration ends without an event and is not cleared.
        if (lastData.onlineDuration <= 0) {
            return
        }
        logOnline("end_play", lastData)
        // 结束完成之后，数据需要清除
        lastData.clear()
    }

    private fun logOnline(eventName: String, lastData: OnlineData) {
        mdebug("[OnlineListener]: event = $eventName data = $lastData")
        // Only start_play and end_play get level data, and end_play adds duration and last record
        // time; any other event name sends empty params.
        var params = emptyMap<String, Any>()
        if (eventName == "start_play") {
            params = mapOf<String, Any>(
                "level" to lastData.level,
                "vip_level" to lastData.vipLevel
            )
        } else if (eventName == "end_play") {
            params = mapOf<String, Any>(
                "level" to lastData.level,
                "vip_level" to lastData.vipLevel,
                "online_time" to lastData.onlineDuration,
                "latest_time" to lastData.recordTime
            )
        }
        // role_region is always sent empty.
        val extra = mapOf<String, String>(
            "server_id" to lastData.serverID,
            "server_type" to lastData.serverType.platform,
            "role_region" to "",
            "role_id" to lastData.roleID,
            "reg_channel3" to SdkChannelInfo.channel3,
            "reg_channel4" to SdkChannelInfo.channel4,
        )
        trackingKit.logOnline(
            eventName, lastData.playerId, lastData.serverID, params, extra
        )
    }
}
