/*
 * Logs players in through a chain of fallbacks: the stored refresh token is tried first, then the
 * device login history, and finally one of the PromptManager views. Every flow goes through login,
 * which posts the platform credentials to /auth/token and builds a Player from the reply. Most
 * methods create an outer Promise, return it at once, and let inner promises settle it later
 * through resolve, reject or takeDelegation. State lives outside the class:
 * CacheDataManager.loginHistory caches the history, TokenData.last holds the stored refresh token,
 * and Globals supplies the remote config and the current player.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.AntiAddiction
import com.welviza.gamekit.entities.DeviceVerifiedCredentials
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.RefreshTokenVerifiedCredentials
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.entities.TokenData
import com.welviza.gamekit.entities.contains
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.manager.CacheDataManager
import com.welviza.gamekit.manager.UdpBaseService
import com.welviza.gamekit.mp.urlEncode
import com.welviza.gamekit.prompt.PromptManager
import com.welviza.gamekit.reasons.CredentialExpiredReason
import com.welviza.gamekit.reasons.NoLoginHistoryReason
import com.welviza.gamekit.reasons.PlayerAppliedDeregisterReason
import com.welviza.gamekit.reasons.PlayerDeregisteredReason
import com.welviza.gamekit.reasons.RefreshTokenInvalidReason
import com.welviza.gamekit.reasons.UserNotExistReason
import com.welviza.gamekit.tracking.AccountUpdateListener
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * [LoginService] implements the UDP authentication service.
 */
class LoginService(engine: GameKitEngineInterface) : UdpBaseService(engine) {
    /**
     * Shows a login prompt based on the login history:
     * an empty history shows the quick login view;
     * if the remote config allows login history, the history prompt is shown;
     * otherwise the quick login view is shown when a device record exists, else the default login view.
     * If fetching the history fails, the default login view is shown.
     */
    private fun loginUsingRecordPlayer(service: LoginService): PromiseInterface<Player> {
        // This promise is returned before the history arrives; the prompt picked below settles it
        // later.
        val promise = Promise<Player>()
        service.fetchLoginHistory()
            .then { records ->
                if (records.isEmpty()) {
                    // With no records at all, the quick login view is shown whatever the remote
                    // config says.
                    return@then PromptManager.showQuickLoginView().takeDelegation(promise)
                }
                // Only an explicit true passes this check, so a missing remote config counts as
                // history not allowed.
                if (Globals.remoteGameConfig?.loginHistoryAllowed == true) {
                    return@then PromptManager.showLoginHistory(records).takeDelegation(promise)
                }
                // Only whether some DEVICE record exists matters; the record that find returns is
                // not used.
                return@then records.find {
                    it.platform == RevealedPlatform.DEVICE
                }?.let {
                    PromptManager.showQuickLoginView().takeDelegation(promise)
                } ?: PromptManager.showLoginView().takeDelegation(promise)
            }
            .otherwise {
                // Any failure to fetch the history, such as a network error, falls back to the
                // default login view.
                PromptManager.showLoginView()
                    .takeDelegation(promise)
            }
        return promise
    }

    /**
     * Tries the stored refresh token with event reporting. On any rejection it falls back to the
     * history-driven prompt, so the player may be asked to log in.
     */
    fun expressLogin(): PromiseInterface<Player> {
        val promise = Promise<Player>()
        loginUsingLastToken()
            .then { player ->
                promise.resolve(player)
            }
            .otherwise {
                loginUsingRecordPlayer(this).takeDelegation(promise)
            }
        return promise
    }

    /**
     * 仅展示历史数据，不进行登录
     */
    fun expressSwitchLogin(): PromiseInterface<Player> {
        val promise = Promise<Player>()
        // The history prompt needs both the config flag and more than one record. With exactly one
        // record, or on a fetch failure, the default login view is shown.
        if (Globals.remoteGameConfig?.loginHistoryAllowed == true) {
            fetchLoginHistory()
                .then { records ->
                    if (records.size > 1) {
                        PromptManager.showLoginHistory(records)
                            .takeDelegation(promise)
                    } else {
                        PromptManager.showLoginView().takeDelegation(promise)
                    }
                }
                .otherwise {
                    PromptManager.showLoginView().takeDelegation(promise)
                }
        } else {
            PromptManager.showLoginView().takeDelegation(promise)
        }
        return promise
    }

    /**
     * Tries to log in from the most recent history record without asking the player. A DEVICE
     * record, or an empty history, leads to a device login that reports no success event. Any
     * other platform rejects with CredentialExpiredReason, because that login needs the player.
     */
    private fun loginByLoginHistory(service: LoginService): PromiseInterface<Player> {
        val promise: Promise<Player> = Promise()
        service.getLastLoginHistory()
            .then { loginHistory ->
                when (loginHistory.platform) {
                    RevealedPlatform.DEVICE -> {
                        service.login(
                            Platform.DEVICE,
                            DeviceVerifiedCredentials(),
                            isReportEvent = false
                        )
                            .takeDelegation(promise)
                    }
                    else -> promise.reject(
                        CredentialExpiredReason(
                            "${loginHistory.platform} needs user interaction"
                        )
                    )
                }
            }
            .otherwise { reason ->
                when (reason) {
                    is NoLoginHistoryReason -> {
                        // An empty history is treated like a device record, so a device with no
                        // accounts yet still gets a device login.
                        service.login(
                            Platform.DEVICE,
                            DeviceVerifiedCredentials(),
                            isReportEvent = false
                        )
                            .takeDelegation(promise)
                    }
                    else -> promise.reject(reason)
                }
            }
        return promise
    }

    /**
     * Refresh-token login that reports no success event. Deregistration and missing-user reasons
     * end the attempt and are passed on. Any other failure, such as an expired token, retries
     * through loginByLoginHistory.
     */
    fun silentLogin(): PromiseInterface<Player> {
        val promise: Promise<Player> = Promise()
        loginUsingLastToken(false)
            .then { player ->
                promise.resolve(player)
            }.otherwise { reason ->
                when (reason) {
                    is PlayerAppliedDeregisterReason,
                    is PlayerDeregisteredReason,
                    is UserNotExistReason -> promise.reject(reason)
                    else -> loginByLoginHistory(this).takeDelegation(promise)
                }
            }
        return promise
    }

    fun fetchLoginHistory(): PromiseInterface<Array<LoginHistory>> {
        // An empty cached array counts as not cached, so a device without history goes to the
        // network on every call.
        if (CacheDataManager.loginHistory.isNotEmpty()) {
            return Promise.resolvedPromise(CacheDataManager.loginHistory)
        }

        Globals.trackingKit.logEvent(
            "sdk_account_history_started",
            null,
            Globals.trackingKit.defaultConsumerMdataAndFirebase
        )

        // The history is keyed by the device id, not by a player.
        val urlText = "/device/${Globals.clientInfo.deviceId}/history-accounts"
        return requestApi(urlText, method = HttpMethod.GET)
            .then { json ->
                val loginHistoryList = arrayListOf<LoginHistory>()

                // A reply without history_accounts still resolves, with an empty array. That empty
                // array is cached, and no retrieved event is logged.
                if (json.jsonObject.contains("history_accounts")) {
                    mdebug("------LoginService -> fetchLoginHistory -> then -> has history_accounts")

                    json.jsonObject["history_accounts"]?.jsonArray?.forEach {
                        loginHistoryList.add(LoginHistory(it))
                    }

                    Globals.trackingKit.logEvent(
                        "sdk_account_history_retrieved",
                        null,
                        Globals.trackingKit.defaultConsumerMdataAndFirebase
                    )
                }
                // The cache is overwritten on every successful fetch, and the cached array is the
                // value returned.
                CacheDataManager.loginHistory = loginHistoryList.toTypedArray()
                CacheDataManager.loginHistory
            }.otherwise { reason ->
                val message = reason.message
                // The message is URL-encoded before logging; a null or empty message is replaced
                // with a fixed text.
                val errorReason = if (message.isNullOrEmpty()) "Fetch account history is failed" else urlEncode(message)

                Globals.trackingKit.logEvent(
                    "sdk_account_history_failed",
                    mapOf("error_reason" to errorReason),
                    Globals.trackingKit.defaultConsumerMdataAndFirebase
                )
            }
    }

    fun login(
        platform: Platform,
        credentials: PlatformCredentials,
        thirdUuid: String = "",
        isReportEvent: Boolean = true,
    ): Promise<Player> {
        // The credentials are serialized to JSON and passed through translateJson before being
        // sent as a single form value.
        val data: MutableMap<String, String> = mutableMapOf(
            "platform" to platform.platform,
            "platform_credentials" to PlatformCredentials.translateJson(
                Json.encodeToString(PlatformCredentials.serializer(), credentials)
            ),
            "platform_nickname" to credentials.platformNickname
        )
        if (thirdUuid.isNotEmpty()) {
            data["third_uuid"] = thirdUuid
        }
        // is_launch_login is 1 while Globals.currentPlayerId is empty and 0 otherwise.
        data["is_launch_login"] = if (Globals.currentPlayerId.isEmpty()) "1" else "0"
        Globals.remoteGameConfig?.antiAddictionConfig?.let {
            if (it.isAvailable) {
                // Stored anti-addiction data is sent only when the remote config enables it and
                // the stored string is non-empty. The string is parsed as JSON and re-serialized
                // through AntiAddiction, so a malformed stored value throws here, before any
                // request.
                val antiAddictionData = Globals.persistent.get("anti_addiction_online")
                if (antiAddictionData.isNotEmpty()) {
                    data["anti_addiction_data"] = AntiAddiction(
                        json = Json.parseToJsonElement(antiAddictionData)
                    ).toString()
                }
            }
        }
        val promise = Promise<Player>()
        requestApi("/auth/token", data)
            .then { json ->
                val player = Player(json = json)
                // The promise is resolved before the success listener runs. The listener is
                // skipped when isReportEvent is false, as it is for silent, history and
                // token-verification logins.
                promise.resolve(player)
                if (isReportEvent) {
                    AccountUpdateListener.onLoginSuccess(player, platform)
                }
            }
            .otherwise { reason ->
                promise.reject(reason)
                // The rejection always reaches the caller, but the failure event is logged only
                // while engine.isEnterBack is false.
                if (!engine.isEnterBack) {
                    val message = reason.message
                    val errorReason = if (message.isNullOrEmpty()) "sdk login failed" else urlEncode(message)

                    Globals.trackingKit.logEvent(
                        "sdk_login_failed",
                        mapOf(
                            "login_method" to platform.platform,
                            "error_reason" to errorReason
                        ),
                        Globals.trackingKit.defaultConsumerMdataAndFirebase
                    )
                }
            }

        return promise
    }

    fun loginUsingLastToken(isReportEvent: Boolean = true): PromiseInterface<Player> {
        // An expired stored refresh token rejects at once with RefreshTokenInvalidReason, and no
        // request is made.
        return if (TokenData.last.refreshToken.isExpired()) {
            Promise.rejectedPromise(RefreshTokenInvalidReason("Refresh token expired"))
        } else {
            // The platform saved in TokenData.last is sent with the token, so the server can tell
            // which original login the token belongs to.
            login(
                Platform.REFRESH_TOKEN,
                RefreshTokenVerifiedCredentials(
                    TokenData.last.refreshToken.token,
                    TokenData.last.platform.platform
                ),
                isReportEvent = isReportEvent
            )
        }
    }

    /**
     * Silently log in to a historical account
     */
    private fun loginUsingHistoryRecord(loginHistory: LoginHistory): PromiseInterface<Player> {
        // Only DEVICE records can be logged into without input; other platforms reject with a
        // plain Throwable. Unlike loginByLoginHistory, this device login reports the success
        // event.
        val promise = Promise<Player>()
        when (loginHistory.platform) {
            RevealedPlatform.DEVICE -> {
                login(Platform.DEVICE, DeviceVerifiedCredentials()).takeDelegation(promise)
            }
            else -> {
                promise.reject(Throwable("Not a BG platform to login"))
            }
        }
        return promise
    }

    /**
     * Get the last login record
     */
    private fun getLastLoginHistory(): PromiseInterface<LoginHistory> {
        // An empty history throws NoLoginHistoryReason inside then, which loginByLoginHistory
        // handles in its otherwise branch. Otherwise the first record is taken as the last login.
        return fetchLoginHistory().then { loginHistory ->
            if (loginHistory.isEmpty()) throw NoLoginHistoryReason()
            loginHistory.first()
        }
    }

    fun verifyToken(): PromiseInterface<Player> {
        // Refreshes the current player only when its token has expired. An invalid player, a
        // still-valid player and no player at all each reject with a plain Throwable, so a
        // rejection does not always mean an error.
        val promise = Promise<Player>()
        Globals.currentPlayer?.let {
            when {
                it.isInvalid() -> {
                    promise.reject(Throwable("currentPlayer is invalid"))
                }
                it.isExpired -> {
                    // Uses the current player's own refresh token and platform, not
                    // TokenData.last, and reports no success event.
                    login(
                        Platform.REFRESH_TOKEN,
                        RefreshTokenVerifiedCredentials(
                            it.refreshToken,
                            it.platform.platform
                        ),
                        isReportEvent = false
                    ).takeDelegation(promise)
                }
                else -> promise.reject(Throwable("currentPlayer is valid"))
            }

        } ?: promise.reject(Throwable("currentPlayer is null"))
        return promise
    }
}
