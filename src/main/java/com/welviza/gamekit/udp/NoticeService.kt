/*
 * Fetches the player's unread support-message count and survey list, and caches them in
 * CacheDataManager. fetchNews only runs when the current player's token is not expired. It then
 * calls each fetch that the remote game config allows. Each fetch sends a GET through the
 * inherited requestApi and passes the reply to a refresh method in then. A refresh keeps the data
 * only when the reply's player_id matches Globals.currentPlayerId, so a reply for another player
 * clears the cached value.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.SurveyList
import com.welviza.gamekit.entities.contains
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.manager.CacheDataManager
import com.welviza.gamekit.manager.UdpBaseService
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NoticeService(engine: GameKitEngineInterface):UdpBaseService(engine){

    fun fetchNews() {
        // If the player, token data or token is null, this comparison is false and nothing is
        // fetched.
        if (Globals.currentPlayer?.tokenData?.playerToken?.isExpired() == false) {
            Globals.remoteGameConfig?.let {
                if (it.supportAllowed) {
                    fetchCustomerNews()
                }
                if (it.isSurveyAllowed) {
                    fetchSurveys()
                }
            }
        }
    }

    fun fetchCustomerNews() = requestApi("/notice/customer-support", method = HttpMethod.GET).then { json: JsonElement ->
        refreshTips(json)
    }

    fun fetchSurveys() = requestApi("/notice/surveys", method = HttpMethod.GET).then { json: JsonElement ->
        refreshSurveys(json)
    }

    private fun refreshTips(jsonElement: JsonElement): Int {
        val jsonObject = jsonElement.jsonObject["result"]
        // If result or player_id is missing, tipsNumber keeps its earlier value, and that value is
        // returned.
        if (jsonObject != null) {
            val playerId = if (jsonObject.contains("player_id"))
                jsonObject.jsonObject["player_id"]?.jsonPrimitive?.contentOrNull else null
            if (playerId != null) {
                // For a matching id with unread_message_count 3, the cache holds 3. A non-integer
                // count gives 0, and a different id resets the count to 0.
                if (playerId == Globals.currentPlayerId && jsonObject.contains("unread_message_count")) {
                    CacheDataManager.tipsNumber = jsonObject.jsonObject["unread_message_count"]?.jsonPrimitive?.intOrNull ?: 0
                } else {
                    CacheDataManager.tipsNumber = 0
                }
            }
        }
        return CacheDataManager.tipsNumber
    }

    private fun refreshSurveys(jsonElement: JsonElement): SurveyList? {
        val jsonObject = jsonElement.jsonObject["result"]
        if (jsonObject != null) {
            val playerId = if (jsonObject.contains("player_id"))
                jsonObject.jsonObject["player_id"]?.jsonPrimitive?.contentOrNull else null
            // As with tips, a missing result or player_id leaves the cached list as it was.
            if (playerId != null) {
                // The SurveyList is built from the whole response, not from the result object.
                CacheDataManager.surveyList = if (playerId == Globals.currentPlayerId)
                    SurveyList(jsonElement) else null
            }
        }
        return CacheDataManager.surveyList
    }
}
