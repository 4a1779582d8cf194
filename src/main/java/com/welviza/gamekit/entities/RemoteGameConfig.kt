/*
 * Turns the server's game configuration JSON into mutable settings, each holding a built-in
 * default that stays in place when its key is missing. The secondary constructor reads from
 * element.resultOrSelf() and fills every field in turn. Nested sections are parsed by their own
 * classes: DynamicTerms, NetworkDetectConfig, AntiAddictionConfig, IDFAConfig, LicenceShowConfig
 * and GameTheme. Optional sections become null when absent. Sections that are not nullable keep
 * their default instance. Server strings are mapped onto enums by explicit comparisons. An
 * unmatched value becomes null or the first enum choice, depending on the field.
 */
package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.json.JsonElement

/**
 * The game's configuration from the server (GET /game/{gameCode}/configurations): which login
 * platforms and features are allowed, the anti-addiction, network-detect and IDFA settings, and
 * the look of GameKit's screens.
 */
class RemoteGameConfig() {
    var shouldConfirmAgreement = false
    /**
     * The only flag that starts as true. The constructor also passes true as the fallback for its
     * key, so a configuration without "silence_login_allowed" leaves silent login on.
     */
    var silenceLoginAllowed = true
    var loginHistoryAllowed = false
    var supportAllowed = false
    var isSurveyAllowed = false
    /**
     * Null when the configuration has no "dynamic_terms" child. Callers must then handle there
     * being no agreement links at all.
     */
    var dynamicTerms: DynamicTerms? = null
    /**
     * Not nullable: a missing "network_detect" child keeps this default instance, with its
     * defaults.
     */
    var networkDetectConfig: NetworkDetectConfig = NetworkDetectConfig()
    /**
     * Null when the "anti_addiction" child is absent.
     */
    var antiAddictionConfig: AntiAddictionConfig? = null
    /**
     * Null when the "idfa" child is absent, which differs from an IDFAConfig holding Mode.NONE.
     */
    var idfaConfig: IDFAConfig? = null
    /**
     * Globals.DEFAULT_BATCH_SIZE is both the initial value and the fallback the constructor passes
     * for "mdata_batch_post_size".
     */
    var mdataBatchPostSize: Int = Globals.DEFAULT_BATCH_SIZE
    /**
     * 0.1 is both the initial value and the constructor's fallback for
     * "admob_revenue_report_step".
     */
    var admobRevenueReportStep: Double = 0.1
    var admobADAllowed = false
    /**
     * Null when the key is empty or matches no platform string.
     */
    var recommendLoginPlatform: RevealedPlatform? = null

    var screenshotShareAllowed = false
    var inEuropeanEconomicArea = false
    var isGameStyle = false
    var gameStyleBackgroundURL = ""
    var loginPageLogo = ""
    var ogButtonAllowed = false
    var ktplayAllowed = false
    var plugAllowed = false
    var accountSwitchingAllowed = false
    var securityCenterAllowed = false
    var forumAllowed = false
    /**
     * Null when "password_level" is missing or names neither LOW nor HIGH.
     */
    var passwordLevel: PasswordLevel? = null
    var emailRegistrationVerifyAllowed = false
    var licenceShowConfig: LicenceShowConfig = LicenceShowConfig()
    var gameTheme: GameTheme = GameTheme()
    var emailAllowed = false
    var mobileAllowed = false
    var facebookAllowed = false
    var googleAllowed = false
    var lineAllowed = false
    var twitterAllowed = false
    var vkAllowed = false
    var qooappAllowed = false

    /**
     * Each field is assigned once from its key. Boolean flags not given an explicit fallback take
     * whatever json.bool returns for a missing key.
     */
    constructor(element: JsonElement) : this() {
        val json = element.resultOrSelf()
        shouldConfirmAgreement = json.bool("should_confirm_agreement")
        silenceLoginAllowed = json.bool("silence_login_allowed", true)
        loginHistoryAllowed = json.bool("login_history_allowed")
        supportAllowed = json.bool("support_allowed")
        isSurveyAllowed = json.bool("survey_allowed")
        dynamicTerms = json.child("dynamic_terms")?.let { DynamicTerms(it) }
        json.child("network_detect")?.let { networkDetectConfig = NetworkDetectConfig(it) }
        antiAddictionConfig = json.child("anti_addiction")?.let { AntiAddictionConfig(it) }
        idfaConfig = json.child("idfa")?.let { IDFAConfig(it) }
        mdataBatchPostSize = json.int("mdata_batch_post_size", Globals.DEFAULT_BATCH_SIZE)
        admobRevenueReportStep = json.double("admob_revenue_report_step", 0.1)
        admobADAllowed = json.bool("admob_ad_allowed")
        // Compared exactly against each RevealedPlatform.platform, with no lower-casing: "google"
        // gives GOOGLE, but "Google" or "GOOGLE" give null. An unknown value also gives null
        // rather than the DEVICE fallback that RevealedPlatform.getEnumByValue uses.
        recommendLoginPlatform = json.str("recommend_login_platform").takeIf { it.isNotEmpty() }
            ?.let { p -> RevealedPlatform.values().firstOrNull { it.platform == p } }

        screenshotShareAllowed = json.bool("screenshot_share_allowed")
        inEuropeanEconomicArea = json.bool("in_european_economic_area")
        isGameStyle = json.bool("is_game_style")
        gameStyleBackgroundURL = json.str("game_style_background_url")
        loginPageLogo = json.str("login_page_logo")
        ogButtonAllowed = json.bool("og_button_allowed")
        ktplayAllowed = json.bool("ktplay_allowed")
        plugAllowed = json.bool("plug_allowed")
        accountSwitchingAllowed = json.bool("account_switching_allowed")
        securityCenterAllowed = json.bool("security_center_allowed")
        forumAllowed = json.bool("forum_allowed")
        // Matched case-insensitively against the enum names: "high" or "HIGH" give HIGH, while
        // "medium" or an empty value give null.
        passwordLevel = PasswordLevel.values().firstOrNull { it.name.equals(json.str("password_level"), true) }
        emailRegistrationVerifyAllowed = json.bool("email_registration_verify_allowed")
        // A missing "licence_show" child keeps the default LicenceShowConfig, which is SINGLE.
        json.child("licence_show")?.let { licenceShowConfig = LicenceShowConfig(it) }
        json.child("game_theme")?.let { gameTheme = GameTheme(it) }
        emailAllowed = json.bool("email_allowed")
        mobileAllowed = json.bool("mobile_allowed")
        facebookAllowed = json.bool("facebook_allowed")
        googleAllowed = json.bool("google_allowed")
        lineAllowed = json.bool("line_allowed")
        twitterAllowed = json.bool("twitter_allowed")
        vkAllowed = json.bool("vk_allowed")
        qooappAllowed = json.bool("qooapp_allowed")
    }
}

/**
 * The type strings double as the keys read inside the "dynamic_terms" object.
 */
enum class AgreementType(val type: String) {
    TERMS_OF_SERVICE("terms_of_service"),
    PRIVACY_POLICY("privacy_policy"),
}

/** The agreement pages of the game, by type ("dynamic_terms": {type: url}). */
class DynamicTerms(json: JsonElement) {
    /**
     * Holds one entry per AgreementType, filled with what json.str returns for that key, including
     * for a missing key.
     */
    private val urls: Map<String, String> =
        AgreementType.values().associate { it.type to json.str(it.type) }

    /**
     * An empty URL is reported as null, so callers test for null only.
     */
    fun agreement(type: AgreementType): String? = urls[type.type]?.takeIf { it.isNotEmpty() }
}

enum class PasswordLevel { LOW, HIGH }

enum class LicenceShowType { SINGLE, MERGE }

class LicenceShowConfig() {
    var licenceShowType: LicenceShowType = LicenceShowType.SINGLE

    constructor(json: JsonElement) : this() {
        // Only "merge", in any letter case, gives MERGE. Every other value, including a missing
        // one, gives SINGLE.
        licenceShowType = if (json.str("licence_show_type").equals("merge", true)) LicenceShowType.MERGE else LicenceShowType.SINGLE
    }
}

/** Colours of the game-styled screens. */
class GameTheme() {
    /**
     * A missing "text_button" child keeps these default colours.
     */
    var textButton: TextButton = TextButton()

    constructor(json: JsonElement) : this() {
        json.child("text_button")?.let { textButton = TextButton(it) }
    }

    class TextButton() {
        var textColor: ThemeColor = ThemeColor()

        constructor(json: JsonElement) : this() {
            json.child("text_color")?.let { textColor = ThemeColor(it) }
        }
    }

    class ThemeColor() {
        /**
         * White for light mode and black for dark mode. The constructor passes the current value
         * as the fallback, so a missing "light" or "dark" keeps that colour.
         */
        var light: String = "#FFFFFF"
        var dark: String = "#000000"

        constructor(json: JsonElement) : this() {
            light = json.str("light", light)
            dark = json.str("dark", dark)
        }
    }
}

/** Which network checks run, how often (seconds) and against which targets. */
class NetworkDetectConfig() {
    var pingAllowed = false
    var tracerouteAllowed = false
    /**
     * 600 seconds, ten minutes, for both checks. The constructor keeps it when "ping_frequency" or
     * "traceroute_frequency" is missing.
     */
    var pingFrequency = 600
    var tracerouteFrequency = 600
    /**
     * Defaults of 30 hops and 4 pings, kept when "max_hop" or "ping_count" is missing.
     */
    var maxHop = 30
    var pingCount = 4
    var pingTargetList: List<String> = emptyList()
    var tracerouteTargetList: List<String> = emptyList()

    constructor(json: JsonElement) : this() {
        pingAllowed = json.bool("ping_allowed")
        tracerouteAllowed = json.bool("traceroute_allowed")
        pingFrequency = json.int("ping_frequency", pingFrequency)
        tracerouteFrequency = json.int("traceroute_frequency", tracerouteFrequency)
        maxHop = json.int("max_hop", maxHop)
        pingCount = json.int("ping_count", pingCount)
        // The target lists take whatever json.strList returns. No fallback value is passed.
        pingTargetList = json.strList("ping_targets")
        tracerouteTargetList = json.strList("traceroute_targets")
    }
}

/** When (and whether) to ask for the advertising id. */
class IDFAConfig() {
    enum class Odds { AFTER_START, AFTER_LOGIN }
    enum class Mode { NONE, UDP }

    var mode: Mode = Mode.NONE
    var odds: Odds = Odds.AFTER_START

    constructor(json: JsonElement) : this() {
        // Only "udp" in any case gives UDP, and only "after_login" gives AFTER_LOGIN. Anything
        // else, including a missing key, falls back to NONE and AFTER_START.
        mode = if (json.str("mode").equals("udp", true)) Mode.UDP else Mode.NONE
        odds = if (json.str("odds").equals("after_login", true)) Odds.AFTER_LOGIN else Odds.AFTER_START
    }
}
