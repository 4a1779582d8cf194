/*
 * Resolves production service hosts lazily from the shared domain JSON in Globals and exposes
 * fixed API values. Each host property reads one key on first access and caches the result. A
 * missing key or a JSON null value yields an empty string. Globals.domains must therefore be
 * filled before any property is first read, because later changes are never seen.
 */
package com.welviza.gamekit

import com.welviza.gamekit.entities.contains
import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Production {
    val UDP_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("udp_domain")) {
            // The jsonObject and jsonPrimitive casts throw if domains is not an object or the
            // value is not a primitive; only a present JSON null falls through to the empty
            // string.
            domains.jsonObject["udp_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }
    const val UDP_ROOT_PATH = "/api/v7.0"

    /**
     * Unlike the hosts, this has no empty-string fallback, so callers must handle a null secret.
     */
    val PAY_API_SIGN_SALT: String? by lazy {
        Globals.packageSetting["order_verification_secret"]
    }

    val CUSTOMER_SERVICE_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("customer_center_domain")) {
            domains.jsonObject["customer_center_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    val CUSTOMER_SERVICE_API: String by lazy {
        val domains = Globals.domains
        if (domains.contains("customer_api_domain")) {
            domains.jsonObject["customer_api_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    val PLAYER_PROFILE_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("user_center_domain")) {
            domains.jsonObject["user_center_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    val SURVEY_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("survey_domain")) {
            domains.jsonObject["survey_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    val REPAY_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("pay_back_domain")) {
            domains.jsonObject["pay_back_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    /**
     * Same lookup pattern as the other hosts, keyed by pay_channel_domain.
     */
    val WEB_PAY_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("pay_channel_domain")) {
            domains.jsonObject["pay_channel_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    val WEB_PAGE_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("web_gamekit_domain")) {
            domains.jsonObject["web_gamekit_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    const val PLAYER_TOKEN_WILL_EXP = 120
    const val REFRESH_TOKEN_WILL_EXP = 0
}
