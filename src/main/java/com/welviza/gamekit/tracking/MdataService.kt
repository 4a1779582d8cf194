/*
 * Stores tracking events in the engine's event log storage and later posts them in batches,
 * RC4-encrypted, through the inherited requestApi. submitEvent only saves each event under a
 * unique key. startEventLogConsumer takes a payload together with the keys it was built from,
 * posts it, and removes those keys only after success. A busy flag keeps at most one post in
 * flight at a time.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.manager.MdataBaseService
import com.welviza.gamekit.mp.timestamp
import com.welviza.gamekit.utils.PromiseInterface
import com.welviza.gamekit.utils.rc4Encrypt
import kotlinx.serialization.json.JsonElement

/**
 * Facade class of [MdataBaseService]
 * Realize the MData log submission and saving mechanism
 */
class MdataService(engine: GameKitEngineInterface) : MdataBaseService(engine) {
    private val suggestedBatchPostSize by lazy {
        Globals.mdataBatchPostSize
    }

    /**
     * 异步提交打点数据
     *
     * @param eventData
     * @return
     */
    private fun doPostEvent(eventData: String): PromiseInterface<JsonElement> {
        // The payload is encrypted with the key from the package settings, and the cipher text is
        // sent as the JSON_BODY field.
        val key = Globals.packageSetting.get("mdata_security_key")
        val encodeData = rc4Encrypt(key, eventData)
        return requestApi(mapOf("JSON_BODY" to encodeData))
    }

    /**
     * Stores the event for later batch submission
     *
     * @param event
     */
    fun submitEvent(
        event: MDataEvent
    ) {
        saveEvents(event)
    }

    private var eventLogCurrentIndex = 0
    private fun getEventLogPersistentKey(): String {
        // Because of the pre-increment, indexes start at 1 and restart at 0 when they reach
        // Int.MAX_VALUE. For example, timestamp 1000 gives prefix+"1000_1", then "1000_2".
        if (++eventLogCurrentIndex == Int.MAX_VALUE) {
            eventLogCurrentIndex = 0
        }
        return "${SdkTrackingHelper.MDATA_KEY_PREFIX}${timestamp}_$eventLogCurrentIndex"
    }

    /**
     * 暂存事件
     */
    private fun saveEvents(
        event: MDataEvent
    ) :String {
        val key = getEventLogPersistentKey()
        val dataStr = event.toString()

        engine.eventLogStorage.set(key, dataStr)

        mdebug("[mdata-save] event=${event.event}, key=$key, data=$dataStr")
        return key
    }

    private var errorTimes = 0

    private var inConsumerProcessing = false
    /**
     * nextKeys.first is the payload to post and nextKeys.second holds the storage keys behind it.
     * Every early return clears the busy flag.
     */
    fun startEventLogConsumer(nextKeys: Pair<String, List<String>>) {
        if (inConsumerProcessing) {
            mdebug("[mdata-log-consumer] event post loop not finished")
            return
        }

        inConsumerProcessing = true

        if (nextKeys.second.isEmpty()) {
            inConsumerProcessing = false
            return
        }

        // payload too short to hold any event data
        if (nextKeys.first.length < 10) {
            inConsumerProcessing = false
            return
        }

        mdebug("[mdata-log-consumer] start event log consumer[${nextKeys.second.size}]：${nextKeys}.second")
        // On failure the keys stay in storage, so a later call can post them again. errorTimes is
        // read before it is incremented, so the first failure reports 0.
        doPostEvent(nextKeys.first).then { _ ->
            nextKeys.second.forEach {
                engine.eventLogStorage.remove(it)
            }
        }.otherwise { exception ->
            "[mdata-error] appear-times=${errorTimes++} message=${exception.message}".apply {
                mdebug(this)
                engine.persistentStorage.set("mdata_latest_error", this)
            }
        }.eventually {
            // The flag is cleared after success or failure, so the next call can run.
            inConsumerProcessing = false
        }
    }
}
