/*
 * Loads a player's friend list from the Facebook Graph API or VK with an access token and turns
 * each entry into a Friend. Each request overrides the host and passes an empty prefix, so
 * requestApi targets the external service. The token goes in the query string. The then step turns
 * the JSON back into text, and the parser parses it again. Neither parser throws: an error is
 * logged, and the friends collected so far are returned.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.Friend
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.manager.UdpBaseService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ThirdPartyService(engine: GameKitEngineInterface):UdpBaseService(engine){

    fun facebookFriends(accessToken: String) = requestApi(
        "/v7.0/me/friends?fields=id,name&access_token=${accessToken}",method = HttpMethod.GET, host = "graph.facebook.com", prefix = ""
    ).then { json: JsonElement -> parserFacebookFriends(json.toString()) }

    fun vkFriends(accessToken: String) = requestApi(
        "/method/friends.get?v=5.52&access_token=${accessToken}&fields=id,name",method = HttpMethod.GET, host = "api.vk.com", prefix = ""
    ).then { json: JsonElement -> parserVKFriends(json.toString()) }

    private fun parserFacebookFriends(content: String): Array<Friend> {
        val list: MutableList<Friend> = ArrayList()
        try {
            val root: JsonElement = Json.parseToJsonElement(content)
            // Friends are read from the data array. If data is missing, the result is an empty
            // array.
            val map = root.jsonObject["data"]
            map?.jsonArray?.forEach {
                list.add(Friend(it))
            }
        } catch (e: Throwable) {
            merror("parserFacebookFriends error " + e.message)
        }
        return list.toTypedArray<Friend>()
    }

    private fun parserVKFriends(content: String): Array<Friend> {
        val list: MutableList<Friend> = ArrayList()
        try {
            val root: JsonElement = Json.parseToJsonElement(content)
            val response = root.jsonObject["response"]
            // VK puts the list under response.items. If either level is missing, the result is an
            // empty array.
            val items = response?.jsonObject?.get("items")
            items?.jsonArray?.forEach {
                list.add(Friend(it))
            }
        } catch (e: Throwable) {
            merror("parserVKFriends error " + e.message)
        }
        return list.toTypedArray()
    }
}
