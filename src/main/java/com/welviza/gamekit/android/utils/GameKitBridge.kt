/*
 * Connects the Android host app to GameKitCore through one process-wide object. It sets up MMKV,
 * Adjust and TikTok, and it watches the activity lifecycle to track foreground and background
 * state. It also exposes login, purchase, role, tracking, store and notification calls, mostly as
 * promises. Nearly every call goes through gameKitCore, which stays null until preInit runs,
 * either directly or from init. Until then those calls do nothing or reject with "gamekit sdk not
 * init". After the core's init resolves, init sets up consent, the screenshot listener, asset
 * preloading and optional support SDKs. The lifecycle callbacks registered in initPrepare keep
 * currentActivity and a foreground counter up to date, and that counter drives the restore and
 * background tracking events.
 */
package com.welviza.gamekit.android.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.OnAttributionChangedListener
import com.bumptech.glide.Glide
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig
import com.welviza.gamekit.BackgroundEvents
import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.android.activity.GameKitPaymentCallActivity
import com.welviza.gamekit.android.activity.GameKitPersonalCenterActivity
import com.welviza.gamekit.android.activity.GameKitWebActivity
import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.android.payment.AppStoreFactory
import com.welviza.gamekit.android.utils.consent.ConsentManager
import com.welviza.gamekit.android.view.FloatingEntry
import com.welviza.gamekit.entities.AgreementType
import com.welviza.gamekit.entities.ConsentConfig
import com.welviza.gamekit.entities.GameKitConfig
import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.entities.LocalGameConfig
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.RemoteGameConfig
import com.welviza.gamekit.entities.SdkReleaseInfo
import com.welviza.gamekit.entities.StoreProductInfo
import com.welviza.gamekit.globals.Language
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.minfo
import com.welviza.gamekit.logging.mwarning
import com.welviza.gamekit.payment.entities.PackageSet
import com.welviza.gamekit.payment.entities.PaymentPackage
import com.welviza.gamekit.payment.entities.PurchaseEvent
import com.welviza.gamekit.payment.entities.PurchaseResult
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.tracking.TrackingKit
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import com.welviza.gamekit.utils.toMap
import com.getkeepsafe.relinker.ReLinker
import com.tencent.mmkv.MMKV

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * All state below is held in this singleton and shared by every caller; none of the fields or
 * setters use any synchronization.
 */
object GameKitBridge {

    /**
     * The getter prefers the core's language once a core exists, and falls back to the stored
     * field before preInit. The setter always stores the field. It pushes the value into the core
     * and rewraps the application context only when a core exists and its language differs. For
     * example, setting FRENCH before preInit only changes the field.
     */
    var currentLanguage: Language = Language.ENGLISH
        get() {
            gameKitCore?.currentLanguage?.let { return it }
            return field
        }
        set(value) {
            field = value
            gameKitCore?.let {
                if (it.currentLanguage != value) {
                    it.currentLanguage = value
                    application?.apply {
                        GameKitContextWrapper.wrap(this, value.lang)
                    }
                }
            }
        }

    /**
     * Holds weak references to activities whose class name contains the SDK activity package, so
     * exitSdkActivity can finish them without keeping them alive.
     */
    private val activityList = mutableListOf<WeakReference<Activity>>()
    /**
     * -1 is a sentinel meaning no activity has started yet. On the first start it becomes 0 and is
     * then incremented to 1. A stop takes it from 1 to 0, which counts as entering the background,
     * and the next start sees 0 and logs a restore.
     */
    private var foregroundCount = -1
    private val gamekitLifeMonitor = GamekitLifeMonitor()
    /**
     * Set to true when the last started activity stops, and cleared on every activity start.
     */
    var isEnterBack = false

    var trackingKit: TrackingKit? = null

    var backgroundEvents: BackgroundEvents? = null

    /**
     * Null until the core exists and has a remote config; callers below check this before reading
     * flags.
     */
    val remoteConfig: RemoteGameConfig?
        get() = gameKitCore?.remoteGameConfig

    var currentGameRole: GameRole?
        get() = gameKitCore?.currentGameRole
        set(value) {
            gameKitCore?.currentGameRole = value
        }

    /**
     * Reads as 0.0 when there is no core, and a value set while there is no core is discarded.
     */
    var purchasedReachedLevelMoney: Double
        get() = gameKitCore?.purchasedReachedLevelMoney ?: 0.0
        set(value) {
            gameKitCore?.purchasedReachedLevelMoney = value
        }

    var application: Application? = null

    var currentActivity: Activity? = null

    var gameKitCore: GameKitCore? = null

    var screenShotListenManager: ScreenShotListenManager? = null
    var tiktokTracking: TiktokTracking? = null
    /**
     * True only after init has created the listener, which requires the remote config to allow
     * screenshot sharing.
     */
    val isInitializedScreenShot: Boolean
        get() = screenShotListenManager != null

    /**
     * Both init and preInit call initPrepare, so this guard keeps MMKV setup and lifecycle
     * registration to a single run.
     */
    private var initPrepared = false

    /**
     * Relies on application being assigned first; with a null application no callbacks are
     * registered.
     */
    private fun registerActivityLifecycleCallbacks() {
        application?.registerActivityLifecycleCallbacks(object : Application
        .ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                // Only the first created activity is taken, and the billing proxy activity is
                // skipped so that a payment screen never becomes currentActivity;
                // onActivityResumed keeps it current afterwards.
                if (currentActivity == null) {
                    if (!activity.localClassName.contains("com.android.billingclient.api" +
                                ".ProxyBillingActivity")
                    ) {
                        currentActivity = activity
                        mdebug("onActivityCreated ${activity.localClassName}")
                    }
                }
                // Only the SDK's own activities are tracked for exitSdkActivity.
                if (activity.localClassName.contains("com.welviza.gamekit.android" +
                            ".activity")
                ) {
                    activityList.add(WeakReference(activity))
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // A count of 0 here means the app is coming back from the background, not starting
                // for the first time.
                if (foregroundCount == 0) {
                    logEvent("sdk_restore", null, TrackingKit.TrackingConsumer.MDATA)
                }
                // One-time setup on the very first start: it records the screen size as
                // width*height, logs device info and triggers handling of incomplete purchases.
                if (foregroundCount == -1) {
                    foregroundCount = 0
                    PackageSettings.put(
                            "screen", "${DisplayUtil.getScreenWidth(activity)}*${
                        DisplayUtil
                                .getScreenHeight(activity)
                    }"
                    )

                    logDevices(activity)
                    startHandleIncompletePayment()
                }
                isEnterBack = false
                foregroundCount++
            }

            override fun onActivityResumed(activity: Activity) {
                // Adjust resume and pause are forwarded for every activity.
                Adjust.onResume()
                // Any resumed activity except the billing proxy becomes currentActivity.
                if (!activity.localClassName.contains("com.android.billingclient.api" +
                            ".ProxyBillingActivity")
                ) {
                    currentActivity = activity
                    mdebug("onActivityResumed ${activity.localClassName}")
                }
            }

            override fun onActivityPaused(activity: Activity) {
                Adjust.onPause()
            }

            override fun onActivityStopped(activity: Activity) {
                // When no started activities remain, a background event is logged and screen
                // casting is stopped.
                foregroundCount--
                if (foregroundCount == 0) {
                    logEvent("sdk_enter_bg", null, TrackingKit.TrackingConsumer.MDATA)
                    isEnterBack = true
                    ScreenCastUtil.stop(activity)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun initPrepare(application: Application) {
        if (initPrepared) {
            minfo("initPrepare already called")
            return
        }
        initPrepared = true

        this.application = application
        try {
            // Loads the MMKV native library through ReLinker; if that throws, it retries with
            // MMKV's default loader.
            MMKV.initialize(application) { libName ->
                ReLinker.loadLibrary(application, libName)
            }
        } catch (e: Exception) {
            merror("MMKV relink initialize error: $e")
            MMKV.initialize(application)
        }

        // Registered once because of the initPrepared guard above.
        registerActivityLifecycleCallbacks()
    }

    /**
     * Prepares package settings, adjust, tiktok and the gamekit core ahead of [init].
     * @param application android app's Application
     * @param isSandbox if is for android test, the pay sandbox must be true
     * @param language localcode for gamekit
     */
    fun preInit(application: Application, isSandbox: Boolean, language: Language) {
        // Order matters: initPackageSettings writes a fresh deviceId, and restoreDeviceID then
        // overwrites it with any backed-up id. Adjust and TikTok are set up before the core is
        // created.
        initPrepare(application)
        gamekitLifeMonitor.onGameKitInitBefore(application)
        initPackageSettings(application)
        restoreDeviceID(application)
        adjustInit(application, isSandbox)
        tiktokInit()
        // Nothing here checks for an existing core, so each call to preInit builds a new
        // GameKitCore with a new engine.
        gameKitCore = GameKitCore(GameKitEngine(), LocalGameConfig(isSandbox, language))
        // Assigned after the core exists, so the setter can push the language into the core and
        // wrap the context.
        currentLanguage = language
        // These are the core's own instances, which lets other code reach them without going
        // through gameKitCore.
        backgroundEvents = gameKitCore?.backgroundEvents
        trackingKit = gameKitCore?.trackingKit
    }

    /**
     * gamekit sdk entrance
     * @param application android app's Application
     * @param isSandbox if is for android test, the pay sandbox must be true
     * @param language localcode for gamekit
     */
    fun init(
            application: Application,
            isSandbox: Boolean,
            language: Language,
            gameKitConfig: GameKitConfig? = null
    ) {

        // restore the backed-up deviceId before anything else but MMKV, which the device id is read from
        initPrepare(application)
        restoreDeviceID(application)

        // If preInit already ran, only the language is applied and isSandbox is ignored; otherwise
        // preInit runs now with the same arguments.
        gameKitCore?.also {
            currentLanguage = language
        } ?: run {
            preInit(application, isSandbox, language)
        }

        // tiktok data collection initialize
        gameKitConfig?.tiktokBusinessConfig?.let {
            TiktokTracking.initTracking(application, it)
            tiktokTracking = TiktokTracking()
        }
        // The block passed to then runs after the core's init resolves; if there is no core,
        // neither init nor that block runs.
        gameKitCore?.init()
            ?.then {
                // The screenshot and consent steps need the remote config. Without it they are
                // skipped, but lifecycle completion, preloading and initSupport still run, and
                // initSupport then logs an error and returns.
                gameKitCore?.remoteGameConfig?.let { config ->
                    if (config.screenshotShareAllowed) {
                        screenShotListenManager = ScreenShotListenManager.newInstance(application)
                        screenShotListenManager?.startListen()
                    }

                    // Consent mode is updated only when a GameKitConfig with a consentConfig was
                    // passed.
                    if (gameKitConfig != null) {
                        // consent config update
                        val consentConfig = gameKitConfig.consentConfig
                        if (consentConfig != null) {
                            updateConsentMode(application, config, consentConfig)
                        } else {
                            mdebug("no consent config")
                        }
                    } else {
                        mdebug("no consent config")
                    }
                }
                gamekitLifeMonitor.onGameKitInitCompleted(application)
                // Preloads the remote background image on the main dispatcher, so later screens
                // can show it from Glide's cache.
                CoroutineScope(Dispatchers.Main).launch {
                    remoteConfig?.run {
                        Glide.with(application)
                            .load(gameStyleBackgroundURL)
                            .preload()
                    }
                }
                initSupport()
            }

        // Called right after the core's init has started, without waiting for it to resolve.
        gamekitLifeMonitor.onGameKitInitLater(application)
    }

    private fun updateConsentMode(
            application: Application,
            config: RemoteGameConfig,
            consentConfig: ConsentConfig
    ) {
        // Outside the EEA, Firebase and Adjust consent are updated with fixed values. Inside it,
        // Adjust gets true followed by the core's ad user data and personalization grants, each
        // defaulting to false when no status is available.
        if (!config.inEuropeanEconomicArea) {
            ConsentManager.updateFirebaseConsent(true, true, true, true)
            ConsentManager.updateAdjustConsent(false, true, true)
        } else {
            // Update ad-related consent status
            val consentModeStatus = this.gameKitCore?.getConsentModeStatus()
            val userData = consentModeStatus?.adUserDataGranted ?: false
            val personalization = consentModeStatus?.adPersonalizationGranted ?: false
            ConsentManager.updateAdjustConsent(true, userData, personalization)
        }
        // The consent flow is opened in both cases.
        ConsentManager.openConsent(application, consentConfig) { application }
    }

    /**
     * Keeps the device id stable through a private backup. If the prefs hold an id, it replaces
     * the PackageSettings deviceId. If not, the current id is saved, so a later call restores it.
     * In the init path this runs twice, and the second call finds the value the first one saved.
     */
    private fun restoreDeviceID(application: Application) {
        val prefs = application.getSharedPreferences("gamekit_backup_prefs", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("device_id", null)
        if (deviceId != null) {
            minfo("restore backup device id: $deviceId")
            PackageSettings.put("deviceId", deviceId)
        } else {
            minfo("no backup device id")
            prefs.edit()
                .putString("device_id", PackageSettings.getDeviceId(application))
                .apply()
        }
    }

    fun onFirstActivityCreated() {
        gameKitCore?.onFirstActivityCreated()
    }

    /**
     * normal login
     */
    fun login(activity: Activity, isLoginEnforced: Boolean = false): PromiseInterface<Player> {
        // The core's promise is delegated into a local one. A synchronous exception rejects it
        // only if it is still pending, so a result that is already settled is never overwritten.
        val loginPromise = Promise<Player>()
        try {
            gameKitCore?.login(isLoginEnforced = isLoginEnforced)?.takeDelegation(loginPromise)

        } catch (e: Exception) {
            mwarning("GameKitBridge.login -> exception:${e.message}")
            if (loginPromise.state == PromiseInterface.PromiseState.PENDING) {
                loginPromise.reject(e)
            }
        }
        return loginPromise
    }

    /**
     * switch account
     */
    fun switchAccount(): PromiseInterface<Player> {
        val switchAccountPromise = Promise<Player>()
        try {
            // Same wrapper pattern as login, passing true as the first argument of the core login.
            gameKitCore?.login(true)?.takeDelegation(switchAccountPromise)
        } catch (e: Exception) {
            mwarning("GameKitBridge.switchAccount -> exception:${e.message}")
            if (switchAccountPromise.state == PromiseInterface.PromiseState.PENDING) {
                switchAccountPromise.reject(e)
            }
        }
        return switchAccountPromise
    }

    /**
     * third party login
     */
    fun loginByPlatform(
        activity: Activity,
        platform: Platform,
        platformCredential: PlatformCredentials
    ): PromiseInterface<Player> {
        val loginPromise = Promise<Player>()
        try {
            gameKitCore?.loginForPlatform(platform, platformCredential)?.takeDelegation(loginPromise)
        } catch (e: Exception) {
            mwarning("GameKitBridge.loginByPlatform -> exception:${e.message}")
            if (loginPromise.state == PromiseInterface.PromiseState.PENDING) {
                loginPromise.reject(e)
            }
        }
        return loginPromise
    }

    fun showPlayerCenter(activity: Activity) {
        activity.startActivity(
                Intent().setClass(
                        activity, GameKitPersonalCenterActivity::class.java
                )
        )

    }

    fun showFloatingEntry(activity: Activity) {
        // The analytics event is logged even when the remote config does not allow the button and
        // nothing is shown.
        GAAnalytics.INSTANCE.logEvent("FAB_show")
        if (remoteConfig?.ogButtonAllowed == true) {
            CoroutineScope(Dispatchers.Main).launch {
                FloatingEntry.show(activity)
            }
        }
    }

    fun hideFloatingEntry() {
        GAAnalytics.INSTANCE.logEvent("FAB_hide")
        // Hiding is posted to the main dispatcher, the same as showing.
        CoroutineScope(Dispatchers.Main).launch {
            FloatingEntry.hide()
        }
    }

    fun logEvent(eventName: String, parameters: Map<String, Any?>?, consumer: Int) {
        try {
            // Entries with null values are dropped so the tracking kit gets a map without nulls,
            // e.g. {"a" to 1, "b" to null} becomes {"a" to 1}. Exceptions are logged and not
            // rethrown.
            gameKitCore?.trackingKit?.logEvent(eventName, parameters?.filterValues { it != null }?.mapValues { it.value!! }, consumer)
        } catch (e: Exception) {
            mwarning("GameKitBridge.logEvent -> $eventName -> exception:${e.message}")
        }
    }

    private fun initPackageSettings(application: Application) {
        val packageManager = application.packageManager

        // On API 33 and above the PackageInfoFlags overload is used; older levels use the
        // int-flags form.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                    application.packageName, PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            packageManager.getPackageInfo(application.packageName, 0)
        }

        // longVersionCode is available from API 28 on; older levels fall back to the int
        // versionCode.
        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            packageInfo.versionCode.toString()
        }

        // game_code and store_code are looked up by name in the app's string resources. If a name
        // is missing, getIdentifier returns 0 and getString throws Resources.NotFoundException,
        // which stops preInit.
        val gameCodeStringRes =
                application.resources.getIdentifier("game_code", "string", application.packageName)
        val gameCode = application.getString(gameCodeStringRes)
        val storeCodeStringRes =
                application.resources.getIdentifier("store_code", "string", application.packageName)
        val storeCode = application.getString(storeCodeStringRes)

        PackageSettings.put("game_code", gameCode)
        // store_code is lowercased, e.g. "GooglePlay" becomes "googleplay"; showAppReview and
        // showAppDetail read it back in this form.
        PackageSettings.put("store_code", storeCode.lowercase())
        PackageSettings.put("sdk_version", SdkReleaseInfo.version)
        PackageSettings.put("package_name", application.packageName)
        PackageSettings.put("client_version", packageInfo.versionName)
        PackageSettings.put("client_build_version", currentVersionCode)
        PackageSettings.put("deviceId", PackageSettings.getDeviceId(application))
        PackageSettings.put("os", "android")
        PackageSettings.put("idfa", "")
        PackageSettings.put("idfv", "")
        PackageSettings.put("manufacturer", Build.BRAND)
        PackageSettings.put("osVersion", Build.VERSION.RELEASE)
        PackageSettings.put("device_model", Build.MODEL)
        PackageSettings.put("device_brand", Build.BRAND)
        PackageSettings.put("androidId", PackageSettings.getAndroidId(application))
        PackageSettings.put("jailBreak", "")
    }

    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<StoreProductInfo>?> {

        // Blank ids are removed first, e.g. ["a", "", "b"] becomes ["a", "b"].
        val nonEmptyProductIds = productIds.filter {
            it.isNotEmpty()
        }
        mdebug("--->>> nonEmptyProductIds -> $nonEmptyProductIds")
        return gameKitCore?.let {
            it.engine.paymentHandler.getAppStoreProductInfo(nonEmptyProductIds)
        } ?: Promise.rejectedPromise(Throwable("gamekit sdk not init"))
    }

    /**
     * buy some product, the current game role must be set and have a role id
     * @param productId product id
     * @param extensionParam optional extra parameter
     */
    fun purchase(
        productId: String,
        extensionParam: String?
    ): PromiseInterface<PurchaseResult> {
        val purchasePromise = Promise<PurchaseResult>()
        try {
            // Three checks in order: a role is set, its role id is not empty, and ActivityUtil has
            // a current activity. Each failure rejects with its own message.
            if (currentGameRole == null) {
                purchasePromise.reject(Throwable("currentGameRole is null"))
            } else {
                // A null roleID makes the !! throw, and the catch below turns that into a
                // rejection.
                if (currentGameRole?.roleID!!.isNotEmpty()) {
                    // Payment runs through GameKitPaymentCallActivity, started from
                    // ActivityUtil.currentActivity rather than this object's currentActivity.
                    ActivityUtil.currentActivity?.let { it ->
                        GameKitPaymentCallActivity.startSelf(
                                it,
                                productId,
                                extensionParam
                        ).takeDelegation(purchasePromise)
                    } ?: run {
                        purchasePromise.reject(Throwable("current activity is null"))
                    }
                } else {
                    purchasePromise.reject(Throwable("currentGameRole role id is null"))
                }
            }
        } catch (e: Exception) {
            mwarning("GameKitBridge.purchase -> exception:${e.message}")
            if (purchasePromise.state == PromiseInterface.PromiseState.PENDING) {
                purchasePromise.reject(e)
            }
        }
        return purchasePromise
    }

    /**
     * purchase directly through the core, without the payment activity
     */
    fun startPurchase(productId: String): PromiseInterface<PurchaseResult> {
        // Skips the role and activity checks that purchase applies and calls the core directly
        // with PurchaseEvent.DELIVERED.
        return gameKitCore?.purchase(PaymentPackage(productId), PurchaseEvent.DELIVERED)
                ?: Promise.rejectedPromise(Throwable("gamekit sdk not init"))
    }

    /**
     * get the payment packages from the core
     */
    fun getPackage(): PromiseInterface<PackageSet> {
        val queryPromise = Promise<PackageSet>()
        try {
            gameKitCore?.getPaymentPackages()?.takeDelegation(queryPromise)
        } catch (e: Exception) {
            mwarning("GameKitBridge.getPackage -> exception:${e.message}")
            if (queryPromise.state == PromiseInterface.PromiseState.PENDING) {
                queryPromise.reject(e)
            }
        }
        return queryPromise
    }


    /**
     * only for HuaWei request the not finished purchases
     */
    private fun startHandleIncompletePayment() {
        // Done by reflection, so nothing happens unless the Huawei support class is present. When
        // it is, fetchOwnedPurchase is called on its Companion with no arguments. This runs on the
        // first activity start.
        if (ClazzUtil.checkClazz("com.welviza.gamekit.support.HuaWeiPayUtil")) {
            ClazzUtil.invokeStaticMethod(
                    "com.welviza.gamekit.support.HuaWeiPayUtil\$Companion",
                    "fetchOwnedPurchase",
                    arrayOf(), arrayOf()
            )
        }
    }

    private fun initSupport() {
        // Needs both the remote config and currentActivity. Each support SDK is then started by
        // reflection only if its class is present and its remote flag is true, and it receives
        // ActivityUtil.currentActivity.
        if (remoteConfig == null) {
            merror("Gamekit configuration information acquisition failed, failed to complete the " +
                    "third-party SDK initialization")
            return
        }
        if (currentActivity == null) {
            merror("initSupport -> currentActivity is not initialized")
            return
        }
        if (ClazzUtil.checkClazz("com.welviza.gamekit.support.KTPlayUtil")) {
            if (remoteConfig?.ktplayAllowed == true) {
                ClazzUtil.invokeStaticMethod(
                        "com.welviza" +
                                ".gamekit.support.KTPlayUtil\$Companion",
                        "startWithAppKey",
                        arrayOf(ActivityUtil.currentActivity),
                        arrayOf(Activity::class.java)
                )
            }
        }
        if (ClazzUtil.checkClazz("com.welviza.gamekit.support.PlugUtil")) {
            if (remoteConfig?.plugAllowed == true) {
                ClazzUtil.invokeStaticMethod(
                        "com.welviza" +
                                ".gamekit.support.PlugUtil\$Companion", "init",
                        arrayOf(ActivityUtil.currentActivity),
                        arrayOf(Activity::class.java)
                )
            }
        }
        if (ClazzUtil.checkClazz("com.welviza.gamekit.support.AdmobUtil")) {
            if (remoteConfig?.admobADAllowed == true) {
                ClazzUtil.invokeStaticMethod(
                        "com.welviza" +
                                ".gamekit.support.AdmobUtil\$Companion", "init",
                        arrayOf(ActivityUtil.currentActivity),
                        arrayOf(Activity::class.java)
                )
            }
        }
    }


    /**
     * Display metrics come from currentActivity, not the activity parameter, and stay unfilled if
     * currentActivity is null. On API 30 and above the activity's display is used.
     */
    private fun logDevices(activity: Activity) {
        val metrics = DisplayMetrics()
        currentActivity?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.display?.getRealMetrics(metrics)
            } else {
                windowManager.defaultDisplay.getRealMetrics(metrics)
            }
        }

        // Memory and storage figures are divided by 1024³, so a reading of 4294967296 becomes 4.0.
        // device_runram is total memory minus available memory, scaled the same way.
        val remainingStorage = PhoneUtil.getRomAvailableSize() * 1.0f / (1024 * 1024 * 1024)
        logEvent(
                "sdk_log_device", mapOf<String, Any?>(
                "device_ram" to (PhoneUtil.getFieldFromMemInfo(
                        activity
                )) / (1024f * 1024f * 1024f),
                "device_runram" to (PhoneUtil.getFieldFromMemInfo(activity) - PhoneUtil.getAvailMemory(
                        activity
                )) / (1024f * 1024f * 1024f),
                "cpu_type" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Each ABI is followed by a semicolon, e.g. ["arm64-v8a", "armeabi-v7a"]
                    // becomes "arm64-v8a;armeabi-v7a;".
                    Build.SUPPORTED_ABIS.joinToString("") { "$it;" }
                } else {
                    @Suppress("DEPRECATION") Build.CPU_ABI.toString() + ";" +
                            @Suppress("DEPRECATION") Build.CPU_ABI2
                },
                "cpu_chipset" to PhoneUtil.fieldFromCpuInfo,
                "device_ppi" to (metrics.densityDpi),
                "Remaining_storage_space" to remainingStorage,
                "GPU_type" to (MMKV.defaultMMKV().decodeString("gpu_type", "") ?: "")
        ), 1
        )
    }


    /**
     * Finishes every SDK activity that is still alive, then clears the list, which also drops
     * references that were already collected.
     */
    internal fun exitSdkActivity() {
        for (activityWeakReference in activityList) {
            activityWeakReference.get()?.finish()
        }
        activityList.clear()
    }


    /**
     * request the gamerole list
     */
    fun fetchGameRoleList(): PromiseInterface<List<GameRole>> {
        // Rejects at once when there is no core; otherwise the same delegation wrapper as login is
        // used.
        return gameKitCore?.let {
            val fetchGameRolePromise = Promise<List<GameRole>>()
            try {
                it.fetchGameRoleList()?.takeDelegation(fetchGameRolePromise)
            } catch (e: Exception) {
                mwarning("GameKitBridge.fetchGameRoleList -> exception:${e.message}")
                if (fetchGameRolePromise.state == PromiseInterface.PromiseState.PENDING) {
                    fetchGameRolePromise.reject(e)
                }
            }
            return fetchGameRolePromise
        } ?: Promise.rejectedPromise(Throwable("gamekit sdk not init"))
    }

    fun showAgreement(type: AgreementType) {
        // Nothing opens when the agreement URL is null or empty, or when there is no
        // currentActivity.
        val url = gameKitCore?.getAgreement(type)
        if (!url.isNullOrEmpty()) {
            currentActivity?.run {
                GameKitWebActivity.startSelf(
                        this,
                        url,
                        overview = true
                )
            }
        }
    }

    /**
     * initialized tiktok
     */
    private fun tiktokInit() {
        // If the key is empty, an error is logged and the TikTok API is not initialized.
        val clientKey = PackageSettings.get("tiktok_client_key")
        if (clientKey.isEmpty()) {
            merror(
                    "<string name=\"tiktok_client_key\">your_app_id</string> is not found in " +
                            "your sdk_config.xml"
            )
        } else {
            TikTokOpenApiFactory.init(TikTokOpenConfig(PackageSettings.get("tiktok_client_key")))
        }
    }


    private fun adjustInit(application: Application, isSandbox: Boolean) {
        // Without an Adjust app token, Adjust is never created, and the lifecycle onResume and
        // onPause calls have no configured instance.
        val appToken = PackageSettings.get("adjust_app_token")
        if (appToken.isEmpty()) {
            merror(
                    "<string name=\"adjust_app_token\">your_app_id</string> is not found in " +
                            "your sdk_config.xml"
            )
            return
        }

        // The Adjust environment follows the same isSandbox flag as the payment sandbox.
        val environment = if (isSandbox) {
            AdjustConfig.ENVIRONMENT_SANDBOX
        } else {
            AdjustConfig.ENVIRONMENT_PRODUCTION
        }
        val config = AdjustConfig(application, appToken, environment)
        val defaultTracker = PackageSettings.get("adjust_default_tracker")
        // The default tracker is optional and is set only when configured.
        if (defaultTracker.isNotEmpty()) {
            config.setDefaultTracker(defaultTracker)
        }

        // trackingKit is read when the callback fires, so attribution changes after preInit log
        // the channel, while a change arriving while it is null is ignored.
        config.setOnAttributionChangedListener(object : OnAttributionChangedListener {
            override fun onAttributionChanged(attribution: AdjustAttribution?) {
                trackingKit?.logChannel()
            }
        })
        Adjust.onCreate(config)
    }

    fun subscribe(deviceToken: String) {
        gameKitCore?.subscribe(deviceToken = deviceToken)
    }

    fun setDebug(isDebug: Boolean) {
        gameKitCore?.isDebug = isDebug
    }

    fun showAppReview(inApp: Boolean){
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The app store implementation is chosen by the lowercased store_code; exceptions
                // are printed and not rethrown.
                val storeCode = PackageSettings.get("store_code")
                AppStoreFactory(storeCode).getInstance().showAppReview(inApp)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    fun showAppDetail(){
        CoroutineScope(Dispatchers.Main).launch {
            // The inner coroutine does the work; the store is resolved the same way as in
            // showAppReview.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val storeCode = PackageSettings.get("store_code")
                    AppStoreFactory(storeCode).getInstance().showAppDetail()
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    fun handleNotification(messageData: Map<String, String?>? = null, mainActivity: Activity? = null){
        // At least one source must be given, or an IllegalArgumentException is thrown.
        if (messageData == null && mainActivity == null){
            throw IllegalArgumentException("messageData and mainActivity must one is not null")
        }
        val intent = mainActivity?.intent
        val bundle = intent?.extras
        val fatPushKey = "ops_receipt_properties"
        // The message data wins over the launching intent's extras. If both hold the key, the
        // value from messageData is used.
        val json = if (messageData?.containsKey(fatPushKey) == true) {
            messageData[fatPushKey]
        }else if (bundle != null && bundle.containsKey(fatPushKey)){
            bundle.getString(fatPushKey)
        } else null

        json?.let {
            try {
                // The JSON is converted to a map and logged under the same key. A parse error is
                // printed, and a missing payload logs an error.
                val opsMap = Json.parseToJsonElement(it).toMap()
                trackingKit?.logReceiveRemoteNotification(mapOf(fatPushKey to opsMap))
            } catch (e: Exception){
                e.printStackTrace()
            }
        } ?: merror("$fatPushKey data is null")
    }
}
