/*
 * Wraps the account endpoints of the UDP backend: connecting a player, verification codes,
 * passwords, game roles, linked platforms, push subscription, reward verification and account
 * deletion. Each public method sends one request through the inherited requestApi and maps the
 * JSON reply to Boolean, Unit, Player or list results inside a PromiseInterface. Linked platforms
 * are cached in CacheDataManager and served from there until something else replaces the cache.
 * Push subscription and reward claims keep their state in Globals.persistent, so later calls such
 * as reSubscribe or a background verifyKtplayReward resume from what earlier calls stored.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformConnectionInfo
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.RewardExchangeData
import com.welviza.gamekit.entities.SubscribeInfo
import com.welviza.gamekit.entities.SubscribeType
import com.welviza.gamekit.entities.content
import com.welviza.gamekit.entities.contains
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.manager.CacheDataManager
import com.welviza.gamekit.manager.UdpBaseService
import com.welviza.gamekit.tracking.AccountUpdateListener
import com.welviza.gamekit.tracking.TrackingKit
import com.welviza.gamekit.utils.PlatformUtil
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AccountService(engine: GameKitEngineInterface) : UdpBaseService(engine) {
    /**
     * Resolves with the Player built from the reply, or rejects with the request's own error.
     */
    fun connect(
        platform: Platform,
        credentials: PlatformCredentials
    ): PromiseInterface<Player> {
        // The credentials are serialized to JSON and passed through translateJson before sending,
        // so the request carries the translated form rather than the object's fields.
        val translatedCredential =
            PlatformCredentials.translateJson(
                Json.encodeToString(
                    PlatformCredentials.serializer(),
                    credentials
                )
            )
        val promise = Promise<Player>()
        requestApi(
            path = "/player/connect",
            params = mapOf(
                "platform" to platform.platform,
                "platform_credentials" to translatedCredential,
                "platform_nickname" to credentials.platformNickname
            )
        ).then { it ->
            val player = Player(it)
            // The cache reset is called before resolve, and the listener is notified only after
            // resolve, so callers receive the player before any listener work starts.
            CacheDataManager.resetDataOnConnectSuccess()
            promise.resolve(player)
            AccountUpdateListener.onConnectSuccess(player, platform)
        }.otherwise { err ->
            promise.reject(err)
        }
        return promise
    }

    fun activate(playerToken: String): PromiseInterface<Boolean> =
        requestApi(path = "/-/-", params = mapOf("token" to playerToken))
            .then { true }

    fun sendVerificationCode(
        email: String = "",
        phone: String = "",
        codeType: GameKitCore.VerificationCodeType
    ): PromiseInterface<Boolean> =
        requestApi(
            path = "/auth/send-verification-code",
            params = mapOf("verification_code_type" to codeType.typeName, "email" to email, "phone" to phone)
        )
            .then { true }

    /**
     * The first successful call fills CacheDataManager.connectionInfo, and every later call
     * resolves from it without a network request.
     */
    fun fetchConnectedPlatforms(): PromiseInterface<Array<PlatformConnectionInfo>> {
        // The cache counts as present when it is non-null, even if it is empty.
        CacheDataManager.connectionInfo?.also {
            return Promise.resolvedPromise(it)
        }
        return requestApi(
            path = "/player/connected-platforms",
            method = HttpMethod.GET
        ).then { it ->
            getConnectedPlatformsFromResponse(it)
        }
    }

    /**
     * Parses the "result" array into PlatformConnectionInfo entries and caches them. A reply
     * without "result" yields an empty array, and that empty array is cached too, so
     * fetchConnectedPlatforms will not ask the server again.
     */
    private fun getConnectedPlatformsFromResponse(ele: JsonElement): Array<PlatformConnectionInfo> {
        val array = mutableListOf<PlatformConnectionInfo>()
        if (ele.jsonObject.contains("result")) {
            ele.jsonObject["result"]?.jsonArray?.let {
                for (ele in it) {
                    array.add(PlatformConnectionInfo(ele))
                }
            }
        }
        CacheDataManager.connectionInfo = array.toTypedArray()
        return array.toTypedArray()
    }

    /**
     * Returns one entry per login platform, filling uuid and nickname from the connected list. For
     * example, with login platforms [A, B] and only B connected as uuid "u1", the result is [A
     * with empty fields, B with "u1"]. Connected platforms missing from
     * PlatformUtil.loginPlatforms are dropped, and the order follows PlatformUtil.loginPlatforms.
     */
    fun fetchTotalConnectPlatforms(): PromiseInterface<Array<PlatformConnectionInfo>> {
        val promise = Promise<Array<PlatformConnectionInfo>>()
        val defaultArray = supportPlatforms()
        fetchConnectedPlatforms().then { connected ->
            for (connectInfo in connected) {
                // map is used only for its side effect here; it mutates the matching entries of
                // defaultArray in place, and the mapped list it returns is discarded.
                defaultArray.map { info ->
                    if (info.platform == connectInfo.platform) {
                        info.uuid = connectInfo.uuid
                        info.nickname = connectInfo.nickname
                    }
                }
            }
            promise.resolve(defaultArray.toTypedArray())
        }.otherwise {
            promise.reject(it)
        }
        return promise
    }

    /**
     * Builds a fresh list on every call, so the mutations in fetchTotalConnectPlatforms never leak
     * into later calls.
     */
    private fun supportPlatforms(): MutableList<PlatformConnectionInfo> {
        val connectedPlatforms: MutableList<PlatformConnectionInfo> = mutableListOf()
        for (platform in PlatformUtil.loginPlatforms) {
            connectedPlatforms += PlatformConnectionInfo(
                "",
                "",
                platform
            )
        }

        return connectedPlatforms
    }

    /**
     * One PATCH covers both flows: changing the password with the old one, or resetting it with a
     * verification code. The server decides which of the supplied fields it uses.
     */
    fun setPassword(
        verificationCode: String = "",
        codeType: GameKitCore.VerificationCodeType = GameKitCore.VerificationCodeType.EMAIL_CONNECT,
        oldPassword: String = "",
        newPassword: String = ""
    ): PromiseInterface<Player> {
        val promise = Promise<Player>()
        requestApi(
            path = "/player/password",
            params = mapOf(
                "new_password" to newPassword,
                "verification_code" to verificationCode,
                "code_type" to codeType.typeName,
                "old_password" to oldPassword
            ),
            method = HttpMethod.PATCH
        ).then {
            promise.resolve(Player(it))
        }.otherwise {
            // API errors are replaced by the value from getProperReason(), while any other failure
            // is passed on unchanged.
            if (it is UdpApiError) {
                promise.reject(it.getProperReason())
            } else {
                promise.reject(it)
            }
        }
        return promise
    }

    /**
     * The role is copied into a new GameRole through init and sent as that copy's string form.
     */
    fun saveRoleRecord(role: GameRole): PromiseInterface<Unit> =
        requestApi(
            path = "/player/game-role",
            params = mapOf("role" to GameRole("", "").apply { init(role) }.toString())
        ).then { Unit }

    /**
     * Resolves with an empty list when the reply has no "result" array.
     */
    fun fetchGameRoleList(): PromiseInterface<List<GameRole>> =
        requestApi(
            path = "/player/user-roles",
            method = HttpMethod.GET
        ).then { data ->
            mutableListOf<GameRole>().also { array ->
                if (data.contains("result")) {
                    data.jsonObject["result"]?.jsonArray?.forEach {
                        array.add(GameRole(it))
                    }
                }
            }
        }

    fun reportPrivacyAcceptance(): PromiseInterface<Unit> =
        requestApi(
            path = "/player/policy-acceptance",
            method = HttpMethod.PATCH
        ).then {
            Globals.persistent.set("priority-accept-policy", "")
        }

    /**
     * The when is an expression over the enum, so adding a SubscribeType value will not compile
     * until it gets a branch here.
     */
    fun subscribe(type: SubscribeType, deviceToken: String): PromiseInterface<Unit> =
        when (type) {
            SubscribeType.FIREBASE -> firebaseSubscribe(deviceToken)
        }

    /**
     * Replays the stored subscription with its saved token, for example after the app restarts.
     * When nothing is stored, it does nothing.
     */
    fun reSubscribe(from: String = "") {
        // check old token is exist
        mdebug("reSubscribe start $from")
        val subscribed = Globals.persistent.get("remote_notification_subscribe")
        var deviceToken = ""

        if (subscribed.isNotEmpty()) {
            val oldSubscribeInfo = SubscribeInfo(Json.parseToJsonElement(subscribed))
            deviceToken = oldSubscribeInfo.deviceToken
            mdebug("reSubscribe start $from -> ${deviceToken}")
            this.firebaseSubscribe(deviceToken)
        }
    }

    /**
     * Skips the network call when the stored entry says the last report succeeded and equalTo
     * matches the new token; otherwise it posts the token. The outcome is always written back
     * under "remote_notification_subscribe" so that the next call can compare against it.
     */
    private fun firebaseSubscribe(deviceToken: String): PromiseInterface<Unit> {

        // Log for subscribe start
        mdebug("subscribe start")

        val subscribed = Globals.persistent.get("remote_notification_subscribe")
        var oldSubscribeInfo: SubscribeInfo? = null

        if (subscribed.isNotEmpty()) {
            oldSubscribeInfo = SubscribeInfo(Json.parseToJsonElement(subscribed))

            // create new subscribe info
            val newSubscribeInfo = SubscribeInfo(deviceToken, oldSubscribeInfo.isReportSuccess)

            // check is done subscribe already
            if (oldSubscribeInfo.isReportSuccess && oldSubscribeInfo.equalTo(newSubscribeInfo)) {
                // call resolve and break this process
                mdebug("firebase has subscribed")
                return Promise.resolvedPromise<Unit>(Unit)
            }
        }

        // call api
        return requestApi(
            path = "/event/firebase-subscribe",
            params = mapOf(
                "device_token" to deviceToken
            )
        ).then {
            // On success the entry is stored with the success flag set to true, which lets later
            // calls with the same token return early.
            println("[GameKit] firebase has subscribed -> then")

            // save subscribe info and set as success
            Globals.persistent.set(
                "remote_notification_subscribe",
                SubscribeInfo(deviceToken, true).toString()
            )

            //Log api fired
            Globals.trackingKit.logEvent(
                "subscribe",
                mapOf(
                    "type" to "firebase",
                    "token" to deviceToken
                ),
                TrackingKit.TrackingConsumer.MDATA
            )
        }.otherwise {
            //api fail save subscribe info
            Globals.persistent.set(
                "remote_notification_subscribe",
                SubscribeInfo(deviceToken).toString()
            )

        }
    }

    /**
     * In background mode, every persisted entry whose key contains "ktplay_reward_for_message_id"
     * is retried. Otherwise a single claim is sent for the given message and user, without a
     * server id.
     */
    fun verifyKtplayReward(
        gameUserId: String = "",
        messageId: String = "",
        isBackgroundEvent: Boolean = false
    ) {
        if (isBackgroundEvent) {
            // get saved reward exchange data
            val rewardKeys = Globals.persistent.allKeys().filter {
                it.contains("ktplay_reward_for_message_id")
            }
            for (key in rewardKeys) {
                val data =
                    Globals.persistent.get(key).let {
                        RewardExchangeData(it)
                    }
                // Stored entries missing any of message id, server id or game user id are skipped
                // and left in storage.
                if (data.messageId.isNotEmpty() && data.serverId.isNotEmpty() && data.gameUserId.isNotEmpty())
                    verifyRewardExchangeData(data)
            }
        } else {
            verifyRewardExchangeData(
                RewardExchangeData(
                    messageId = messageId,
                    gameUserId = gameUserId
                )
            )
        }
    }

    /**
     * Failures are only logged, so the stored entry stays and can be retried by a later background
     * pass.
     */
    private fun verifyRewardExchangeData(data: RewardExchangeData) {
        requestApi(
            path = "/player/ktplay/activity-exchange",
            params = data.map()
        ).then { element ->
            mdebug(element.toString())
            // "result" may come as a boolean, a number or a yes/on/true style string
            val success =
                if (element.contains("result")) {
                    // Interprets "result" leniently: a JSON boolean is used directly, a number
                    // means true when nonzero, and other text means true only for Y, ON, YES or
                    // TRUE after uppercasing. For example, "yes" gives true, 0 gives false and
                    // "no" gives false.
                    val result = element.jsonObject["result"]
                    result?.jsonPrimitive?.booleanOrNull
                        ?: when {
                            result?.jsonPrimitive?.intOrNull != null -> result.jsonPrimitive.int != 0
                            result?.jsonPrimitive?.contentOrNull != null -> result.content().uppercase() in setOf(
                                "Y",
                                "ON",
                                "YES",
                                "TRUE"
                            )

                            else -> null
                        }
                } else {
                    null
                }
            // Only an explicit true removes the stored claim under "ktplay_reward_for_message_id_"
            // plus the message id. A false or missing result keeps it for the next background
            // retry.
            if (success != null) {
                if (success) {
                    val removeKey = "ktplay_reward_for_message_id_" + data.messageId
                    Globals.persistent.remove(removeKey)
                }
            }
        }.otherwise {
            mdebug(it.message ?: "")

        }
    }

    /**
     * The path carries its own versioned segment, and prefix is overridden, so any path prefix
     * requestApi would otherwise apply is not used here.
     */
    fun accountDeletion(): PromiseInterface<Unit> =
        requestApi(
            path = "/player-api/v7.0/submit-deregister",
            prefix = ""
        ).then { Unit }

    fun revokeAccountDeletion(): PromiseInterface<Unit> =
        requestApi(
            path = "/player-api/v7.0/cancel-deregister",
            prefix = ""
        ).then { Unit }

    /**
     * Resolves with the same lenient "result" reading as reward verification, after printing that
     * value. A missing or unrecognised result resolves as false rather than rejecting.
     */
    fun activateAccount(playerToken: String): PromiseInterface<Boolean> =
        requestApi(
            path = "/player/active",
            params = mapOf(
                "player_token" to playerToken
            ),
            method = HttpMethod.PATCH
        )
            .then {
                println(
                    "it[\"result\"]?: false: ${
                        (if (it.contains("result")) {
                            val result = it.jsonObject["result"]
                            result?.jsonPrimitive?.booleanOrNull
                                ?: when {
                                    result?.jsonPrimitive?.intOrNull != null -> result.jsonPrimitive.int != 0
                                    result?.jsonPrimitive?.contentOrNull != null -> result.content().uppercase() in setOf(
                                        "Y",
                                        "ON",
                                        "YES",
                                        "TRUE"
                                    )

                                    else -> null
                                }
                        } else {
                            null
                        }) ?: false
                    }"
                )
                (if (it.contains("result")) {
                    // This repeats the parse shown in the print above; the value computed here is
                    // the one the promise resolves with.
                    val result = it.jsonObject["result"]
                    result?.jsonPrimitive?.booleanOrNull
                        ?: when {
                            result?.jsonPrimitive?.intOrNull != null -> result.jsonPrimitive.int != 0
                            result?.jsonPrimitive?.contentOrNull != null -> result.content().uppercase() in setOf(
                                "Y",
                                "ON",
                                "YES",
                                "TRUE"
                            )

                            else -> null
                        }
                } else {
                    null
                }) ?: false
            }
}
