/*
 * Runs the SDK's startup, login, account, payment and notification flows on top of an engine, with
 * shared state kept in Globals. `init` starts an attempt chain: it fetches the remote config, then
 * tries a silent login unless that config forbids it, and retries on failure until `maxRetryTimes`
 * is spent. On success it marks the core initialized, starts the periodic timer tasks, runs the
 * tasks queued by `setPostInitActions` and notifies the engine. Public calls run through
 * `enforceSdkThreadRun`, and those that need a ready SDK go through `runWhenInitialized`, which
 * runs them now, starts init first, or queues them behind the running attempt. Writes to the
 * player, role and language properties go to change handlers, which update Globals and trigger
 * events, tracking and service refreshes.
 */
package com.welviza.gamekit

import com.welviza.gamekit.entities.ADMobOptions
import com.welviza.gamekit.entities.ActionType
import com.welviza.gamekit.entities.AgreementType
import com.welviza.gamekit.entities.AntiAddiction
import com.welviza.gamekit.entities.ClientInfo
import com.welviza.gamekit.entities.ConsentModeStatus
import com.welviza.gamekit.entities.Friend
import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.entities.IDFAConfig
import com.welviza.gamekit.entities.InChargeBy
import com.welviza.gamekit.entities.JSON
import com.welviza.gamekit.entities.toJsonElement
import com.welviza.gamekit.entities.LocalGameConfig
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.PhoneAreaItem
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformConnectionInfo
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.RemoteGameConfig
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.entities.SocialPlatform
import com.welviza.gamekit.entities.SubscribeType
import com.welviza.gamekit.entities.SurveyList
import com.welviza.gamekit.events.PlayerSwitchedEvent
import com.welviza.gamekit.events.TokenRefreshEvent
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.globals.Language
import com.welviza.gamekit.logging.LoggerInterface
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.PersistentStorageLogger
import com.welviza.gamekit.logging.SandboxLogger
import com.welviza.gamekit.manager.CacheDataManager
import com.welviza.gamekit.manager.ReasonListener
import com.welviza.gamekit.manager.ServiceManager
import com.welviza.gamekit.mp.enforceSdkThreadRun
import com.welviza.gamekit.mp.urlEncode
import com.welviza.gamekit.mp.getTimestamp
import com.welviza.gamekit.payment.entities.PackageSet
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.payment.entities.PaymentPackage
import com.welviza.gamekit.payment.entities.PurchaseEvent
import com.welviza.gamekit.payment.entities.PurchaseResult
import com.welviza.gamekit.payment.entities.VerifyStatus
import com.welviza.gamekit.prompt.PromptManager
import com.welviza.gamekit.reasons.AntiAddictionReason
import com.welviza.gamekit.reasons.MaxTimeAntiAddictionReason
import com.welviza.gamekit.tasking.SequentialTaskQueue
import com.welviza.gamekit.tasking.TimerTaskQueue
import com.welviza.gamekit.tracking.AccountUpdateListener
import com.welviza.gamekit.tracking.SdkTrackingHelper
import com.welviza.gamekit.tracking.TrackingKit
import com.welviza.gamekit.udp.SandboxService
import com.welviza.gamekit.utils.PlatformUtil
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import com.welviza.gamekit.utils.RemoteNotifications

import kotlin.random.Random

/**
 * Core of GameKit.
 *
 */
class GameKitCore(val engine: GameKitEngineInterface) {

    /**
     * Holds the periodic jobs that `beginTimer` registers. They are driven by the engine's timer
     * and start only when `beginTimer` calls `execute` after a successful init.
     */
    internal val timerTaskQueue: TimerTaskQueue = TimerTaskQueue(engine.timer)
    private val trackingHelper: SdkTrackingHelper by lazy { SdkTrackingHelper(trackingKit) }
    /**
     * Carries the player-switched and token-refresh notifications raised in `onPlayerChange`. Its
     * event fields are nullable, so a notification is sent only when a listener is attached.
     */
    val backgroundEvents: BackgroundEvents by lazy { BackgroundEvents() }
    private val sandboxService: SandboxService by lazy { SandboxService(engine) }

    /// 是否初始化成功
    private var initialized = false

    /// 是否正在初始化
    private var initializing = false

    /// 总共初始化重试次数
    private var totalInitRetryTimes = 0

    /// 在初始化完成以后再执行的任务队列
    private var postInitTaskQueue = SequentialTaskQueue()

    // Getter & Setter
    val trackingKit: TrackingKit get() = Globals.trackingKit
    var isDebug: Boolean
        get() = Globals.isDebug
        set(value) {
            Globals.isDebug = value
        }
    var remoteGameConfig: RemoteGameConfig?
        get() = Globals.remoteGameConfig
        set(value) {
            Globals.remoteGameConfig = value
        }
    val clientInfo: ClientInfo get() = Globals.clientInfo
    /**
     * The setter does not store the value here. It hands it to `onPlayerChange`, which ignores
     * null and performs the switch, token-refresh and persistence side effects.
     */
    var currentPlayer: Player?
        get() = Globals.currentPlayer
        set(value) {
            onPlayerChange(value)
        }
    /**
     * Writing routes through `onGameRoleChange`, so assigning null also logs a role update and
     * drains pending notifications.
     */
    var currentGameRole: GameRole?
        get() = Globals.currentGameRole
        set(value) {
            onGameRoleChange(value)
        }
    /**
     * `onCurrentLanguageChange` does nothing when the new language equals the current one, so
     * reassigning the same value triggers no refetches.
     */
    var currentLanguage: Language
        get() = Globals.currentLanguage
        set(value) {
            onCurrentLanguageChange(value)
        }
    val loginPlatforms: Array<RevealedPlatform> get() = PlatformUtil.loginPlatforms
    val tipsNumber: Int get() = CacheDataManager.tipsNumber
    val surveyList: SurveyList? get() = CacheDataManager.surveyList
    /**
     * Reads and writes pass straight through to Globals. The setter also logs each new value at
     * debug level.
     */
    var purchasedReachedLevelMoney: Double
        get() = Globals.purchasedReachedLevelMoney
        set(value) {
            mdebug("set purchasedReachedLevelMoney: " + value)
            Globals.purchasedReachedLevelMoney = value
        }

    /**
     * Default `retryCount` for `tryInit`. A value of 3 allows the first attempt plus three
     * retries, four attempts in all, before init is rejected.
     */
    private var maxRetryTimes = 3

    /**
     * Registers the persistent-storage and sandbox log handlers under fixed names. It runs at the
     * end of the configuring constructor, after the sandbox flags it may depend on are set.
     */
    private fun installLogHandlers() {
        LoggerInterface.install("persistent-storage", PersistentStorageLogger())
        LoggerInterface.install("sandbox-logger", SandboxLogger())
    }

    /**
     * Initializer
     *
     * @param engine: Instance of GameKitEngineInterface.
     * @param localGameConfig: Local game config.
     */
    constructor(engine: GameKitEngineInterface, localGameConfig: LocalGameConfig) : this(engine) {
        // Services, the prompt manager and Globals must all receive the engine before `init` is
        // called, because every later flow reaches the engine through them.
        ServiceManager.setupServices(engine)
        PromptManager.gameEngine = engine
        Globals.gameEngine = engine

        // save some
        Globals.isSandBox = localGameConfig.isSandbox
        Globals.currentLanguage = localGameConfig.lang
        Globals.currentGameRole = currentGameRole
        // Only a non-null config value overrides the global log-collection flag. When it is null,
        // the existing global setting is kept.
        localGameConfig.enableSandboxLogCollect?.also {
            Globals.enableSandboxLogCollect = it
        }
        installLogHandlers()
    }

    /**
     * Do initialization.
     *
     * @return: Return a instance of PromiseInterface<Unit> | fail.
     */
    fun init(): PromiseInterface<Unit> = enforceSdkThreadRun {
        // Any call made while the `initializing` flag is set is refused here. This stops a second
        // attempt chain and a second set of post-init tasks from being started.
        if (initializing) {
            return@enforceSdkThreadRun Promise.rejectedPromise(Throwable("SDK is in initializing"))
        }
        // 进行初始化完成以后的任务添加
        setPostInitActions()
        trackingHelper.logEvent("sdk_initialize_started")

        // Uses the default retry budget, so the caller's promise settles only after success or
        // after the last retry fails.
        tryInit()
    }


    /**
     * One init attempt. Its result promise is resolved on success, or handed to a retry through
     * `handleInitError`, so the caller holds a single promise for every attempt.
     */
    private fun tryInit(retryCount: Int = maxRetryTimes): PromiseInterface<Unit> {
        if (initializing) {
            return Promise.rejectedPromise(Throwable("SDK is in initializing"))
        }

        val initResult = Promise<Unit>()
        // The flag is set before the asynchronous work starts. Calls that arrive meanwhile are
        // rejected by `init` or queued by `runWhenInitialized` instead of starting another
        // attempt.
        initializing = true
        doInit()
            .then {
                initSuccess()
                initResult.resolve(Unit)
            }
            .otherwise {
                handleInitError(
                    retryCount = retryCount,
                    initResult = initResult,
                    error = it
                )
            }

        return initResult
    }


    /**
     * Order matters: `initialized` is set first so calls made by queued tasks take the direct
     * path. The timers and the post-init queue start before the engine is told init succeeded.
     */
    private fun initSuccess() {
        initialized = true

        trackingHelper.logEvent("sdk_initialize_done")
        beginTimer()
        postInitTaskQueue.execute()

        engine.sdkInitSuccess()
    }

    /**
     * Clearing `initializing` lets the retry's `tryInit` pass its guard. `totalInitRetryTimes`
     * counts every failed attempt across the object's lifetime.
     */
    private fun initFailure() {
        initializing = false
        totalInitRetryTimes++
    }

    /**
     * Called after each failed attempt. `retryCount` is the number of retries still allowed, and
     * `initResult` is the promise first returned to the caller.
     */
    private fun handleInitError(
        retryCount: Int,
        initResult: Promise<Unit>,
        error: Throwable
    ) {
        initFailure()
        if (retryCount > 0) {
            // The "times" value reads budget-then-attempt. With `maxRetryTimes` 3 and `retryCount`
            // 3 it logs "3-1"; with `retryCount` 1 it logs "3-3".
            trackingHelper.logEvent(
                "sdk_config_retry",
                mapOf("times" to "$maxRetryTimes-${maxRetryTimes - retryCount + 1}")
            )

            mdebug("[init retry] retry-count=$retryCount")
            // Delegation makes the retry's outcome settle the original `initResult`, so the
            // outcome of the final attempt reaches the first caller.
            tryInit(retryCount - 1).takeDelegation(initResult)

        } else {
            trackingHelper.logEvent("sdk_initialize_failed")
            // Calls queued while init was in flight get the error; the next init queues anew.
            postInitTaskQueue.failRest(error)
            postInitTaskQueue = SequentialTaskQueue()
            // Reached only once `retryCount` is 0, that is after four failed attempts with the
            // default budget.
            initResult.reject(error)
        }
    }


    /**
     * Builds a two-step sequential chain: the remote config, then the silent login. Its promise
     * decides whether the attempt succeeds or retries.
     */
    private fun doInit(): PromiseInterface<Unit> {
        val chain = SequentialTaskQueue()

        // fetch remote config
        trackingHelper.logEvent("sdk_fetch_config_started")
        chain.addAsyncTask {
            mdebug("get remote config starting.")
            // Fetch remote config
            ServiceManager.gameService
                .fetchRemoteGameConfig()
                .then {
                    trackingHelper.logEvent("sdk_fetch_config_retrieved")
                    // Stored through the setter into Globals. The silent-login step,
                    // `confirmAgreement`, `getAgreement` and `beginTimer` all read it later.
                    remoteGameConfig = it
                    mdebug("get remote config success.")
                }
                .otherwise {
                    val message = it.message
                    // The reason is the URL-encoded error message, or a fixed text when the
                    // message is null or empty.
                    trackingHelper.logEvent(
                        "sdk_config_failed",
                        mapOf(
                            "error_reason" to
                                if (message.isNullOrEmpty()) "fetch remote config failed" else urlEncode(message)
                        )
                    )
                }
        }

        // silence login
        chain.addAsyncTask {
            mdebug("[silent login] start")

            // Every path below resolves this promise and none rejects it. A skipped or failed
            // silent login therefore does not fail the init attempt.
            val silentLoginResult = Promise<Unit>()

            // With no config, for example after the fetch failed, both checks are skipped and
            // silent login is still attempted.
            remoteGameConfig?.let { config ->
                if (config.shouldConfirmAgreement) {
                    mdebug("[silent login] failed: The agreement needs to be confirmed first")
                    trackingHelper.logEvent(
                        "sdk_skip_silent_login",
                        mapOf("error_reason" to "The agreement needs to be confirmed first")
                    )
                    silentLoginResult.resolve(Unit)
                    return@addAsyncTask silentLoginResult
                }

                // A pending agreement confirmation is checked first. When both conditions hold,
                // only the agreement reason is logged.
                if (!config.silenceLoginAllowed) {
                    mdebug("[silent login] failed: Silent login is not supported")
                    trackingHelper.logEvent(
                        "sdk_skip_silent_login",
                        mapOf("error_reason" to "Silent login is not supported")
                    )
                    silentLoginResult.resolve(Unit)
                    return@addAsyncTask silentLoginResult
                }
            }

            ServiceManager.loginService.silentLogin()
                .then {
                    trackingHelper.logEvent("sdk_silent_logged_in")

                    mdebug("[silent login] pid=${it.playerId}")
                    // Assigning through the setter runs `onPlayerChange`, which raises the
                    // first-login callback when no player was set before.
                    currentPlayer = it
                    silentLoginResult.resolve(Unit)
                }
                .otherwise {
                    trackingHelper.logEvent(
                        "sdk_silent_login_failed",
                        mapOf("error_reason" to (it.message ?: "silent login failed"))
                    )
                    mdebug("[silent login] failed: $it")
                    // Failure is recorded but resolved, so init can finish with no logged-in
                    // player.
                    silentLoginResult.resolve(Unit)
                }

            return@addAsyncTask silentLoginResult
        }
        return chain.execute()
    }

    // 已初始化则直接执行；未初始化则先初始化再执行；正在初始化则排入初始化后的队列
    private fun <T> runWhenInitialized(block: () -> PromiseInterface<T>): PromiseInterface<T> =
        enforceSdkThreadRun {
            // Already initialized: the block runs at once on the SDK thread.
            if (initialized) {
                block()
            } else if (!initializing && !initialized) {
                // This promise is returned at once and settled later by the block's own promise,
                // or by the init error.
                val promise = Promise<T>()
                // Queues the post-init tasks before starting the attempt, matching what `init`
                // does. `initSuccess` then drains them before this block runs.
                setPostInitActions()
                tryInit()
                    .then {
                        // Runs only after `initSuccess`, so the block sees `initialized` as true
                        // and any player set by silent login.
                        block().takeDelegation(promise)
                    }
                    .otherwise {
                        promise.reject(it)
                    }
                promise
            } else {
                // Queued behind the tasks from setPostInitActions, so it runs only after those
                // have been started by initSuccess; if every init attempt fails, it is rejected.
                postInitTaskQueue.addAsyncTask(block)
            }
        }

    /**
     * 运行在游戏启动后的第一个Activity onCreate中的逻辑
     */
    fun onFirstActivityCreated() {
        // Logs the init-done event and the channel through tracking, independent of the init
        // state.
        trackingHelper.logEvent("sdk_init_done")
        trackingKit.logChannel()
    }

    /**
     * Login GameKit.
     *
     * @param isSwitchEnforced is switch player
     * @param isLoginEnforced is reLogin player
     * @return: Return a instance of PromiseInterface<Player> | fail.
     */

    fun login(
        isSwitchEnforced: Boolean = false,
        isLoginEnforced: Boolean = false
    ): PromiseInterface<Player> {
        // 如果前面没执行过初始化，则在这里尝试初始化并登录

        return runWhenInitialized {
            // Reuse the cached player only when neither switch nor re-login is forced. An expired
            // player falls through to the agreement and express-login path.
            if (!isSwitchEnforced && !isLoginEnforced && currentPlayer != null) {
                //检查本地保存的token是否过期
                if (currentPlayer?.isExpired != true) {
                    // Reusing the player still runs the login prompts and the account listener's
                    // success hook, as a fresh login would.
                    return@runWhenInitialized currentPlayer?.let {
                        checkPrompt(it)
                        AccountUpdateListener.onLoginSuccess(it, null)
                        Promise.resolvedPromise(it)
                    } ?: Promise.rejectedPromise(Throwable("current player is null"))
                }
            }

            // A forced switch bypasses the agreement check. The login service chooses the new
            // account.
            if (isSwitchEnforced) {
                trackingKit.logSandboxEvent("switch_account", null)
                val switchResult = ServiceManager.loginService.expressSwitchLogin()
                // The side effects are attached to the switch promise, but that same promise is
                // returned, so the caller gets the login service's result directly.
                switchResult.then {
                    currentPlayer = it
                    checkPrompt(it)
                }
                return@runWhenInitialized switchResult
            }

            val loginResult = Promise<Player>()
            // Express login starts only after the agreement step resolves. A refusal surfaces as a
            // rejection with a fixed message, not the view's own error.
            confirmAgreement()
                .then {
                    expressLogin().takeDelegation(loginResult)
                }
                .otherwise {
                    loginResult.reject(Throwable("Please confirm agreement at first"))
                }

            loginResult
        }
    }

    /**
     * promptRealName
     *
     * @param player
     * @return Boolean: check realName result
     */
    private fun promptRealName(player: Player): PromiseInterface<Unit> {
        // Resolves at once for a socially identified player. Otherwise it returns the real-name
        // verification prompt.
        return if (!player.antiAddiction.isSocialIdentified) {
            PromptManager.promptVerifyRealName()
        } else {
            Promise.resolvedPromise(Unit)
        }
    }

    /**
     * promptAntiAddiction
     *
     * @param player
     * @return [Promise<Unit>]
     */
    private fun promptAntiAddiction(player: Player): PromiseInterface<Unit> {
        // Identity is checked before playtime. An unidentified player always gets the verification
        // prompt, even with time left, and a player with zero or negative remaining time gets the
        // max-time prompt.
        return player.antiAddiction.let { state ->
            if (!state.isSocialIdentified) {
                // prompt verify realName
                PromptManager.promptVerifyRealName()
            } else if (state.leftActiveTimeDuration <= 0) {
                // prompt offline
                PromptManager.promptAntiAddiction(MaxTimeAntiAddictionReason())
            } else {
                Promise.resolvedPromise(Unit)
            }
        }
    }

    private fun promptConnect(player: Player) {
        // 604800 seconds, one week. This is the minimum gap between two connect notices on this
        // device.
        val showTime = 60 * 60 * 24 * 7 // 默认一周弹一次
        if (!player.promptConnectAccount) {
            return
        }

        // An empty value means the notice has never been shown here. The stored text must parse as
        // an Int for the comparison below.
        val lastShowTimeStr = Globals.persistent.get("last_login_time_for_device")
        // Example: a stored value of 1000000 and a current timestamp of 1700000 differ by 700000,
        // which exceeds 604800, so the notice is shown.
        if (lastShowTimeStr.isEmpty() || getTimestamp() - lastShowTimeStr.toInt() > showTime) {
            engine.showConnectNoticeView()
                .eventually {
                    // The time is saved when the view settles, whether accepted or dismissed.
                    // Until then, repeated logins can show the notice again.
                    Globals.persistent.set("last_login_time_for_device", getTimestamp().toString())
                }
            Globals.trackingKit.logEvent(
                "sdk_connect_prompted",
                null,
                Globals.trackingKit.defaultConsumerMdataAndFirebase
            )
        }
    }

    /**
     * Shown only when the player object asks for it. Acceptance also reports privacy acceptance,
     * without waiting for the result.
     */
    private fun promptProtocol(player: Player): PromiseInterface<Unit> {
        val promptProtocolPi = Promise<Unit>()

        if (player.promptProtocol) {
            engine.showConfirmAgreementView()
                .then {
                    Globals.trackingKit.logEvent(
                        "sdk_accept_agreement",
                        null,
                        Globals.trackingKit.defaultConsumerMdataAndFirebase
                    )
                    // 上报协议同意
                    reportPrivacyAcceptance()
                    promptProtocolPi.resolve(Unit)
                }
                .otherwise {
                    Globals.trackingKit.logEvent(
                        "sdk_confirm_reject_agreement",
                        mapOf("login_method" to player.platform.platform),
                        consumer = Globals.trackingKit.defaultConsumerMdataAndFirebase
                    )
                    // The view's error is passed through, so a refusal stops the later prompts in
                    // `checkPrompt`.
                    promptProtocolPi.reject(it)
                }
        } else {
            promptProtocolPi.resolve(Unit)
        }

        return promptProtocolPi
    }

    /**
     * The account-deletion and IDFA prompts start at once. The agreement, anti-addiction and
     * connect prompts run in sequence, and a rejection at any step skips the steps after it.
     */
    private fun checkPrompt(player: Player) {
        PromptManager.promptAccountDeletion(player)
        PromptManager.promptIDFA(IDFAConfig.Odds.AFTER_LOGIN)
        promptProtocol(player).then {
            promptAntiAddiction(player).then {
                promptConnect(player)
            }
        }
    }


    /**
     * `currentPlayer` is set before the prompts run, so they act on the stored player. The raw
     * login promise is returned unchanged.
     */
    private fun expressLogin(): PromiseInterface<Player> {
        val pi = ServiceManager.loginService.expressLogin()
        pi.then {
            currentPlayer = it
            checkPrompt(it)
        }
        return pi
    }

    /**
     * Resolves at once unless the remote config demands confirmation. A missing config counts as
     * not required.
     */
    private fun confirmAgreement(): PromiseInterface<Unit> {
        val pi = Promise<Unit>()
        if (Globals.remoteGameConfig?.shouldConfirmAgreement == true) {
            engine.showConfirmAgreementView()
                .then {
                    Globals.trackingKit.logEvent(
                        "sdk_accept_agreement",
                        null,
                        Globals.trackingKit.defaultConsumerMdataAndFirebase
                    )
                    // Persists the acceptance under a fixed key as the text "true".
                    Globals.persistent.set("priority-accept-policy", "true")
                    pi.resolve(Unit)
                }
                .otherwise {
                    Globals.trackingKit.logEvent(
                        "sdk_confirm_reject_agreement",
                        mapOf("login_method" to ""),
                        consumer = Globals.trackingKit.defaultConsumerMdataAndFirebase
                    )
                    pi.reject(Throwable("Please confirm agreement at first"))
                }
        } else {
            pi.resolve(Unit)
        }
        return pi
    }

    /**
     * Login GameKit by specific platform.
     *
     * @param platform: Login via specific platform.
     * @param credentials: Class PlatformCredentials.
     * @return: Return a instance of PromiseInterface<Player> | fail.
     */
    fun loginForPlatform(
        platform: Platform,
        credentials: PlatformCredentials,
        thirdUuid: String = ""
    ): PromiseInterface<Player> {
        return runWhenInitialized {
            val loginResult = Promise<Player>()

            // `thirdUuid` defaults to an empty string and is passed to the login service
            // unchanged.
            val loginPromise = ServiceManager.loginService.login(platform, credentials, thirdUuid)
            loginPromise
                .then { player ->
                    if (player.promptActivateAccount) {
                        PromptManager
                            .promptActivateAccount(player.playerToken)
                            .then {
                                // The flag is cleared before the player is stored, so the saved
                                // player no longer asks for activation.
                                player.promptActivateAccount = false

                                currentPlayer = player
                                loginResult.resolve(player)
                            }
                            .otherwise {
                                loginResult.reject(it)
                            }
                    } else {
                        currentPlayer = player
                        loginResult.resolve(player)
                    }
                }
                .otherwise() {
                    // Anti-addiction refusals show their prompt first. The login promise is
                    // rejected only after the prompt settles.
                    if (it is AntiAddictionReason) {
                        PromptManager
                            .promptAntiAddiction(it)
                            .eventually {
                                loginResult.reject(it)
                            }
                    } else {
                        loginResult.reject(it)
                    }
                }

            loginResult
        }
    }

    /**
     * Set game role information for current user.
     *
     * @param roleID: Game specific user ID.
     * @param roleName: Game specific user name.
     * @param serverID: Server ID.
     * @param serverName: Server name.
     * @param serverType: [GameRole.ServerType]
     * @param level: Game specific user level.
     * @param vipLevel: Game specific user VIP level, 0 for non-VIP.
     * @param coins: Consume coins of the user when launch this game.
     */
    fun setGameRole(
        roleID: String,
        roleName: String,
        serverID: String,
        serverName: String,
        serverType: GameRole.ServerType = GameRole.ServerType.UNSET,
        level: Int,
        vipLevel: Int,
        coins: Int
    ) {
        // `roleID` and `serverID` are passed to the `GameRole` constructor, and the remaining
        // fields are set afterwards.
        val role = GameRole(roleID, serverID)
        role.roleName = roleName
        role.serverName = serverName
        role.serverType = serverType
        role.level = level
        role.vipLevel = vipLevel
        role.coins = coins
        // Assigning through the setter stores the role globally, saves it on the server when a
        // player is logged in, and logs the update.
        currentGameRole = role
    }

    /**
     * Get game roles of current user.
     *
     * @return: Return a instance of PromiseInterface<List<GameRole>> | fail.
     */
    fun fetchGameRoleList(): PromiseInterface<List<GameRole>> = enforceSdkThreadRun {
        // Runs on the SDK thread without waiting for init, as do the other direct service calls
        // below.
        ServiceManager.accountService.fetchGameRoleList()
    }

    fun getHistoryAccounts(): PromiseInterface<Array<LoginHistory>> = enforceSdkThreadRun {
        ServiceManager.loginService.fetchLoginHistory()
    }

    fun sendVerificationCode(
        email: String = "",
        phone: String = "",
        codeType: VerificationCodeType
    ): PromiseInterface<Boolean> = enforceSdkThreadRun {
        // `email` and `phone` both default to empty, so callers pass only the one that matches
        // `codeType`.
        ServiceManager.accountService.sendVerificationCode(email, phone, codeType)
    }

    fun setPassword(
        verificationCode: String,
        codeType: VerificationCodeType,
        newPassword: String
    ): PromiseInterface<Player> =
        enforceSdkThreadRun {
            val result = ServiceManager.accountService.setPassword(
                verificationCode,
                codeType,
                newPassword = newPassword
            )

            // On success the returned player replaces the current one, which may raise a
            // token-refresh event in `onPlayerChange`.
            result.then {
                currentPlayer = it
            }

            result
        }

    /**
     * Change password, support normal GameKit account.
     *
     * @param oldPassword: Old password.
     * @param newPassword: New password to be set.
     * @return: Return a instance of PromiseInterface<Unit> | fail.
     */
    fun changePassword(oldPassword: String, newPassword: String): PromiseInterface<Unit> =
        enforceSdkThreadRun {
            // The returned promise is the one chained by `then`, which resolves to Unit after the
            // current player is replaced.
            ServiceManager.accountService.setPassword(
                oldPassword = oldPassword,
                newPassword = newPassword
            )
                .then {
                    currentPlayer = it
                }
        }

    /**
     * Connect with social account.
     *
     * @param platform: Social platform type.
     * @param credentials: Credentials for the product user.
     * @return: Return a instance of PromiseInterface<Player> | fail.
     */
    fun connect(platform: Platform, credentials: PlatformCredentials): PromiseInterface<Player> =
        enforceSdkThreadRun {
            // A successful connection returns the updated player, which becomes current.
            val result = ServiceManager.accountService.connect(platform, credentials)
            result.then {
                currentPlayer = it
            }
            result
        }

    /**
     * Fetch game's friends from social media.
     *
     * @param accessToken: Access token to be user to access social media APIs.
     * @param platform: Social platform enum type.
     * @return: Return a instance of PromiseInterface<Array<Friend>> | fail.
     */
    fun getFriends(
        accessToken: String,
        platform: SocialPlatform
    ): PromiseInterface<Array<Friend>> = enforceSdkThreadRun {
        // Only Facebook and VK have friend lookups. Every other social platform is rejected.
        when (platform) {
            SocialPlatform.FACEBOOK -> {
                ServiceManager.thirdPartyService.facebookFriends(accessToken)
            }
            SocialPlatform.VK -> {
                ServiceManager.thirdPartyService.vkFriends(accessToken)
            }
            else -> Promise.rejectedPromise(Throwable("unrealized platform"))
        }
    }

    /**
     * Both calls go straight to the account service on the SDK thread.
     */
    fun fetchConnectedPlatforms(): PromiseInterface<Array<PlatformConnectionInfo>> =
        enforceSdkThreadRun { ServiceManager.accountService.fetchConnectedPlatforms() }

    fun fetchTotalConnectPlatforms(): PromiseInterface<Array<PlatformConnectionInfo>> =
        enforceSdkThreadRun { ServiceManager.accountService.fetchTotalConnectPlatforms() }

    /**
     * Get agreement, only available after remote config has been retrieved.
     *
     * @param type: Agreement type enum.
     * @return: Agreement, or an empty string if there is none.
     */
    fun getAgreement(type: AgreementType): String {
        // Returns an empty string before the remote config arrives, or when it has no dynamic
        // terms.
        return remoteGameConfig?.dynamicTerms?.agreement(type) ?: ""
    }

    /**
     * Subscribe push notification.
     *
     * @param type: Subscribe type enum.
     * @param deviceToken: Push notification token.
     * @return: Return a instance of PromiseInterface<Unit> | fail.
     */
    fun subscribe(
        type: SubscribeType = SubscribeType.FIREBASE,
        deviceToken: String
    ): PromiseInterface<Unit> {
        return runWhenInitialized {
            // The service call's result is not awaited, so this resolves as soon as the request is
            // issued.
            ServiceManager.accountService.subscribe(type, deviceToken)
            Promise.resolvedPromise(Unit)
        }
    }


    /// Private
    ///
    private fun onPlayerChange(newPlayer: Player?) {
        // A null player is ignored, so `currentPlayer = null` leaves the stored player and its
        // side effects untouched.
        newPlayer?.also {
            val oldPlayer = Globals.currentPlayer
            // The global is updated before the role is cleared below, so `onGameRoleChange`
            // already sees the new player.
            Globals.currentPlayer = it

            oldPlayer?.also { previousPlayer ->
                if (previousPlayer.playerId != newPlayer.playerId) {
                    // A different `playerId` means an account switch. The role and the
                    // anti-addiction state of the old account are dropped before listeners are
                    // notified.
                    currentGameRole = null
                    AntiAddictionListener.resetStatus()
                    backgroundEvents.playerSwitched?.notify(
                        PlayerSwitchedEvent(
                            oldPlayer = previousPlayer,
                            newPlayer = newPlayer
                        )
                    )
                }

                // Same account with a new token counts as a token refresh. Listeners receive only
                // the new token.
                if (previousPlayer.playerId == newPlayer.playerId
                    &&
                    previousPlayer.playerToken != newPlayer.playerToken
                ) {
                    backgroundEvents.tokenRefresh?.notify(TokenRefreshEvent(newPlayer.playerToken))
                }
            } ?: run {
                // No previous player means this is the first login in this session, so the engine
                // gets its first-login callback.
                this.engine.firstLoginSuccess(newPlayer)
            }

            // These run for every non-null assignment, including a reassignment of the same
            // player.
            AccountUpdateListener.reloadData()
            AntiAddictionListener.checkDataOnLoginSuccess(newPlayer.antiAddiction)
            // Persists the token data as text in engine storage under a fixed key.
            this.engine.persistentStorage.set("token_data", newPlayer.tokenData.toString())
        }
    }

    private fun onCurrentLanguageChange(newLanguage: Language) {
        if (Globals.currentLanguage != newLanguage) {
            Globals.currentLanguage = newLanguage

            // After a language change the phone area codes are refetched with a forced flag,
            // subscriptions renewed, language-bound caches reset and news refetched.
            ServiceManager.udpService.fetchPhoneAreaCode(true)
            ServiceManager.accountService.reSubscribe()
            CacheDataManager.resetDataOnLanguageChange()
            ServiceManager.noticeService.fetchNews()
        }
    }

    private fun onGameRoleChange(newGameRole: GameRole?) {
        // Also runs for null, which clears the global role before it is logged.
        Globals.currentGameRole = newGameRole
        // the player's roles are kept on the server (fetchGameRoleList)
        if (newGameRole != null && currentPlayer != null) ServiceManager.accountService.saveRoleRecord(newGameRole)

        // Notifications are read and then cleared, so each one is logged once as a
        // received-notification event to the MDATA consumer.
        trackingKit.logUpdateRole(newGameRole)
        RemoteNotifications.readNotifications()?.forEach {
            trackingKit.logEvent(
                "sdk_received_notification",
                it,
                TrackingKit.TrackingConsumer.MDATA,
            )
        }
        RemoteNotifications.clearNotifications()
    }

    /**
     * 获取地区的手机区号
     */
    fun getPhoneAreaCode(filterText: String = ""): PromiseInterface<Array<PhoneAreaItem>> {
        // `filterText` defaults to empty and is passed through to the lookup.
        return enforceSdkThreadRun {
            ServiceManager.udpService.fetchPhoneAreaCode(
                filterText = filterText
            )
        }
    }

    /**
     * 查询历史订单。
     * @return Array<PayOrder>
     */
    fun getHistoryOrders(): PromiseInterface<Array<PayOrder>> {
        // The order history comes from the payment service. The SDK thread is enforced, but no
        // init is required.
        return enforceSdkThreadRun {
            ServiceManager.paymentService.getHistoryOrders()
        }
    }

    /**
     * 验证身份证号码使用
     */
    fun authenticationRealName(
        realName: String,
        socialNumber: String
    ): PromiseInterface<AntiAddiction> {
        // The name and ID number go to the service as given. The service's promise resolves to the
        // updated anti-addiction state.
        return enforceSdkThreadRun {
            ServiceManager.udpService.authenticationRealName(
                realName = realName,
                socialNumber = socialNumber
            )
        }
    }

    /**
     * Purchase package.
     *
     * @param paymentPackage: Product to be purchased.
     * @param finishEvent: Trigger point for calling transaction.finish.
     * @return: Return a instance of PromiseInterface<PurchaseResult> | fail.
     */
    fun purchase(
        paymentPackage: PaymentPackage,
        finishEvent: PurchaseEvent = PurchaseEvent.DELIVERED
    ): PromiseInterface<PurchaseResult> = enforceSdkThreadRun {
        // `finishEvent` defaults to `DELIVERED` and decides when the payment service finishes the
        // transaction.
        ServiceManager.paymentService.purchase(paymentPackage, finishEvent)
    }

    /**
     * Get product information for all products.
     *
     * @return: Return a instance of PromiseInterface<PackageSet> | fail.
     */
    fun getPaymentPackages(): PromiseInterface<PackageSet> = enforceSdkThreadRun {
        // Returns the payment service's package set unchanged.
        ServiceManager.paymentService.getPackages()
    }

    /**
     * Verify payment order.
     *
     * @param order: PayOrder.
     * @return: Return a instance of PromiseInterface<VerifyStatus> | fail.
     */
    fun verifyOrder(order: PayOrder): PromiseInterface<VerifyStatus> {
        // General order verification and the Huawei-specific one below both return the service's
        // verify status.
        return enforceSdkThreadRun {
            ServiceManager.paymentService.doVerifyOrder(order)
        }
    }

    /**
     * Verify huawei payment order.
     *
     * @param order: PayOrder.
     * @return: Return a instance of PromiseInterface<VerifyStatus> | fail.
     */
    fun verifyHuaweiOrder(order: PayOrder): PromiseInterface<VerifyStatus> = enforceSdkThreadRun {
        ServiceManager.paymentService.verifyHuaweiOrder(order)
    }

    /**
     * Verify KTPlay reward.
     *
     * @param gameUserId KtPlay zid.
     * @param messageId Receipt data’s messageId.
     */
    fun verifyKtplayReward(gameUserId: String, messageId: String) {
        enforceSdkThreadRun {
            ServiceManager.accountService.verifyKtplayReward(gameUserId, messageId)
            // Returning Unit discards the service's promise. The call is fire-and-forget, and
            // callers cannot observe its result.
            Unit
        }
    }

    /**
     * Report anti-addiction on offline.
     *
     * @param actionType Action type.
     * @param inChargeBy Who is in charge of anti-addiction.
     */
    fun reportAntiAddictionOffline(actionType: ActionType, inChargeBy: InChargeBy) {
        enforceSdkThreadRun {
            // Fire-and-forget, like the KTPlay call above.
            ServiceManager.udpService.reportAntiAddictionOfflineEvent(actionType, inChargeBy)
            Unit
        }
    }

    /**
     * Verify token.
     *
     * @return Return a instance of PromiseInterface<Player> | fail.
     */
    private fun verifyToken(): PromiseInterface<Player> {
        // Run by a cycle task in `beginTimer`. A successful check replaces the current player,
        // which may raise a token-refresh event.
        return enforceSdkThreadRun {
            val verifyResult = ServiceManager.loginService.verifyToken()
            verifyResult.then {
                currentPlayer = it
            }
            verifyResult
        }

    }

    fun fetchNews() {
        enforceSdkThreadRun {
            // The news fetch is issued and its result ignored. `beginTimer` calls this
            // periodically.
            ServiceManager.noticeService.fetchNews()
            Unit
        }
    }

    /**
     * Update privacy acceptance.
     *
     */
    fun reportPrivacyAcceptance(): PromiseInterface<Unit> {
        return enforceSdkThreadRun {
            // Rejects without a network call when no player is logged in. `revokeAccountDeletion`
            // below follows the same rule.
            if (currentPlayer != null) {
                ServiceManager.accountService.reportPrivacyAcceptance()
            } else {
                Promise.rejectedPromise(Throwable("User hasn't login"))
            }
        }
    }

    /**
     * Revoke account deletion.
     *
     * @return: Return a instance of PromiseInterface<Unit> | fail.
     */
    fun revokeAccountDeletion(): PromiseInterface<Unit> {
        return enforceSdkThreadRun {
            if (currentPlayer != null) {
                ServiceManager.accountService.revokeAccountDeletion()
            } else {
                Promise.rejectedPromise(Throwable("User hasn't login"))
            }
        }
    }

    /**
     * Get ADMob options.
     *
     * @param adName: Placement ID on AdMob.
     * @param extent: Admob extent.
     * @return: Return a instance of ADMobOptions | fail.
     */
    fun matchedADMobOptions(adName: String, extent: String?): ADMobOptions? {
        // Options are returned when no third-party tokens are loaded yet, or when the admob map
        // lists `adName`. With tokens loaded but the name missing, the result is null. A null
        // `extent` becomes an empty options string.
        return if (Globals.thirdPartyTokens == null ||
            Globals.thirdPartyTokens?.admob?.containsKey(adName) == true
        ) {
            ADMobOptions(
                id = adName,
                options = extent ?: "",
            )
        } else {
            null
        }
    }

    /**
     * Registers all periodic jobs and then starts them. It runs from `initSuccess` after each
     * successful init.
     */
    private fun beginTimer() {

        // record a few events every few seconds
        timerTaskQueue.addCycleTask(30) {
            trackingHelper.doRecording()
        }

        // anti-addiction recording
        timerTaskQueue.addCycleTask {
            // Passes 10 to the anti-addiction recording on each cycle of the default interval.
            AntiAddictionListener.doRecording(10)
        }

        // 300 seconds, five minutes, between active-time logs.
        timerTaskQueue.addCycleTask(60 * 5) {
            AntiAddictionListener.doLogActive()
        }

        timerTaskQueue.addCycleTask() {
            verifyToken()
            Unit
        }

        // `nextInt(15, 30)` picks 15 to 29 minutes, which gives 900 to 1740 seconds, so news
        // polling varies between installs.
        val second = Random.nextInt(15, 30) * 60
        mdebug("timer random time: $second s")

        timerTaskQueue.addCycleTask(second) {
            fetchNews()
        }

        // event consumer do sending task every few seconds
        timerTaskQueue.addCycleTask {
            trackingHelper.doEventConsumer()
        }

        timerTaskQueue.addCycleTask {
            ServiceManager.accountService.verifyKtplayReward(isBackgroundEvent = true)
            Unit
        }

        // Network-detection jobs exist only when the remote config provides a detection section,
        // and each runs at the frequency that section sets.
        remoteGameConfig?.networkDetectConfig?.also { config ->
            if (config.pingAllowed) {
                timerTaskQueue.addCycleTask(config.pingFrequency) {
                    trackingKit.logNetworkDetectPing()
                }
            }
            if (config.tracerouteAllowed) {
                timerTaskQueue.addCycleTask(config.tracerouteFrequency) {
                    trackingKit.logNetworkDetectTraceroute()
                }
            }
        }

        // Nothing registered above runs until this call.
        timerTaskQueue.execute()
    }

    /**
     * `typeName` is the text identifier each code type carries alongside its enum name.
     */
    enum class VerificationCodeType(val typeName: String) {
        EMAIL_CONNECT("gamekit-email-connect"),
        PHONE_CONNECT("gamekit-phone-connect"),
        EMAIL_LOGIN("gamekit-email-login"),
        PHONE_LOGIN("gamekit-phone-login"),
    }


    /**
     * Adds the post-init jobs to the sequential queue in a fixed order: area codes, network
     * detection, recording, third-party tokens, status listeners, uncompleted orders, the IDFA
     * prompt and resubscription. `initSuccess` runs them, and a final init failure fails them.
     */
    private fun setPostInitActions(): Promise<Unit> {
        // 添加query-phone-area-code到异步队列
        this.postInitTaskQueue.addTask {
            ServiceManager.udpService.fetchPhoneAreaCode()
        }

        // 网络监测ping
        this.postInitTaskQueue.addTask { trackingKit.logNetworkDetectPing() }

        // 网络监测Traceroute
        this.postInitTaskQueue.addTask { trackingKit.logNetworkDetectTraceroute() }


        this.postInitTaskQueue.addTask { trackingHelper.doRecording() }

        this.postInitTaskQueue.addTask { ServiceManager.gameService.fetchThirdPartyTokens() }

        // listen device notifications
        this.postInitTaskQueue.addTask {
            // Both device and player status listeners are attached within one task, after the
            // third-party tokens task.
            ReasonListener.listenDeviceStatus()
            ReasonListener.listenPlayerStatus()
        }

        this.postInitTaskQueue.addTask { ServiceManager.paymentService.runUncompletedCachedOrderDealProcess() }

        this.postInitTaskQueue.addTask { PromptManager.promptIDFA(odds = IDFAConfig.Odds.AFTER_START) }

        // The promise of the last task added is returned, so a caller could wait for the end of
        // the queue.
        return this.postInitTaskQueue.addTask { ServiceManager.accountService.reSubscribe(from = "init") }
    }

    /**
     * 用户激活账号
     * @param playerToken 用户token
     * @return 激活结果
     */
    fun activateAccount(playerToken: String): PromiseInterface<Boolean> {
        // Calls the account service directly, without the SDK-thread wrapper used by the other
        // public methods.
        return ServiceManager.accountService.activateAccount(playerToken)
    }

    /**
     * 从本地获取本地的同意模式缓存的结果
     * @return ConsentModeStatus?
     */
    fun getConsentModeStatus(): ConsentModeStatus? {
        val cache = engine.persistentStorage.get("consent_mode_status")
        // An empty cache, or a value that fails to decode, yields null. A decode error is logged,
        // not thrown.
        if (cache.isNotEmpty()) {
            try {
                val status =
                    JSON.stableJSON.decodeFromString(ConsentModeStatus.serializer(), cache)
                mdebug("Get cached consent mode status: ${status}")
                return status
            } catch (err: Throwable) {
                merror(err.message ?: err.toString())
                err.printStackTrace()
            }
        }
        return null
    }

    /**
     * 同意模式结果保存在本地
     * @param consentModeStatus 同意模式结果
     */
    fun cacheConsentModeStatus(consentModeStatus: ConsentModeStatus) {

        // The four flags are stored under their `ConsentModeStatus` property names, the form that
        // `getConsentModeStatus` decodes.
        val map = mapOf(
            "analyticsStorageGranted" to consentModeStatus.analyticsStorageGranted,
            "adStorageGranted" to consentModeStatus.adStorageGranted,
            "adUserDataGranted" to consentModeStatus.adUserDataGranted,
            "adPersonalizationGranted" to consentModeStatus.adPersonalizationGranted
        )

        try {
            val dataStr = map.toJsonElement().toString()
            // Writes to storage only when serialization produced a non-empty string. Errors are
            // logged, and any earlier cached value is kept.
            if (dataStr.isNotEmpty()) {
                mdebug("Cache consent mode status: ${dataStr}")
                engine.persistentStorage.set("consent_mode_status", dataStr)
            }
        } catch (err: Throwable) {
            merror(err.message ?: err.toString())
            err.printStackTrace()
        }
    }
}
