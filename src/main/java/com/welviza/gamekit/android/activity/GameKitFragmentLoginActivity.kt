/*
 * Hosts the login and registration screens as a stack of fragments and hands the signed-in Player
 * back to a caller through a shared Promise. A companion entry method creates a fresh promise and
 * records whether failures should navigate back. It then starts the activity with a show type, and
 * onCreate reads that type to push the first fragment or to start a login at once. Fragments call
 * the public to* navigation methods and the login and register handlers, which all send
 * credentials through GameKitBridge.gameKitCore.loginForPlatform. On success the pending promise
 * is resolved and the activity finishes. Third-party sign-in and password setup return through
 * activity-result launchers held as fields.
 */
package com.welviza.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.R
import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.android.entity.ThirdInfo
import com.welviza.gamekit.android.fragment.GameKiRegisterEmailFragment
import com.welviza.gamekit.android.fragment.GameKiRegisterEmailVerifyCodeFragment
import com.welviza.gamekit.android.fragment.GameKiRegisterPhoneFragment
import com.welviza.gamekit.android.fragment.GameKitLoginEmailFragment
import com.welviza.gamekit.android.fragment.GameKitLoginHistoryFragment
import com.welviza.gamekit.android.fragment.GameKitLoginPhoneFragment
import com.welviza.gamekit.android.fragment.GameKitLoginQuickFragment
import com.welviza.gamekit.android.fragment.GameKitLoginSelectFragment
import com.welviza.gamekit.android.fragment.GameKitLoginVerifyCodeFragment
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.ClazzUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.android.view.LoginView
import com.welviza.gamekit.entities.AccessTokenVerifiedCredentials
import com.welviza.gamekit.entities.DeviceVerifiedCredentials
import com.welviza.gamekit.entities.EmailCodeCredentials
import com.welviza.gamekit.entities.LicenceShowType
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.PhoneCodeCredentials
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.QooappVerifiedCredentials
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.entities.TwitterVerifiedCredentials
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.mwarning
import com.welviza.gamekit.reasons.BadResponseReason
import com.welviza.gamekit.reasons.CredentialMismatchReason
import com.welviza.gamekit.reasons.PlayerAlreadyExistReason
import com.welviza.gamekit.reasons.RecaptchaChallengeAccountReason
import com.welviza.gamekit.reasons.UserNotExistReason
import com.welviza.gamekit.reasons.VerificationCodeInvalidReason
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import com.google.android.gms.common.api.ApiException
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaClient
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.io.Serializable
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GameKitFragmentLoginActivity : GameKitFragmentBaseActivity() {

    companion object {

        const val SHOW_TYPE = "showType"
        const val SHOW_TYPE_HISTORY = "loginHistory"
        const val SHOW_TYPE_LOGIN_QUICK = "quickLogin"
        const val SHOW_TYPE_LOGIN = "login"

        const val IS_BACK = "isBack"
        const val PLATFORM_TYPE = "platformType"

        /**
         * Shared across launches. Each entry method replaces it with a new pending promise, and
         * the handlers resolve it only while its state is still PENDING, so a second success after
         * resolution is ignored. No method in this class rejects it on failure.
         */
        var activityPromise: Promise<Player>? = null

        /**
         * Read by loginFail: when true, a failed direct platform login pops back. Only
         * showLoginHistory and showLogin assign it.
         */
        var isBack = true

        /**
         * Every resolve site checks this together with the PENDING state before touching the
         * promise.
         */
        fun isPromiseInitialized(): Boolean {
            return Companion.activityPromise != null
        }

        /**
         * Opens the history list. The returned promise is the same object the activity later
         * resolves.
         */
        fun showLoginHistory(activity: Activity, isBack: Boolean = true): PromiseInterface<Player> {
            activityPromise = Promise()
            this@Companion.isBack = isBack
            activity.startActivity(Intent(activity, GameKitFragmentLoginActivity::class.java).putExtra(SHOW_TYPE, SHOW_TYPE_HISTORY))
            return activityPromise!!
        }

        /**
         * Opens the quick-login fragment. isBack is left alone, so it keeps whatever value the
         * last showLogin or showLoginHistory call set.
         */
        fun quickLogin(activity: Activity): PromiseInterface<Player> {
            activityPromise = Promise()
            activity.startActivity(Intent(activity, GameKitFragmentLoginActivity::class.java).putExtra(SHOW_TYPE, SHOW_TYPE_LOGIN_QUICK))
            return activityPromise!!
        }

        fun showLogin(activity: Activity, platform: RevealedPlatform?, isBack: Boolean = true): PromiseInterface<Player> {
            mdebug("GameKitFragmentLoginActivity startSelf $platform")
            activityPromise = Promise()
            this@Companion.isBack = isBack
            // The platform is sent as its enum ordinal, boxed as Serializable. A null platform
            // stores a null extra, which getIntExtra in onCreate reads back as the default -1, so
            // the selection screen opens.
            activity.startActivity(Intent(activity, GameKitFragmentLoginActivity::class.java).putExtra(SHOW_TYPE, SHOW_TYPE_LOGIN).putExtra(PLATFORM_TYPE, platform?.ordinal as Serializable?))
            return activityPromise!!
        }
    }

    /**
     * Set asynchronously by initReCaptcha once the client is ready. It stays null if the site key
     * is empty or setup fails, and both executeRecaptcha and register branch on that.
     */
    var recaptchaClient: RecaptchaClient? = null

    /**
     * History entry picked by the user. Its uuid is sent by loginHandlerResult, and it is cleared
     * when that login completes and in loginFail, so a later unrelated login does not reuse it.
     */
    private var selectedHistory: LoginHistory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_fragment_activity)
        // A missing or unknown SHOW_TYPE, or an unmatched ordinal, adds no fragment, so the screen
        // stays empty. A recreated activity keeps the fragments it restores and starts nothing again.
        if (savedInstanceState != null) return
        intent.getStringExtra(SHOW_TYPE)?.also {
            when (it) {
                SHOW_TYPE_LOGIN -> {
                    // The platform arrives as an ordinal and is matched against each
                    // RevealedPlatform ordinal. For example, showLogin with EMAIL stores
                    // EMAIL.ordinal, which opens the email form with an empty address.
                    intent.getIntExtra(PLATFORM_TYPE, -1).also { platformType ->
                        when (platformType) {
                            -1 -> toLoginSelect()
                            RevealedPlatform.DEVICE.ordinal -> loginByDevice()
                            RevealedPlatform.EMAIL.ordinal -> toLoginEmail("")
                            RevealedPlatform.PHONE.ordinal -> toLoginPhone("", "")
                            // Third-party platforms reuse buttonOnClick through a throwaway View
                            // that carries only the selector's id. The launch and analytics path
                            // is therefore the same as a tap on the selection screen.
                            RevealedPlatform.FACEBOOK.ordinal -> buttonOnClick(View(this).apply {
                                id = R.id.gamekit_login_style_selector_facebook
                            })
                            RevealedPlatform.GOOGLE.ordinal -> buttonOnClick(View(this).apply {
                                id = R.id.gamekit_login_style_selector_google
                            })
                            RevealedPlatform.LINE.ordinal -> buttonOnClick(View(this).apply {
                                id = R.id.gamekit_login_style_selector_line
                            })
                            RevealedPlatform.VK.ordinal -> buttonOnClick(View(this).apply {
                                id = R.id.gamekit_login_style_selector_vk
                            })
                            RevealedPlatform.TWITTER.ordinal -> buttonOnClick(View(this).apply {
                                id = R.id.gamekit_login_style_selector_twitter
                            })
                            RevealedPlatform.QOOAPP.ordinal -> buttonOnClick(View(this).apply {
                                id = R.id.gamekit_login_style_selector_qooapp
                            })
                        }
                    }
                }
                SHOW_TYPE_HISTORY -> {
                    toLoginHistory()
                }
                SHOW_TYPE_LOGIN_QUICK -> {
                    toQuickLogin()
                }
            }
        }
    }

    /**
     * Every navigation method adds its fragment over R.id.fragment_content and pushes the
     * transaction on the back stack, so back returns to the previous screen instead of replacing
     * it.
     */
    private fun toQuickLogin() {
        val fragment = GameKitLoginQuickFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * reCAPTCHA setup starts in the background before the email registration form appears. The
     * client can still be null if the form is submitted before setup finishes, and registration
     * then goes on without a token.
     */
    fun toRegisterEmail() {
        initReCaptcha()
        val fragment = GameKiRegisterEmailFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * The address reaches the code fragment under the key login_email.
     */
    fun toLoginEmailVerifyCode(email: String) {
        val fragment = GameKitLoginVerifyCodeFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("login_email", email)
        fragment.arguments = bundle
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Called only from register when the server answers with a reCAPTCHA challenge. Email and
     * password go to the verify-code fragment under register_email and password.
     */
    private fun toRegisterEmailVerifyCode(email: String?, password: String?) {
        val fragment = GameKiRegisterEmailVerifyCodeFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("register_email", email)
        bundle.putString("password", password)
        fragment.arguments = bundle
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun toRegisterPhone(phoneNumber: String, countryCode: String) {
        // Written as a local function so the same push can run right away or later from the dialog
        // callback, capturing phoneNumber and countryCode.
        fun createRegisterPhoneFragment(activity: GameKitFragmentLoginActivity) {
            val fragment = GameKiRegisterPhoneFragment()
            val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putString("phonenumber", phoneNumber)
            bundle.putString("countrycode", countryCode)
            fragment.arguments = bundle
            fragmentTransaction.add(R.id.fragment_content, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        // With no remote config nothing is shown. SINGLE licence mode puts the agreement dialog
        // first, and the fragment is added only when that dialog's promise resolves.
        GameKitBridge.remoteConfig?.also { config ->
            if (config.licenceShowConfig.licenceShowType == LicenceShowType.SINGLE) {
                GameKitDialogUtilsActivity.showDialog(GameKitDialogUtilsActivity.TYPE_AGREEMENT).then { _, _ ->
                    createRegisterPhoneFragment(this)
                }
            } else {
                createRegisterPhoneFragment(this)
            }
        }
    }

    /**
     * Empty strings open a blank form. loginByLoginHistory passes the parsed national number and a
     * "+"-prefixed country code.
     */
    fun toLoginPhone(phoneNumber: String, countryCode: String) {
        val fragment = GameKitLoginPhoneFragment()
        val bundle = Bundle()
        bundle.putString("phonenumber", phoneNumber)
        bundle.putString("countrycode", countryCode)
        fragment.arguments = bundle
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * A null or empty email opens the form without a prefilled address. loginByLoginHistory passes
     * the stored nickname here.
     */
    fun toLoginEmail(email: String?) {
        val fragment = GameKitLoginEmailFragment()
        val bundle = Bundle()
        bundle.putString("email", email)
        fragment.arguments = bundle
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun toLoginSelect() {
        val fragment = GameKitLoginSelectFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    private fun toLoginHistory() {
        val fragment = GameKitLoginHistoryFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Picks the credential type per platform. TWITTER gets token, secret and nickname. QOOAPP gets
     * secret, nickname and token in that order. Every other platform gets only token and nickname.
     * secretString defaults to empty for platforms that send no secret.
     */
    private fun loginByToken(idToken: String, platform: Platform, nickname: String, secretString: String = "") {
        mdebug("loginByToken")
        loginHandlerResult(platform, when (platform) {
            Platform.TWITTER -> TwitterVerifiedCredentials(idToken, secretString, nickname)
            Platform.QOOAPP -> QooappVerifiedCredentials(secretString, nickname, idToken)
            else -> AccessTokenVerifiedCredentials(idToken, nickname)
        })
    }

    /**
     * Device login needs no user input, so it goes straight to the shared result handler.
     */
    private fun loginByDevice() {
        loginHandlerResult(Platform.DEVICE, DeviceVerifiedCredentials())
    }

    /**
     * Stores the entry first so its uuid reaches loginForPlatform, then replays that platform's
     * login path. Email and phone prefill their forms from the nickname, and the other platforms
     * start the same flows as their buttons.
     */
    fun loginByLoginHistory(loginHistory: LoginHistory) {
        selectedHistory = loginHistory
        when (loginHistory.platform) {
            RevealedPlatform.DEVICE -> {
                loginByDevice()
            }
            RevealedPlatform.EMAIL -> {
                toLoginEmail(loginHistory.nickname)
            }
            RevealedPlatform.PHONE -> {
                // For phone entries the nickname holds the number, and a plus is added when
                // missing so the parser reads it as international. For example, 447911123456
                // becomes +447911123456, which parses to country code 44 and national number
                // 7911123456 and is passed on as "7911123456" and "+44".
                val oldPhoneNumber = if (!loginHistory.nickname.contains("+")) {
                    "+${loginHistory.nickname}"
                } else loginHistory.nickname

                try {
                    val phoneNumber: Phonenumber.PhoneNumber =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                val defaultRegion = LocaleList.getDefault()[0].country
                                PhoneNumberUtil.getInstance().parse(oldPhoneNumber, defaultRegion)
                            } else {
                                val defaultRegion = Locale.getDefault().country
                                PhoneNumberUtil.getInstance().parse(oldPhoneNumber, defaultRegion)
                            }
                    toLoginPhone(phoneNumber.nationalNumber.toString(), "+${phoneNumber.countryCode}")
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            }
            RevealedPlatform.FACEBOOK -> {
                buttonOnClick(View(this).apply {
                    id = R.id.gamekit_login_style_selector_facebook
                })
            }
            RevealedPlatform.GOOGLE -> {
                buttonOnClick(View(this).apply {
                    id = R.id.gamekit_login_style_selector_google
                })
            }
            RevealedPlatform.TWITTER -> {
                buttonOnClick(View(this).apply {
                    id = R.id.gamekit_login_style_selector_twitter
                })
            }
            RevealedPlatform.LINE -> {
                buttonOnClick(View(this).apply {
                    id = R.id.gamekit_login_style_selector_line
                })
            }
            RevealedPlatform.VK -> {
                buttonOnClick(View(this).apply {
                    id = R.id.gamekit_login_style_selector_vk
                })
            }
            RevealedPlatform.QOOAPP -> {
                buttonOnClick(View(this).apply {
                    id = R.id.gamekit_login_style_selector_qooapp
                })
            }
            else -> {

            }
        }
    }


    private fun loginHandlerResult(platform: Platform, platformCredentials: PlatformCredentials) {
        // If the core is not available yet, this returns before the overlay shows. With no chosen
        // history entry, an empty uuid is sent.
        val gameKitCore = GameKitBridge.gameKitCore ?: return
        isShowLoadingOverlay(true)
        val pi = gameKitCore.loginForPlatform(platform, platformCredentials, selectedHistory?.uuid
                ?: "")
        pi.then { _, it ->
            mdebug("then $it")
            ToastUtil.showL(R.string.gamekit_login_success)
            // Resolves only a caller promise that is still pending, then finishes whether or not
            // one was waiting.
            if (isPromiseInitialized() && activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise?.resolve(it)
            }
            finish()
        }
        pi.otherwise { _, it ->
            mdebug("otherwise $it")
            // Failure handling is posted to the main dispatcher, so the toast and the back
            // navigation in loginFail run on the UI thread whichever thread calls otherwise.
            CoroutineScope(Dispatchers.Main).launch {
                when (it) {
                    is UserNotExistReason -> {
                        ToastUtil.showL(R.string.gamekit_reason_account_unexist)
                        loginFail()
                    }
                    is CredentialMismatchReason -> {
                        ToastUtil.showL(R.string.gamekit_Incorrect_info)
                        loginFail()
                    }
                    else -> {
                        ToastUtil.showL(R.string.gamekit_login_failed)
                        loginFail()
                    }
                }
            }
        }
        // Runs after either outcome. Clearing selectedHistory here stops its uuid from leaking
        // into the next attempt.
        pi.eventually {
            selectedHistory = null
            isShowLoadingOverlay(false)
        }
    }

    /**
     * Pops back only when the activity was opened by showLogin straight into a third-party
     * platform or DEVICE and isBack is true. In those launches no fragment was added, so the
     * caller's screen returns instead of an empty container. EMAIL, PHONE, selection (-1) and
     * history launches keep the current fragment.
     */
    fun loginFail() {
        selectedHistory = null
        intent.getIntExtra(PLATFORM_TYPE, -1).also {
            if (it == RevealedPlatform.FACEBOOK.ordinal ||
                    it == RevealedPlatform.LINE.ordinal ||
                    it == RevealedPlatform.VK.ordinal ||
                    it == RevealedPlatform.GOOGLE.ordinal ||
                    it == RevealedPlatform.TWITTER.ordinal ||
                    it == RevealedPlatform.QOOAPP.ordinal ||
                    it == RevealedPlatform.DEVICE.ordinal) {
                if (isBack) {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Central dispatcher for the selection screen's buttons and for the synthetic Views built in
     * onCreate and loginByLoginHistory. Each call logs one analytics event with the recommended
     * platform, or empty text when there is no remote config. The method is logged only for known
     * ids, and the register-by-phone id adds no login_method.
     */
    fun buttonOnClick(v: View) {
        val data = mutableMapOf<String, String>()
        data["recommend_login_method"] = GameKitBridge.remoteConfig?.recommendLoginPlatform?.platform
                ?: ""
        when (v.id) {
            R.id.gamekit_login_style_selector_google -> {
                data["login_method"] = "google"
                // Launch depends on ClazzUtil.checkClazz for that class name. When it returns
                // false nothing starts, and only the analytics event is logged. The other
                // third-party branches follow the same pattern.
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByGoogle")) {
                    thirdLoginLauncher.launch(Intent(this, Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByGoogle")))
                }
            }
            R.id.gamekit_login_style_selector_line -> {
                data["login_method"] = "line"
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByLine")) {
                    thirdLoginLauncher.launch(Intent(this, Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByLine")))
                }
            }
            R.id.gamekit_login_style_selector_facebook -> {
                data["login_method"] = "facebook"
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByFacebook")) {
                    thirdLoginLauncher.launch(Intent(this, Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByFacebook")))
                }
            }
            R.id.gamekit_login_style_selector_vk -> {
                data["login_method"] = "vk"
                if (ClazzUtil.checkClazz("com.welviza.gamekit.android.activity.GameKitLoginByVK")) {
                    thirdLoginLauncher.launch(Intent(this, Class.forName("com.welviza.gamekit.android.activity.GameKitLoginByVK")))
                }
            }
            R.id.gamekit_login_style_selector_qooapp -> {
                data["login_method"] = "qooapp"
                if (ClazzUtil.checkClazz("com.welviza.gamekit.support.GameKitLoginByQooapp")) {
                    thirdLoginLauncher.launch(Intent(this, Class.forName("com.welviza.gamekit.support.GameKitLoginByQooapp")))
                }
            }
            R.id.gamekit_login_with_email -> {
                data["login_method"] = "email"
                toLoginEmail("")
            }
            R.id.gamekit_login_with_phone, R.id.gamekit_login_with_phone_layout -> {
                data["login_method"] = "mobile"
                toLoginPhone("", "")
            }
            R.id.gamekit_regist_with_phone -> {
                toRegisterPhone("", "")
            }
            R.id.gamekit_quick_play -> {
                data["login_method"] = "quick_play"
                loginByDevice()
            }
        }
        GAAnalytics.INSTANCE.logEvent("Dialog_new_account_choose_method", data)
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires. Code 200 with a ThirdInfo under
     * the data extra continues as a token login, with its platform mapped from RevealedPlatform.
     * Every other code goes to loginFail. A 200 without a ThirdInfo changes nothing.
     */
    private val thirdLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        when (it.resultCode) {
            200 -> {
                it.data?.getSerializableExtra("data")?.also { data ->
                    if (data is ThirdInfo) {
                        loginByToken(data.token, Platform.getEnumFromRevealedPlatform(data.platform), data.name, data.secret)
                    }
                }
            }
            201, 202 -> {
                loginFail()
            }
            else -> {
                loginFail()
            }
        }
    }

    /**
     * Runs on return from the set-password screen whatever its result code. It resolves the
     * pending promise with the core's current player when one exists, and finishes either way.
     */
    private val setPasswordLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        GameKitBridge.gameKitCore?.currentPlayer?.also { player ->
            if (isPromiseInitialized() && activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise?.resolve(player)
            }
        }
        finish()
    }

    /**
     * Phone or email code credentials log in with Platform.VERIFICATION_CODE, and anything else
     * counts as a password login. Unlike loginHandlerResult, no history uuid is sent, and a
     * failure leaves the form open with a toast instead of navigating back.
     */
    fun loginHandler(platformCredentials: PlatformCredentials) {
        isShowLoadingOverlay(true)
        ActivityUtil.hideSoftKeyboard(this)
        val gameKitCore = GameKitBridge.gameKitCore ?: return
        val pi = gameKitCore.loginForPlatform(
                when (platformCredentials) {
                    is PhoneCodeCredentials, is EmailCodeCredentials -> {
                        Platform.VERIFICATION_CODE
                    }
                    else -> Platform.PASSWORD
                }, platformCredentials)
        pi.then { _, it ->
            mdebug("${LoginView.TAG} -> loginHandlerResult then $it")
            ToastUtil.showL(R.string.gamekit_login_success)
            // A phone-code login without a password detours to the set-password screen; the
            // promise is then resolved by setPasswordLauncher, not here.
            if (it.shouldSetPassword && platformCredentials is PhoneCodeCredentials) {
                GameKitSetPasswordActivity.startSelf(
                        setPasswordLauncher,
                        this,
                        GameKitCore.VerificationCodeType.PHONE_LOGIN,
                        platformCredentials.verificationCode,
                        platformCredentials.phone
                )
            } else {
                if (isPromiseInitialized() && activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise?.resolve(it)
                }
                finish()
            }
        }
        pi.otherwise { _, it ->
            mdebug("${LoginView.TAG} ->loginHandlerResult otherwise $it")
            // Reasons not listed show no toast, and eventually still clears the overlay.
            when (it) {
                is UserNotExistReason -> {
                    ToastUtil.showL(R.string.gamekit_reason_account_unexist)
                }
                is VerificationCodeInvalidReason -> {
                    ToastUtil.showL(R.string.gamekit_code_error)
                }
                is CredentialMismatchReason -> {
                    ToastUtil.showL(R.string.gamekit_Incorrect_info)
                }
                is BadResponseReason -> {
                    ToastUtil.showL(R.string.gamekit_reason_network_error)
                }
            }
        }
        pi.eventually {
            isShowLoadingOverlay(false)
            mdebug("${LoginView.TAG} ->eventually")
        }
    }

    /**
     * Retry after a reCAPTCHA challenge. It registers directly, skipping executeRecaptcha, and
     * sets the flag so that success logs reg_challenge_success.
     */
    fun registerEmailVerifyCodeHandler(platformCredentials: PlatformCredentials) {
        isShowLoadingOverlay(true)
        ActivityUtil.hideSoftKeyboard(this)
        register(platformCredentials, true)
    }

    /**
     * First registration attempt. executeRecaptcha always ends in register, with or without a
     * token.
     */
    fun registerHandler(platformCredentials: PlatformCredentials) {
        isShowLoadingOverlay(true)
        ActivityUtil.hideSoftKeyboard(this)
        executeRecaptcha(platformCredentials)
    }

    private fun register(platformCredentials: PlatformCredentials, challenge: Boolean = false) {
        val gameKitCore = GameKitBridge.gameKitCore ?: return
        // Registration also goes through loginForPlatform, with Platform.REGISTRATION, so a
        // success yields a signed-in Player just like a login. challenge defaults to false and is
        // set only by registerEmailVerifyCodeHandler.
        val pi = gameKitCore.loginForPlatform(Platform.REGISTRATION, platformCredentials)
        pi.then { _, it ->
            mdebug("${LoginView.TAG} -> registerHandler then $it")
            if (challenge) GAAnalytics.INSTANCE.logEvent("reg_challenge_success")
            ToastUtil.showL(resources.getString(R.string.gamekit_regist_success))
            // An email-code registration that still needs a password detours to set-password with
            // EMAIL_LOGIN. setPasswordLauncher then resolves the promise and finishes.
            if (it.shouldSetPassword && platformCredentials is EmailCodeCredentials) {
                GameKitSetPasswordActivity.startSelf(
                        setPasswordLauncher,
                        this,
                        GameKitCore.VerificationCodeType.EMAIL_LOGIN,
                        platformCredentials.verificationCode,
                        platformCredentials.email
                )
            } else {
                if (isPromiseInitialized() && activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise?.resolve(it)
                }
                finish()
            }
        }
        pi.otherwise { _, it ->
            mdebug("${LoginView.TAG} ->registerHandler otherwise $it")
            // A challenge opens the email verify-code fragment only when a reCAPTCHA client
            // exists. Otherwise the user is asked to register again.
            if (it is RecaptchaChallengeAccountReason) {
                if (recaptchaClient == null) {
                    ToastUtil.showL(resources.getString(R.string.gamekit_try_reregist))
                } else {
                    toRegisterEmailVerifyCode(platformCredentials.email, platformCredentials.password)
                }
            } else {
                ToastUtil.showL(when (it) {
                    is VerificationCodeInvalidReason -> {
                        resources.getString(R.string.gamekit_code_error)
                    }
                    is PlayerAlreadyExistReason -> {
                        resources.getString(R.string.gamekit_direct_login)
                    }
                    else -> resources.getString(R.string.gamekit_try_reregist)
                })
            }
        }
        pi.eventually {
            isShowLoadingOverlay(false)
            mdebug("${LoginView.TAG} ->eventually")
        }
    }

    private fun initReCaptcha() {
        mwarning("Recaptcha init start... ")
        // The signup site key comes from package settings. An empty key skips setup, which leaves
        // recaptchaClient null, so registration proceeds without a token.
        val siteKey = PackageSettings.get("recaptcha_site_key_signup")
        if (siteKey.isNotEmpty()) {
            // Client creation suspends, so it runs in lifecycleScope and is cancelled when the
            // activity is destroyed.
            lifecycleScope.launch {
                val application = GameKitBridge.application ?: run {
                    merror("initReCaptcha application is null")
                    return@launch
                }
                Recaptcha.getClient(application, siteKey)
                        .onSuccess { client ->
                            mwarning("Recaptcha init success. ")
                            // Only success sets the field. Failures are logged, with the status
                            // code when the exception is an ApiException.
                            recaptchaClient = client
                        }
                        .onFailure { exception ->
                            if (exception is ApiException) {
                                val status = exception.status
                                val errorCode: Int = status.statusCode
                                mwarning("Recaptcha init failure. errorCode($errorCode). ${exception.message}")
                            } else {
                                mwarning("Recaptcha init failure. ${exception.message}")
                            }
                        }
            }
        }
    }

    /**
     * Registration never waits on reCAPTCHA. A null client, a failed execute and a success all end
     * in register, and only a success attaches the token.
     */
    private fun executeRecaptcha(platformCredentials: PlatformCredentials) {
        if (recaptchaClient == null) {
            mwarning("Recaptcha execute failure. Recaptcha handler is null")
            register(platformCredentials)
            return
        }
        lifecycleScope.launch {
            recaptchaClient?.execute(RecaptchaAction.SIGNUP)
                    ?.onSuccess { token ->
                        mwarning("Recaptcha execute success.")
                        // The token and the site key it was issued for are stored on the
                        // credentials, so the registration request carries both.
                        platformCredentials.reCaptchaToken = token
                        platformCredentials.recaptchaSiteKey = PackageSettings.get("recaptcha_site_key_signup")
                        register(platformCredentials)
                    }
                    ?.onFailure { exception ->
                        if (exception is ApiException) {
                            val status = exception.status
                            val errorCode: Int = status.statusCode
                            mwarning("Recaptcha execute failure. errorCode($errorCode). ${exception.message}")
                        } else {
                            mwarning("Recaptcha execute failure. ${exception.message}")
                        }
                        register(platformCredentials)
                    }
        }
    }

}
