/*
 * Groups the string keys that name package and client settings as const vals, nested by area:
 * top-level keys, client device fields, attribution channel fields, service domains and
 * per-provider app identifiers. Lookups use only the literal values. Renaming a constant leaves
 * lookups unchanged, but changing a value makes readers address a different entry. The values mix
 * snake_case and camelCase, so each must be copied exactly as written.
 */
package com.welviza.gamekit.storage

object PackageSettingsKey {
    const val GAME_CODE = "game_code"
    const val STORE_CODE = "store_code"
    const val NETWORK_ENVIRONMENT = "network_environment"
    const val NETWORK_OPERATOR = "network_operator"
    const val NETWORK_CLIENT_IP = "client_ip"
    const val ORDER_VERIFICATION_SECRET = "order_verification_secret"
    const val MANUFACTURER = "manufacturer"
    const val DOMAINS = "domain_config"
    const val APPLE_APP_ID = "apple_app_id"

    const val SCREEN = "screen"

    /**
     * Device and app identity keys. Several values are camelCase (osVersion, androidId, jailBreak,
     * deviceId) while the rest are snake_case, so the spelling must match exactly.
     */
    object Client {
        const val OS = "os"
        const val OS_VERSION = "osVersion"
        const val ANDROIDID = "androidId"
        const val JAILBREAK = "jailBreak"
        const val CLIENT_VERSION = "client_version"
        const val CLIENT_BUILD_VERSION = "client_build_version"
        const val SDK_VERSION = "sdk_version"
        const val DEVICE_ID = "deviceId"
        const val PACKAGE_NAME = "package_name"
        const val IDFV = "idfv"
        const val IDFA = "idfa"
        const val ADID = "adid"
        const val DEVICE_BRAND = "device_brand"
        const val DEVICE_MODEL = "device_model"
    }

    /**
     * Open so that Adjust can extend it. Its keys sit in a companion object, so they are reached
     * as Channel.NETWORK and not through the name of a subclass.
     */
    open class Channel {
        companion object {
            const val NETWORK = "network"
            const val CAMPAIGN = "campaign"
            const val ADGROUP = "adgroup"
            const val CREATIVE = "creative"
        }
    }

    /**
     * Redeclares the four Channel keys with the same values so they can be written as
     * Adjust.NETWORK and so on. If the two sets of values ever differed, code reading through
     * Channel and code reading through Adjust would address different entries.
     */
    object Adjust : Channel() {
        const val NETWORK = "network"
        const val CAMPAIGN = "campaign"
        const val ADGROUP = "adgroup"
        const val CREATIVE = "creative"
        /**
         * The keys from here down exist only on Adjust and have no Channel counterpart.
         */
        const val APP_TOKEN = "adjust_app_token"
        const val DEFAULT_TRACKER = "adjust_default_tracker"
    }

    object Google {
        const val RECAPTCHA_SITE_KEY_SIGNUP = "recaptcha_site_key_signup"
        const val RECAPTCHA_SITE_KEY_LOGIN = "recaptcha_site_key_login"
    }

    object Domains {
        const val USER_CENTER = "user_center_domain"
        const val CUSTOMER_API = "customer_api_domain"
        const val CUSTOMER_CENTER = "customer_center_domain"
        const val PAY_CHANNEL = "pay_channel_domain"
        const val WEB_PAGE = "web_gamekit_domain"
        const val PAY_BACK = "pay_back_domain"
        const val SANDBOX_API = "sandbox_api_domain"
        const val SANDBOX_WEB = "sandbox_panel_domain"
        const val MDATA = "mdata_domain"
        const val SURVEY = "survey_domain"
        const val UDP = "udp_domain"
    }

    object Mdata {
        const val MDATA_APP_ID = "mdata_app_id"
        const val MDATA_SECURITY_KEY = "mdata_security_key"
    }

    object Facebook {
        const val APP_ID = "facebook_app_id"
    }

    object VK {
        const val APP_ID = "vk_app_id"
    }

    object Line {
        const val APP_CHANNEL_ID = "line_app_channel_id"
    }

    object Twitter {
        const val TWITTER_CONSUMER_KEY = "twitter_consumer_key"
        const val TWITTER_CONSUMER_SECRET = "twitter_consumer_secret"
    }

    object Admob {
        const val APP_ID = "admob_app_id"
    }

    object Ktplay {
        /**
         * The value of APP_ID ends in _key, not _id; lookups use the value as it is written.
         */
        const val APP_ID = "ktplay_app_key"
        const val APP_SECRET = "ktplay_app_secret"
    }

    object Plug {
        const val CAFE_ID = "plug_cafe_id"
        const val CLIENT_ID = "plug_client_id"
        const val CLIENT_SECRET = "plug_client_secret"
    }

    object Tiktok {
        const val APP_ID = "tiktok_app_id"
        const val CLIENT_KEY = "tiktok_client_key"
    }

    object Qooapp {
        const val QOOAPP_APP_ID = "qooapp_app_id"
        const val QOOAPP_STORE_ID = "qooapp_store_id"
        const val QOOAPP_PUBLIC_KEY = "qooapp_public_key"
    }

    object OneStore {
        const val LICENSE = "onestore_license_key"
    }
}
