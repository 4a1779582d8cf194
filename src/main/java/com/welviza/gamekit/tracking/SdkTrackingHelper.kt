package com.welviza.gamekit.tracking

import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.manager.ServiceManager

/**
 * The core's tracking chores: its own events, the online-time recording and the consumer that
 * sends the stored events (collector batches and Adjust events waiting for their tokens).
 */
class SdkTrackingHelper(private val trackingKit: TrackingKit) {

    fun logEvent(name: String, params: Map<String, String>? = null) {
        trackingKit.logEvent(name, params, trackingKit.defaultConsumerMdataAndFirebase)
    }

    fun doRecording() {
        trackingKit.onlineEventListener.doRecording()
    }

    /** Posts the oldest stored collector events (one batch) and hands stored Adjust events on. */
    fun doEventConsumer() {
        val storage = Globals.gameEngine?.eventLogStorage ?: return
        val keys = storage.allKeys()

        val mdataKeys = keys.filter { it.startsWith(MDATA_KEY_PREFIX) }
            .sortedWith(compareBy({ it.removePrefix(MDATA_KEY_PREFIX).substringBefore("_").toLongOrNull() ?: 0L },
                { it.substringAfterLast("_").toLongOrNull() ?: 0L }))
            .take(Globals.mdataBatchPostSize.coerceAtLeast(1))
        if (mdataKeys.isNotEmpty()) {
            val events = mdataKeys.map { storage.get(it) }.filter { it.isNotEmpty() }
            ServiceManager.mdataService.startEventLogConsumer(Pair(events.joinToString(",", "[", "]"), mdataKeys))
        }

        val adjustKeys = keys.filter { it.startsWith(ADJUST_KEY_PREFIX) }
        if (adjustKeys.isNotEmpty()) {
            ServiceManager.adjustService.startEventLogConsumer(adjustKeys)
        }
    }

    companion object {
        const val MDATA_KEY_PREFIX = "mdata_event_log_"
        const val ADJUST_KEY_PREFIX = "adjust_event_log_"
    }
}
