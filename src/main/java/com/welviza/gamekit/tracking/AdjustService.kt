/*
 * Stores Adjust events in the game engine's eventLogStorage under generated keys and later replays
 * the stored entries to the engine. saveEvent and saveRevenueEvent build an AdjustEvent, and save
 * writes its string form under a new key. startEventLogConsumer reads the given keys, looks up
 * each event's token in Globals.thirdPartyTokens, and sends either a revenue event or a normal
 * event. The inConsumerProcessing flag makes any overlapping consumer call return early.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.emptyJsonElement
import com.welviza.gamekit.entities.toJsonElement
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.mp.timestamp

class AdjustService {

    /**
     * Each listed key is removed after it is handled, even when no token matches or the price
     * fails to parse, so unmatched events are dropped and not retried.
     */
    fun startEventLogConsumer(keyList: List<String>) {
        if (inConsumerProcessing) {
            mdebug("[adjust-log-consumer] event post loop not finished")
            return
        }
        val tokens = Globals.thirdPartyTokens
        if (tokens == null) {
            mdebug("[adjust-log-consumer] Historical data not found")
            return
        }
        // The flag is set before the engine check and cleared at the end on both branches.
        inConsumerProcessing = true
        val engine = Globals.gameEngine
        if (engine == null) {
            merror("gameEngine is null")
        }else {
            keyList.forEach {
                val item = AdjustEvent.computeTimeShift(engine.eventLogStorage.get(it))
                mdebug("[GameKit][AdjustService] log event consumer=adjust event info=" + item)
                if (tokens.adjust.containsKey(item.event)) {
                    val token = tokens.adjust[item.event]
                    if (token != null) {
                        if (item.type == AdjustEventType.REVENUE) {
                            mdebug(
                                "[GameKit][AdjustService] log event consumer=adjust event=" + item.event + " token=" + token
                                        + " item.type=" + item.type + " -> " + AdjustEventType.REVENUE
                            )
                            // The price is stored as a string, so a non-numeric value is logged as
                            // an error and that revenue event is skipped.
                            try {
                                engine.adjustLogRevenue(token, item.price.toDouble(), item.currency, item.orderId)
                            } catch (e: NumberFormatException) {
                                merror("[GameKit][AdjustService] log event consumer=adjust event=" + item.event + " token=" + token + " , price is not number format")
                            }
                        } else {
                            mdebug(
                                "[GameKit][AdjustService] log event consumer=adjust event=" + item.event + " token=" + token
                                        + " item.type=" + item.type + " -> " + AdjustEventType.NORMAL
                            )
                            engine.adjustLogEvent(token, AdjustEvent.parse(item.params))
                        }
                    }
                }
                engine.eventLogStorage.remove(it)
            }
        }
        mdebug("[AdjustService] log event consume finish")
        inConsumerProcessing = false
    }

    fun saveEvent(eventName: String, params: Map<String, Any>?) {
        val jsonParams = if (params.isNullOrEmpty()) emptyJsonElement else params.toJsonElement()
        save(AdjustEvent(eventName, params = jsonParams))
    }

    fun saveRevenueEvent(eventName: String, price: String, currency: String, orderId: String) {
        val data = AdjustEvent(eventName, AdjustEventType.REVENUE)
        data.price = price
        data.currency = currency
        data.orderId = orderId
        save(data)
    }

    private var inConsumerProcessing = false

    private var eventLogCurrentIndex = 0

    /**
     * The key is the prefix, the timestamp, an underscore and an index that wraps to 0 at
     * Int.MAX_VALUE, so events saved under the same timestamp get different suffixes.
     */
    private fun getEventLogPersistentKey(): String {
        if (++eventLogCurrentIndex == Int.MAX_VALUE)
            eventLogCurrentIndex = 0

        return SdkTrackingHelper.ADJUST_KEY_PREFIX+ timestamp+"_"+ eventLogCurrentIndex

    }

    private fun save(data: AdjustEvent) {
        val key = getEventLogPersistentKey()
        val value: String = data.toString()
        // If no game engine is set, the event is not stored, but it is still printed.
        Globals.gameEngine?.eventLogStorage?.set(key, value)
        println("[GameKit][AdjustService-save] event=" + data.event + ", key=" + key + ", data=" + value)
    }
}
