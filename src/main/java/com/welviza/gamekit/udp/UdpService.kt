/*
 * Issues player-related API calls through the inherited requestApi and returns their results as
 * promises. Phone area codes are fetched for the current language, cached in memory and filtered
 * locally. The anti-addiction calls send the current AntiAddiction through toString and rebuild a
 * new one from the reply's result field. The offline-event report is sent without reading any
 * reply.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.AntiAddictionListener
import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.ActionType
import com.welviza.gamekit.entities.AntiAddiction
import com.welviza.gamekit.entities.InChargeBy
import com.welviza.gamekit.entities.PhoneAreaItem
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.manager.UdpBaseService
import com.welviza.gamekit.reasons.InvalidResponseReason
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class UdpService(engine: GameKitEngineInterface): UdpBaseService(engine) {

    /**
     * Stays empty until a fetch stores a non-empty list; an empty list also counts as not cached,
     * so the next call requests again.
     */
    private var phoneAreaCode: Array<PhoneAreaItem> = emptyArray()

    fun fetchPhoneAreaCode(forceUpdate: Boolean = false, filterText: String = ""): PromiseInterface<Array<PhoneAreaItem>> {
        return if (this.phoneAreaCode.isNotEmpty() && !forceUpdate) {
            Promise.resolvedPromise(this.getFilteredPhoneAreaCodeList(filterText))
        } else {
            // The cache is not tied to the language in this path, so after Globals.currentLanguage
            // changes the old list is served until forceUpdate is passed.
            return requestApi("/phone-area-codes/${Globals.currentLanguage.lang}",
                method = HttpMethod.GET).then { _, result ->
                val newList = ArrayList<PhoneAreaItem>()
                // A missing result field leaves newList empty, and that empty list still replaces
                // the cache.
                result.jsonObject["result"]?.jsonArray?.let { array ->
                    for (area in array) {
                        newList.add(PhoneAreaItem(area))
                    }
                }
                // Stored before filtering, so the filter runs over the fresh list and later calls
                // reuse it.
                this.phoneAreaCode = newList.toTypedArray()
                this.getFilteredPhoneAreaCodeList(filterText)
            }
        }
    }

    private fun getFilteredPhoneAreaCodeList(filterText: String): Array<PhoneAreaItem> {
        // An empty filter returns the cached array itself rather than a copy.
        return if (filterText.isEmpty()) {
            this.phoneAreaCode
        } else {
            val filteredItems = ArrayList<PhoneAreaItem>()
            // Only the filter text is lowercased and identifierKey is compared as stored, so
            // filter "CN" becomes "cn" and matches only keys containing lowercase "cn".
            val lowerFilterText = filterText.lowercase()
            this.phoneAreaCode.forEach {
                if (it.identifierKey.contains(lowerFilterText)) {
                    filteredItems.add(it)
                }
            }
            filteredItems.toTypedArray()
        }
    }

    fun logClientActive(antiAddiction: AntiAddiction): PromiseInterface<AntiAddiction> {
        // A reply without result throws InvalidResponseReason inside the then callback instead of
        // building an empty state.
        return requestApi(path = "/player/client-active-log", params = mapOf("anti_addiction_data" to antiAddiction.toString()), method = HttpMethod.POST)
            .then { _, result ->
                AntiAddiction((result.jsonObject["result"]?: throw InvalidResponseReason()))
            }
    }

    fun authenticationRealName(realName: String, socialNumber: String): PromiseInterface<AntiAddiction> {
        val body = mutableMapOf("real_name" to realName, "social_number" to socialNumber)
        // anti_addiction_data is added only when a player is logged in; realName and socialNumber
        // are always sent.
        Globals.currentPlayer?.let {
            body["anti_addiction_data"] = it.antiAddiction.toString()
        }
        return requestApi(path = "/player/social-identify", params = body, method = HttpMethod.POST)
            .then { _, it ->
                val antiAddiction = AntiAddiction((it.jsonObject["result"]?: throw InvalidResponseReason()))

                // Resets the listener before returning, so it already holds the verified state
                // when the promise resolves.
                AntiAddictionListener.resetData(antiAddiction)
                antiAddiction
            }
    }

    fun reportAntiAddictionOfflineEvent(actionType: ActionType, inChargeBy: InChargeBy) {
        // Does nothing unless a current player with anti-addiction data exists. The content text
        // combines whether the player is socially identified with whether the action is immediate.
        Globals.currentPlayer?.also { player ->
            player.antiAddiction?.also { antiAddiction ->
                val requestBody = mapOf(
                    "anti_addiction_data" to antiAddiction.toString(),
                    "content" to "${if(antiAddiction.isSocialIdentified) "认证用户," else "未认证用户,"}${if(actionType == ActionType.IMMEDIATELY) "立即下线提示。" else "即将下线提示。"}",
                    "rule_type" to antiAddiction.restrictionRuleType.value,
                    "action_type" to actionType.value,
                    "in_charge_by" to inChargeBy.value
                )
                // The returned promise is discarded, so this report's failures never reach the
                // caller.
                requestApi(path = "/player/anti-addiction-offline-event", params = requestBody, method = HttpMethod.POST)
            }
        }
    }
}
