/*
 * Holds process-wide SDK state in one object: the engine reference, the signed-in player and role,
 * the remote config, the language, and the sandbox and debug flags. Most derived values are
 * computed on each read from gameEngine through PackageSetting and PersistentStorage. Those
 * helpers return "" when no engine is set, so gameEngine should be assigned before anything reads
 * settings. Otherwise values such as clientInfo and trackingKit are built from empty or null data
 * at their first access and keep it.
 */
package com.welviza.gamekit.globals

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.ClientInfo
import com.welviza.gamekit.entities.ExchangeRate
import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.RemoteGameConfig
import com.welviza.gamekit.entities.ThirdPartyTokens
import com.welviza.gamekit.mp.getPlatform
import com.welviza.gamekit.tracking.TrackingKit
import com.welviza.gamekit.utils.ToolFunctionInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object Globals {
    var isSandBox: Boolean = false

    /**
     * True only when a remote config is loaded, no player is held, and the token_data package
     * setting is empty. With no engine, that setting reads as "", so only the first two conditions
     * matter.
     */
    val shouldQuickLogin: Boolean
        get() {
            val gameKitRemoteConfig = remoteGameConfig
            val currentPlayer = currentPlayer
            val tokenData = packageSetting.get("token_data")
            return gameKitRemoteConfig != null && currentPlayer == null && tokenData.isEmpty()
        }

    var currentLanguage: Language = Language.ENGLISH
    const val DEFAULT_BATCH_SIZE = 30

    private var internalDomains: JsonElement? = null

    // The domain config is stored base64-encoded in the package settings.
    val domains: JsonElement
        get() {
            // If a cached value is present it is returned. Otherwise the config is decoded and
            // parsed again on every read. It throws when the engine, its toolFunctions or the
            // decoded result is null. Malformed JSON makes the parser throw.
            return internalDomains ?: this.gameEngine?.toolFunctions
                ?.decodeBase64(packageSetting.get("domain_config"))
                ?.let { Json.parseToJsonElement(it) } ?: throw Throwable("gameEngine is null")
        }
    val environmentVariables: EnvironmentVariables
        get() {
            return EnvironmentVariables.INSTANCE
        }
    val persistent: PersistentStorage by lazy { PersistentStorage() }
    /**
     * The lazy block runs once, so setObserveRole receives whatever currentGameRole holds at first
     * access. This may be null if no role is set yet.
     */
    val trackingKit: TrackingKit by lazy {
        TrackingKit().apply {
            roleUpdateEventListener.setObserveRole(currentGameRole)
        }
    }
    val packageSetting: PackageSetting = PackageSetting()
    var isDebug: Boolean = false

    /**
     * Reuses one cached instance but refreshes its language, adid and idfa on every read. Its
     * other fields stay as captured when first built.
     */
    val clientInfo: ClientInfo get() {
        cachedClientInfo.setGameLanguage(currentLanguage.lang)
        cachedClientInfo.setAdid(packageSetting.get(key = "adid"))
        cachedClientInfo.setIdfa(packageSetting.get(key = "idfa"))
        return cachedClientInfo
    }

    /**
     * Built on first access only. Any setting that is unavailable at that moment stays "" for the
     * rest of the process.
     */
    private val cachedClientInfo: ClientInfo by lazy {
        ClientInfo(
            gameCode = packageSetting.get("game_code"),
            storeCode = packageSetting.get("store_code"),
            deviceId = packageSetting.get("deviceId"),
            packageName = packageSetting.get("package_name"),
            mdataVersion = "8.0.4",
            platform = getPlatform().value,
            osVersion = packageSetting.get("osVersion"),
            idfa = packageSetting.get("idfa"),
            idfv = packageSetting.get("idfv"),
            deviceModel = packageSetting.get("device_model"),
            deviceBrand = packageSetting.get("device_brand"),
            clientVersion = packageSetting.get("client_version"),
            clientBuildVersion = packageSetting.get("client_build_version"),
            gameLanguage = currentLanguage.lang,
            fingerPrint = packageSetting.get("jailBreak"),
            adid = packageSetting.get("adid"),
            androidId = packageSetting.get("androidId")
        )
    }


    /**
     * Yields "" rather than null when no player is held. The role and server getters below follow
     * the same rule.
     */
    val currentPlayerId: String get() {
        return currentPlayer?.playerId ?: ""
    }

    val currentRoleId: String get() {
        return currentGameRole?.roleID ?: ""
    }

    val currentServerId: String get() {
        return currentGameRole?.serverID ?: ""
    }

    /**
     * Always drops the in-memory player and role. The stored token is erased only for an invalid
     * refresh token, and that write does nothing if no engine is set.
     */
    fun clearPlayerWhenTokenInvalid(isRefreshTokenInvalid: Boolean = false) {
        currentPlayer = null
        currentGameRole = null
        if (isRefreshTokenInvalid) {
            persistent.set("token_data", "")
        }
    }

    var gameEngine: GameKitEngineInterface? = null
    var exchangeRate: ExchangeRate? = null
    var currentGameRole: GameRole? = null
    var currentPlayer: Player? = null
    var remoteGameConfig: RemoteGameConfig? = null
    val toolFunctions: ToolFunctionInterface?
        get() = gameEngine?.toolFunctions
    val sessionNameList: List<String> = listOf(
        "89", "56789", "bcdefgh", "CDEFGHIJ", "TUVWXYZ",
        "jklmn", "jklmnopqr", "123456789", "3456789", "KLMNOP",
        "1234567", "34567", "6789", "bcdefghijk", "45678",
        "tuvwxyz"
    )
    /**
     * Falls back to DEFAULT_BATCH_SIZE (30) when no remote config is loaded.
     */
    val mdataBatchPostSize: Int
        get() = remoteGameConfig?.mdataBatchPostSize ?: DEFAULT_BATCH_SIZE
    /**
     * Reads and parses the stored JSON on every access. An absent key gives "" and so null, while
     * malformed JSON throws from the parser.
     */
    val thirdPartyTokens: ThirdPartyTokens?
        get() {
            val thirdPartyTokensString =
                persistent.get("third-party-tokens")
            if (thirdPartyTokensString.isNotEmpty()) {
                return ThirdPartyTokens(Json.parseToJsonElement(thirdPartyTokensString))
            }
            return null
        }
    var enableSandboxLogCollect: Boolean = true
    var purchasedReachedLevelMoney: Double = 4.99

}
