/*
 * Shares prepared content to one social platform and reports the outcome through a promise and a
 * share-finished event. A caller runs startSelf, which stores the contents and a new promise in
 * companion fields and then launches this activity. onCreate reads those fields back and either
 * shares a single entry at once or shows a picker whose buttons lead through onClick to share.
 * share dispatches to a Facebook dialog, a VK wall post (with a login screen first when needed) or
 * an Instagram send intent, and onActivityResult routes replies by the selected platform. The
 * outcome paths settle the shared promise, many also notify background listeners, and then finish
 * the activity.
 */
package com.welviza.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import androidx.core.content.FileProvider
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.android.utils.VKWallPostCommand
import com.welviza.gamekit.databinding.GamekitShareBinding
import com.welviza.gamekit.entities.ShareContent
import com.welviza.gamekit.entities.SocialPlatform
import com.welviza.gamekit.events.ShareFinishedEvent
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import java.io.File
import java.io.FileInputStream

class GameKitShareActivity : GameKitBaseActivity() {
    companion object {
        /**
         * Request code for the VK login screen started by shareVK; the VK branch of
         * onActivityResult goes by result code and selected platform, not by this value.
         */
        const val REQUEST_CODE_SHARE_VK = 20002
        const val REQUEST_CODE_SHARE_TWITTER = 20003

        /**
         * Kept in the companion so they outlive the Intent: every instance reads the same pair,
         * and a second startSelf replaces the first call's contents and promise.
         */
        private var shareContents: Array<ShareContent>? = null
        private var activityPromise: Promise<SocialPlatform>? = null

        /**
         * True only after startSelf has stored both values; onCreate and onBackPressed rely on it.
         */
        fun isShareInitialized(): Boolean {
            return shareContents != null && activityPromise != null
        }

        fun startSelf(
            activity: Activity,
            contents: Array<ShareContent>
        ): PromiseInterface<SocialPlatform> {
            val promise = Promise<SocialPlatform>()
            // The promise is stored before startActivity, so onCreate, which runs later, already
            // finds it.
            activityPromise = promise
            shareContents = contents
            activity.startActivity(Intent(activity, GameKitShareActivity::class.java))

            return promise
        }
    }

    /**
     * Created anew for each Facebook share; while it is null, the Facebook branch of
     * onActivityResult forwards nothing.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Set in onCreate for a single entry or in onClick from the picker, then read by share and
     * onActivityResult to choose the platform.
     */
    private var selectedShareContent: ShareContent? = null

    /**
     * Inflated on first use, which happens only on the picker path or in onClick.
     */
    private val shareBinding: GamekitShareBinding by lazy {
        GamekitShareBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // return finish() yields Unit, so when startSelf never ran the activity closes without
        // settling any promise.
        val contents = shareContents ?: return finish()
        if (!isShareInitialized() || contents.isEmpty()) {
            finish()
            return
        }
        // With exactly one entry no picker is shown; with two or more, buttons are made visible
        // only for platforms present in the list.
        if (contents.size == 1) {
            selectedShareContent = contents.first()
            share()
        } else {
            GAAnalytics.INSTANCE.logEvent("share_pop_up_window_show")
            setContentView(shareBinding.root)
            for (content in contents) {
                when (content.platform) {
                    SocialPlatform.FACEBOOK -> {
                        // share_facebook
                        shareBinding.shareFacebook.visibility = View.VISIBLE
                    }
                    SocialPlatform.VK -> {
                        // share_vk
                        shareBinding.shareVk.visibility = View.VISIBLE
                    }
                    SocialPlatform.TWITTER -> {
                        // share_twitter
                        shareBinding.shareTwitter.visibility = View.VISIBLE
                    }
                    // Platforms outside these four get no button, so they can never be chosen from
                    // the picker.
                    SocialPlatform.INSTAGRAM -> shareBinding.shareInstagram.visibility = View.VISIBLE
                    else -> {
                    }
                }
            }
        }
    }

    private fun share() {
        selectedShareContent?.let {
            // The share_button event is logged before dispatch, so it fires even for platforms
            // that are then rejected.
            GAAnalytics.INSTANCE.logEvent("share_button", mapOf("share_platform" to it.platform.platform))
            when (it.platform) {
                SocialPlatform.FACEBOOK -> shareFaceBook()
                SocialPlatform.VK -> {
                    shareVK()
                }
                SocialPlatform.INSTAGRAM -> {
                    shareInstagram()
                }
                else -> {
                    // Any platform without a handler here, Twitter included, sends a failed event,
                    // rejects with the platform name and closes.
                    mdebug("GameKitShareActivity unrealized ${it.platform} platform")
                    GameKitBridge.backgroundEvents?.let { events ->
                        events.shareFinished?.notify(ShareFinishedEvent(it.platform, false))
                    }
                    activityPromise?.reject(Throwable("unrealized ${it.platform} platform"))
                    finish()
                }
            }
        } ?: run {
            mdebug("GameKitShareActivity unrealized platform")
            activityPromise?.reject(Throwable("unrealized platform"))
            finish()
        }
    }

    override fun onBackPressed() {
        selectedShareContent?.let { content ->
            GameKitBridge.backgroundEvents?.let {
                it.shareFinished?.notify(ShareFinishedEvent(content.platform, false))
            }
        }
        // The PENDING check keeps an already settled promise untouched; the event above is sent
        // whenever a platform was selected.
        if (isShareInitialized() && activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
            activityPromise?.reject(Throwable("User cancel"))
        }
        super.onBackPressed()
    }

    fun onClick(v: View) {
        val viewParent = shareBinding.viewParent
        when (v.id) {
            // Tapping the cancel button or the background both cancel, and the event names
            // Facebook as the platform whatever the entries are.
            R.id.cancel_button,
            R.id.view_parent -> {
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, false))
                }
                activityPromise?.reject(Throwable("User cancel"))
                finish()
            }
            R.id.share_facebook -> {
                // first() takes the first Facebook entry if several exist and throws
                // NoSuchElementException if there is none; the picker is hidden only after share
                // has started.
                shareContents?.let { contents ->
                    selectedShareContent = contents.filter { it.platform == SocialPlatform.FACEBOOK }.first()
                }
                share()
                shareBinding.viewParent.visibility = View.GONE
            }
            R.id.share_vk -> {
                shareContents?.let { contents ->
                    selectedShareContent = contents.filter { it.platform == SocialPlatform.VK }.first()
                }
                share()
                viewParent.visibility = View.GONE
            }
            R.id.share_twitter -> {
                shareContents?.let { contents ->
                    selectedShareContent = contents.filter { it.platform == SocialPlatform.TWITTER }.first()
                }
                share()
                viewParent.visibility = View.GONE
            }
            R.id.share_instagram -> {
                shareContents?.let { contents ->
                    selectedShareContent = contents.filter { it.platform == SocialPlatform.INSTAGRAM }.first()
                }
                share()
                viewParent.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mdebug("onActivityResult $requestCode $resultCode")
        selectedShareContent?.let {
            when (it.platform) {
                SocialPlatform.FACEBOOK -> {
                    // CallbackManager hands the result to the callback registered on the share
                    // dialog in shareFaceBook.
                    callbackManager?.onActivityResult(requestCode, resultCode, data)
                }
                SocialPlatform.VK -> {
                    // The VK login screen reports a successful login with result code 200
                    if (resultCode == 200) {
                        // requestCode is not checked, so any result arriving while VK is selected
                        // is treated as the login reply.
                        executeVK()
                    } else {
                        mdebug("VK error")
                        activityPromise?.reject(Throwable("VK auth failed"))
                        finish()
                    }
                }
                SocialPlatform.TWITTER -> {
                    if (requestCode == REQUEST_CODE_SHARE_TWITTER) {
                        onActivityResultTwitter(resultCode)
                    }
                }
                else -> {
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun shareFaceBook() {
        // A new CallbackManager per share replaces any earlier one, so onActivityResult forwards
        // to the latest dialog.
        val manager = CallbackManager.Factory.create()
        callbackManager = manager
        val shareDialog = ShareDialog(this)
        // Each outcome settles the promise and finishes; only onSuccess logs share_succeed.
        val shareCallback: FacebookCallback<Sharer.Result> = object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                GAAnalytics.INSTANCE.logEvent(
                    "share_succeed", mapOf("share_platform" to SocialPlatform.FACEBOOK.platform)
                )
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, true))
                }
                activityPromise?.resolve(SocialPlatform.FACEBOOK)
                finish()
            }

            override fun onCancel() {
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, false))
                }
                activityPromise?.reject(Throwable("User cancel"))
                finish()
            }

            override fun onError(error: FacebookException) {
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, false))
                }
                activityPromise?.reject(Throwable("facebook share error: " + error.message))
                finish()
            }
        }
        shareDialog.registerCallback(manager, shareCallback)

        selectedShareContent?.let { content ->
            val shareContent: com.facebook.share.model.ShareContent<*, *>
            // An image takes precedence over a url: with both set only the photo is shared; with
            // neither, an empty link content is offered.
            if (!TextUtils.isEmpty(content.imagePath)) {
                // Everything before the first slash is cut off: file:/data/a.png gives index 5 and
                // /data/a.png, while a path starting with / (index 0) or without a slash (index
                // -1) stays whole.
                val index = content.imagePath.indexOf("/")
                val filePath: String = content.imagePath.substring(if (index >= 0) index else 0)
                // BitmapFactory.decodeFile returns null for a file it cannot decode, and the photo
                // is built with that value.
                val photo = SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(filePath)).build()
                shareContent = SharePhotoContent.Builder().setPhotos(mutableListOf(photo)).build()
            } else if (!TextUtils.isEmpty(content.url)) {
                shareContent = ShareLinkContent.Builder().setContentUrl(Uri.parse(content.url)).build()
            } else {
                shareContent = ShareLinkContent.Builder().build()
            }
            // When the dialog cannot show this content, the promise is rejected and the activity
            // closes without a share-finished event.
            if (shareDialog.canShow(shareContent)) {
                mdebug("facebook can show true")
                shareDialog.show(shareContent)
            } else {
                mdebug("facebook can show false")
                activityPromise?.reject(Throwable("facebook can't show"))
                finish()
            }
        }
    }

    private fun shareVK() {
        // Without a VK session the login screen runs first, and onActivityResult continues with
        // executeVK on success.
        if (!VK.isLoggedIn()) {
            startActivityForResult(Intent(this, GameKitLoginByVK::class.java), REQUEST_CODE_SHARE_VK)
        } else {
            executeVK()
        }
    }

    private fun executeVK() {
        // The overlay stays up until one of the two VK callbacks hides it.
        isShowLoadingOverlay(true)
        selectedShareContent?.let { content ->
            val photoUris = ArrayList<Uri>()
            if (!TextUtils.isEmpty(content.imagePath)) {
                // Unlike the Facebook and Instagram paths, imagePath is parsed as a URI here
                // without trimming the part before the first slash.
                photoUris.add(Uri.parse(content.imagePath))
            }
            // The photo list is empty when there is no image; the Int result of the call is only
            // logged.
            VK.execute(
                VKWallPostCommand(content.text, photoUris, content.url),
                object : VKApiCallback<Int> {
                    override fun success(result: Int) {
                        GAAnalytics.INSTANCE.logEvent(
                            "share_succeed", mapOf("share_platform" to SocialPlatform.VK.platform)
                        )
                        isShowLoadingOverlay(false)
                        mdebug("VK success $result")
                        GameKitBridge.backgroundEvents?.let {
                            it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.VK, true))
                        }
                        activityPromise?.resolve(SocialPlatform.VK)
                        finish()
                    }

                    override fun fail(error: Exception) {
                        isShowLoadingOverlay(false)
                        mdebug("VK error " + error.message)
                        GameKitBridge.backgroundEvents?.let {
                            it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.VK, false))
                        }
                        activityPromise?.reject(Throwable(error.message))
                        finish()
                    }
                }
            )
        }
    }

    private fun shareInstagram() {
        // Without the Instagram app, a toast is shown and the promise is rejected with the same
        // text, with no share-finished event.
        if (ActivityUtil.checkAppInstalled(this, "com.instagram.android")) {
            val path: String = selectedShareContent?.imagePath ?: ""
            // A missing selection and an empty path both arrive here as an empty string.
            if (path.isEmpty()) {
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.INSTAGRAM, false))
                }
                activityPromise?.reject(Throwable("Image path cannot be empty"))
                finish()
                return
            }
            val index = path.indexOf("/")
            val filePath = path.substring(if (index >= 0) index else 0)
            // The authority must match a FileProvider declared as packageName plus .provider;
            // getUriForFile throws IllegalArgumentException for a file outside its configured
            // paths.
            val imageUri: Uri = FileProvider.getUriForFile(this, packageName + ".provider", File(filePath))
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, imageUri)
            intent.putExtra(Intent.EXTRA_TITLE, "share oneHope")
            // setPackage limits the send intent to Instagram, so no app chooser appears.
            intent.setPackage("com.instagram.android")
            startActivity(intent)
            // startActivity returns no result, so success is logged and the promise resolved as
            // soon as Instagram is launched, not when a post is made.
            GAAnalytics.INSTANCE.logEvent(
                "share_succeed", mapOf("share_platform" to SocialPlatform.INSTAGRAM.platform)
            )
            GameKitBridge.backgroundEvents?.let {
                it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.INSTAGRAM, true))
            }
            activityPromise?.resolve(SocialPlatform.INSTAGRAM)
            finish()
        } else {
            ToastUtil.showL(getString(R.string.gamekit_share_not_installed_ins))
            activityPromise?.reject(
              Throwable(
                getString(R.string.gamekit_share_not_installed_ins)
              )
            )
            finish()
        }
    }

    private fun onActivityResultTwitter(resultCode: Int) {
        // RESULT_OK resolves with Twitter; RESULT_CANCELED and any other code both send a failed
        // event and reject, with different messages.
        when (resultCode) {
            RESULT_OK -> {
                GAAnalytics.INSTANCE.logEvent(
                    "share_succeed", mapOf("share_platform" to SocialPlatform.TWITTER.platform)
                )
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.TWITTER, true))
                }
                activityPromise?.resolve(SocialPlatform.TWITTER)
                finish()
            }
            RESULT_CANCELED -> {
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.TWITTER, false))
                }
                activityPromise?.reject(Throwable("twitter cancel"))
                finish()
            }
            else -> {
                GameKitBridge.backgroundEvents?.let {
                    it.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.TWITTER, false))
                }
                activityPromise?.reject(Throwable("twitter share error"))
                finish()
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized by File.length() and encodes it with
     * Base64.DEFAULT, which wraps lines at 76 characters; any exception is printed and gives null.
     */
    private fun fileToBase64(path: String): String? {
        var inputStream: FileInputStream? = null
        return try {
            inputStream = FileInputStream(path)
            val buffer = ByteArray(File(path).length().toInt())
            inputStream.read(buffer)
            inputStream.close()
            Base64.encodeToString(buffer, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Closes the stream when an exception skipped the close above; closing a
            // FileInputStream a second time does nothing.
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
