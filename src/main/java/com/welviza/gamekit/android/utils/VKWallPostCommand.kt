/*
 * onExecute builds the post in steps, and every request goes through the same VKApiManager at its
 * configured API version. When photos are given, it first fetches one upload URL, then uploads and
 * saves each photo in turn through uploadPhoto. Finally it adds the link and sends wall.post with
 * all attachments joined by commas.
 */
package com.welviza.gamekit.android.utils

import android.net.Uri
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.internal.ApiCommand
import org.json.JSONObject

/**
 * A post on the user's VK wall: [message], the [photos] (each uploaded to the wall's upload server
 * and saved as a wall photo) and [link] as attachments. Answers the post's id.
 */
class VKWallPostCommand(
    private val message: String,
    private val photos: ArrayList<Uri>,
    private val link: String,
) : ApiCommand<Int>() {

    override fun onExecute(manager: VKApiManager): Int {
        val attachments = mutableListOf<String>()
        if (photos.isNotEmpty()) {
            // One upload URL is fetched per post and reused for every photo.
            val uploadUrl = manager.execute(
                VKMethodCall.Builder().method("photos.getWallUploadServer").version(manager.config.version).build(),
                VKApiResponseParser { JSONObject(it).getJSONObject("response").getString("upload_url") }
            )
            // Photo attachments come first, in the order of photos, ahead of the link.
            photos.forEach { attachments.add(uploadPhoto(it, uploadUrl, manager)) }
        }
        // An empty link adds nothing, so a post without photos or link sends only the message.
        if (link.isNotEmpty()) attachments.add(link)
        val call = VKMethodCall.Builder()
            .method("wall.post")
            .args("message", message)
            .version(manager.config.version)
        // For example, two photos and a link give "photo5_10,photo5_11,<link>". With no
        // attachments, the parameter is left out.
        if (attachments.isNotEmpty()) call.args("attachments", attachments.joinToString(","))
        return manager.execute(
            call.build(),
            VKApiResponseParser { JSONObject(it).getJSONObject("response").getInt("post_id") }
        )
    }

    /** Uploads one photo and saves it on the wall; answers its attachment ("photo<owner>_<id>"). */
    private fun uploadPhoto(uri: Uri, uploadUrl: String, manager: VKApiManager): String {
        // The file goes up under the "photo" field named image.jpg. The upload answer's server,
        // photo and hash are passed on to photos.saveWallPhoto.
        val upload = manager.execute(
            VKHttpPostCall.Builder().url(uploadUrl).args("photo", uri, "image.jpg").build(),
            null,
            VKApiResponseParser { JSONObject(it) }
        )
        // Only the first element of the saved-photo response array is read.
        val saved = manager.execute(
            VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", upload.getInt("server"))
                .args("photo", upload.getString("photo"))
                .args("hash", upload.getString("hash"))
                .version(manager.config.version)
                .build(),
            VKApiResponseParser { JSONObject(it).getJSONArray("response").getJSONObject(0) }
        )
        return "photo${saved.getInt("owner_id")}_${saved.getInt("id")}"
    }
}
