/*
 * onExecute builds a users.get call at the manager's configured API version and runs it through
 * the manager. The private parser then maps each element of the answer's "response" array through
 * VKUser.parse.
 */
package com.welviza.gamekit.android.utils

import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.internal.ApiCommand
import com.welviza.gamekit.android.entity.VKUser
import org.json.JSONObject

/** VK's users.get for the logged-in user (name and photo). */
class VKUsersCommand : ApiCommand<List<VKUser>>() {

    override fun onExecute(manager: VKApiManager): List<VKUser> {
        val call = VKMethodCall.Builder()
            .method("users.get")
            .args("fields", "photo_200")
            .version(manager.config.version)
            .build()
        return manager.execute(call, ResponseApiParser())
    }

    private class ResponseApiParser : VKApiResponseParser<List<VKUser>> {
        override fun parse(response: String): List<VKUser> {
            val ja = JSONObject(response).getJSONArray("response")
            // The list keeps the array's order, and an empty array gives an empty list. A missing
            // "response" key makes getJSONArray throw a JSONException.
            return (0 until ja.length()).map { VKUser.parse(ja.getJSONObject(it)) }
        }
    }
}
