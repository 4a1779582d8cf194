/*
 * Runs the account-binding flow. A caller starts it through the companion's bind, which stores one
 * shared promise and launches this activity with a platform ordinal. onCreate either shows the
 * all-platforms bind page or goes straight to one platform's sign-in, email or phone page.
 * Third-party sign-in activities report back through the result launcher, and a successful
 * result's token becomes credentials for the core connect call, whose outcome settles the shared
 * promise. When the ordinal is ALL, failures only show a toast and the page stays open; for a
 * single platform, failures reject the promise if it is still pending and finish the activity.
 */
package com.welviza.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.welviza.gamekit.R
import com.welviza.gamekit.android.FutureFusionGameKit
import com.welviza.gamekit.android.entity.ThirdInfo
import com.welviza.gamekit.android.fragment.GameKitBindEmailFragment
import com.welviza.gamekit.android.fragment.GameKitBindFragment
import com.welviza.gamekit.android.fragment.GameKitBindPhoneFragment
import com.welviza.gamekit.android.utils.ClazzUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.PlatformFilter
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.entities.AccessTokenVerifiedCredentials
import com.welviza.gamekit.entities.ConnectPlatform
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.QooappVerifiedCredentials
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.entities.TwitterVerifiedCredentials
import com.welviza.gamekit.events.PlayerConnectedEvent
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.payment.exceptions.OperationCancelReason
import com.welviza.gamekit.reasons.PlayerAlreadyExistReason
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

class GameKitFragmentBindActivity : GameKitFragmentBaseActivity() {

    companion object {
        /**
         * Intent extra key that carries a ConnectPlatform ordinal from bind to onCreate.
         */
        const val PLATFORM_TYPE = "platformType"

        /**
         * Player Bind
         */
        var activityPromise: Promise<Player>? = null

        /**
         * Checked before every settle. It becomes true after the first bind and stays true
         * afterwards.
         */
        fun isPromiseInitialized(): Boolean {
            return activityPromise != null
        }

        /**
         * Returns the promise right after asking for the activity, so the caller gets it before
         * onCreate has run. The enum travels as its ordinal, which onCreate compares against the
         * same ConnectPlatform constants.
         */
        fun bind(activity: Activity, platform: ConnectPlatform): PromiseInterface<Player> {
            val p = Promise<Player>()
            activityPromise = p
            activity.startActivity(
                Intent(
                    activity,
                    GameKitFragmentBindActivity::class.java
                ).putExtra(PLATFORM_TYPE, platform.ordinal)
            )
            return p
        }
    }

    /**
     * Ordinal chosen by the caller, defaulting to ALL. The result handlers read it later to choose
     * between toast-and-stay (ALL) and settle-and-finish (any single platform).
     */
    var platform = ConnectPlatform.ALL.ordinal;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_fragment_activity)

        // With no extra, the ordinal falls back to ALL, so the full bind page is shown.
        platform = intent.getIntExtra(PLATFORM_TYPE, ConnectPlatform.ALL.ordinal)
        // A recreated activity keeps the fragments it restores and starts nothing again.
        if (savedInstanceState != null) return
        // An ordinal that matches none of these constants starts no page, leaving the container
        // empty and the promise pending.
        if (platform == ConnectPlatform.ALL.ordinal) {
            toBind()
        } else if (platform == ConnectPlatform.FACEBOOK.ordinal) {
            toConnectPage(RevealedPlatform.FACEBOOK)
        } else if (platform == ConnectPlatform.GOOGLE.ordinal) {
            toConnectPage(RevealedPlatform.GOOGLE)
        } else if (platform == ConnectPlatform.LINE.ordinal) {
            toConnectPage(RevealedPlatform.LINE)
        } else if (platform == ConnectPlatform.VK.ordinal) {
            toConnectPage(RevealedPlatform.VK)
        } else if (platform == ConnectPlatform.TWITTER.ordinal) {
            toConnectPage(RevealedPlatform.TWITTER)
        } else if (platform == ConnectPlatform.EMAIL.ordinal) {
            toConnectPage(RevealedPlatform.EMAIL)
        } else if (platform == ConnectPlatform.PHONE.ordinal) {
            toConnectPage(RevealedPlatform.PHONE)
        } else if (platform == ConnectPlatform.QOOAPP.ordinal) {
            toConnectPage(RevealedPlatform.QOOAPP)
        }
    }

    /**
     * Full bind page, used when the caller asked for ALL.
     */
    private fun toBind() {
        val bindFragment = GameKitBindFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, bindFragment)
        // Each page goes on the back stack, so pressing back removes it from the container.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Adds the email page on top of whatever is already in the container, the same way toBind
     * does.
     */
    fun toBindEmail() {
        val bindEmailFragment = GameKitBindEmailFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, bindEmailFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun toBindPhone() {
        val bindPhoneFragment = GameKitBindPhoneFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, bindPhoneFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Routes one platform to its sign-in activity or binding fragment. Platforms that
     * PlatformFilter rejects end the flow at once.
     */
    fun toConnectPage(platform: RevealedPlatform) {

        // PlatformFilter.filter returns false when this build cannot connect the platform. The
        // pending promise is then rejected with the platform name and the activity finishes.
        if (!PlatformFilter.filter(platform)) {
            //current build don't have the platform to connect.
            try {
                if (isPromiseInitialized()) {
                    // Only a pending promise is rejected, so a promise that is already settled is
                    // never touched a second time.
                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.reject(Throwable("Don't support ${platform.name}"))
                    }
                }
            } catch (e: UninitializedPropertyAccessException) {
                e.printStackTrace()
            }

            finish()
            return
        }

        mdebug("turnToConnectPage")
        when (platform) {
            RevealedPlatform.FACEBOOK -> {
                // Sign-in activities are found by class name at runtime. If the class is absent,
                // nothing is launched and the activity stays open with the promise still pending.
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByFacebook")) {
                    // The sign-in activity's result comes back to thirdLoginLauncher, which
                    // decides what happens next.
                    thirdLoginLauncher.launch(
                        Intent(
                            this,
                            Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByFacebook")
                        )
                    )
                }
            }
            RevealedPlatform.TWITTER -> {
                // no Twitter sign-in screen: the bind ends as for a platform this build doesn't have
                if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise?.reject(Throwable("Don't support ${platform.name}"))
                }
                finish()
            }
            RevealedPlatform.GOOGLE -> {
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByGoogle")) {
                    thirdLoginLauncher.launch(
                        Intent(
                            this,
                            Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByGoogle")
                        )
                    )
                }
            }
            RevealedPlatform.LINE -> {
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByLine")) {
                    thirdLoginLauncher.launch(
                        Intent(
                            this,
                            Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByLine")
                        )
                    )
                }
            }
            RevealedPlatform.VK -> {
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByVK")) {
                    thirdLoginLauncher.launch(
                        Intent(
                            this,
                            Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByVK")
                        )
                    )
                }
            }

            RevealedPlatform.QOOAPP -> {
                // Unlike the other sign-in activities, this class is looked up in the support
                // package.
                if (ClazzUtil.checkClazz("com.welviza.gamekit.support.GameKitLoginByQooapp")) {
                    thirdLoginLauncher.launch(
                        Intent(
                            this,
                            Class.forName("com.welviza.gamekit.support.GameKitLoginByQooapp")
                        )
                    )
                }
            }

            // Email and phone binding stay inside this activity as fragments rather than going
            // through the result launcher.
            RevealedPlatform.EMAIL -> {
                toBindEmail()
            }
            RevealedPlatform.PHONE -> {
                toBindPhone()
            }
            else -> merror("Don't support ${platform.name}")
        }
    }

    /**
     * Receives the result of the third-party login activities.
     */
    private val thirdLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            // The launcher is a property initializer because registerForActivityResult must be
            // called before the activity is started. Code 200 means success, and the returned
            // intent's extras carry the sign-in data.
            200 -> {
                //success
                handle(result.data)
            }
            // 201 is treated as a cancel. On the ALL page it shows the reauthorize toast; for a
            // single platform it rejects with the cancel string and finishes.
            201 -> {
                //cancel
                if (ConnectPlatform.ALL.ordinal == platform) {
                    //binding from the full bind page only shows a toast and stays open
                    ToastUtil.showL(R.string.gamekit_try_reauthorize)
                } else {
                    if (isPromiseInitialized()) {
                        if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                        }
                    }
                    finish()
                }
            }
            // 202 has the same handling as 201, except the ALL page shows the cancel toast. Any
            // other result code is ignored.
            202 -> {
                //cancel
                if (ConnectPlatform.ALL.ordinal == platform) {
                    //binding from the full bind page only shows a toast and stays open
                    ToastUtil.showL(R.string.gamekit_cancel)
                } else {
                    if (isPromiseInitialized()) {
                        if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                        }
                    }
                    finish()
                }
            }
        }
    }

    private fun cloudLoginFailed(throwable: Throwable) {
        if (throwable is OperationCancelReason) {
            /** cancel authorize by user */
            if (ConnectPlatform.ALL.ordinal == platform) {
                //binding from the full bind page only shows a toast and stays open
                ToastUtil.showL(R.string.gamekit_try_reauthorize)
            } else {
                if (isPromiseInitialized()) {
                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                    }
                }
                finish()
            }
        } else {
            /** any other login failure */
            if (ConnectPlatform.ALL.ordinal == platform) {
                ToastUtil.showL(R.string.gamekit_cancel)
            } else {
                if (isPromiseInitialized()) {
                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                    }
                }
                finish()
            }
        }
    }

    /**
     * Unpacks the ThirdInfo stored under the "data" extra and passes it to connect. A null intent
     * or missing extras returns silently, leaving the activity open and the promise pending.
     */
    private fun handle(intent: Intent?) {
        val data = intent?.extras ?: return
        val loginData = data["data"] as ThirdInfo
        mdebug("Login success by ${loginData.name} (${loginData.id})")
        // Maps the sign-in's RevealedPlatform to the core Platform. Name and secret are passed
        // explicitly, so the defaults of connect are not used here.
        connect(Platform.getEnumFromRevealedPlatform(loginData.platform), loginData.token, loginData.name, loginData.secret)
    }

    private fun connect(
        platform: Platform,
        token: String,
        name: String = "",
        secret: String = ""
    ) {
        // Without a core instance, the method returns before the overlay is shown, and nothing is
        // settled.
        val gameKitCore = GameKitBridge.gameKitCore ?: return

        isShowLoadingOverlay(true)

        // Builds the credential shape each platform needs. Twitter adds the secret next to the
        // token, and Qooapp's constructor takes secret, name, then token in that order. Any other
        // platform gets plain access-token credentials.
        val data = when (platform) {
            Platform.FACEBOOK -> AccessTokenVerifiedCredentials(
                token,
                name
            )
            Platform.GOOGLE -> AccessTokenVerifiedCredentials(
                token,
                name
            )
            Platform.LINE -> AccessTokenVerifiedCredentials(
                token,
                name
            )
            Platform.VK -> AccessTokenVerifiedCredentials(
                token,
                name
            )
            Platform.TWITTER -> TwitterVerifiedCredentials(
                token,
                secret,
                name
            )
            Platform.QOOAPP -> QooappVerifiedCredentials(
               secret,
               name,
               token
            )
            else -> AccessTokenVerifiedCredentials(token, name)
        }

        // The returned promise gets three callbacks: success, failure, and a final one that clears
        // the overlay.
        val pi = gameKitCore.connect(platform, data)
        // On success, news is fetched and background listeners are notified. A toast appears only
        // on the ALL page, then the pending promise is resolved and the activity finishes in both
        // modes.
        pi.then { player ->

                gameKitCore.fetchNews()

                // tell background listeners about the newly connected player
                FutureFusionGameKit.backgroundEvents?.playerConnected?.notify(
                    PlayerConnectedEvent(
                        player
                    )
                )
                // The qualified this is needed here because the connect parameter named platform
                // shadows the activity's ordinal field.
                if (this@GameKitFragmentBindActivity.platform == ConnectPlatform.ALL.ordinal) {
                    ToastUtil.showL(R.string.gamekit_connect_success)
                }

                if (isPromiseInitialized()) {
                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.resolve(player)
                    }
                }

                finish()
            }
        // On the ALL page, a failure only shows a toast and returns, so the user can try another
        // platform. For a single platform, the promise is rejected with a message and the activity
        // finishes.
        pi.otherwise { e ->
                if (this@GameKitFragmentBindActivity.platform == ConnectPlatform.ALL.ordinal) {
                    // PlayerAlreadyExistReason gets its own message, and every other error gets
                    // the generic connect-failed text.
                    if (e is PlayerAlreadyExistReason) {
                        ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
                    } else {
                        ToastUtil.showL(R.string.gamekit_connect_failed)
                    }
                    return@otherwise
                }
                if (e is PlayerAlreadyExistReason) {
                    if (isPromiseInitialized()) {
                        if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise?.reject(Throwable(getString(R.string.gamekit_connect_error_detail_exited)))
                        }
                    }
                } else {
                    if (isPromiseInitialized()) {
                        if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise?.reject(Throwable(getString(R.string.gamekit_connect_failed)))
                        }
                    }
                }

                finish()
            }
        // Undoes the isShowLoadingOverlay(true) call made before connect.
        pi.eventually {
                isShowLoadingOverlay(false)
            }
    }
}
