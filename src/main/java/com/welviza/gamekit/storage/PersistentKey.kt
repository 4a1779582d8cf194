/*
 * Collects the string keys under which runtime state is persisted, such as tokens, consent status,
 * login times and event logs, with TikTok tracking flags grouped in a nested object.
 */
package com.welviza.gamekit.storage

object PersistentKey {
    /**
     * These two are prefixes, not whole keys: a suffix is added to form one key per logged event.
     */
    const val ADJUST_EVENT_PERSISTENT_KEY_PREFIX = "adjust_event_log_"
    const val MDATA_EVENT_PERSISTENT_KEY_PREFIX = "mdata_event_log_"
    const val TOKEN_DATA = "token_data"
    const val CONSENT_MODE_STATUS = "consent_mode_status"
    const val LAST_LOGIN_TIME_FOR_DEVICE = "last_login_time_for_device"
    const val AGREEMENT_FOR_DEVICE = "agreement_for_device"
    const val ADMOB_REVENUE_FOR_DEVICE = "admob_revenue_for_device"
    const val KTPLAY_REWARD_FOR_MESSAGE_ID = "ktplay_reward_for_message_id"
    const val REMOTE_NOTIFICATIONS = "remote_notifications"
    const val REMOTE_NOTIFICATION_SUBSCRIBE = "remote_notification_subscribe"
    /**
     * Hyphenated like THIRD_PARTY_TOKENS, unlike most values here, so copy it exactly.
     */
    const val PRIORITY_ACCEPT_POLICY = "priority-accept-policy"
    const val PURCHASE_SEV_REPORTED = "purchased_sev_reported"
    const val ONLINE_DATA = "online_data"
    const val THIRD_PARTY_TOKENS = "third-party-tokens"
    const val LAST_PLATFORM = "last_platform"
    const val LAST_PLATFORM_TOKEN = "last_platform_token"
    const val ANTI_ADDICTION_ONLINE = "anti_addiction_online"
    const val PLAYER_TOKEN = "player_token"
    const val MDATA_LATEST_ERROR = "mdata_latest_error"

    object TiktokTracking {
        const val CURRENT_DEVICE_REGISTERED = "tiktok_tracking_current_device_registered"
        const val CREATE_ROLE = "tiktok_tracking_create_role"
        const val ACHIEVE_LEVEL = "tiktok_tracking_achieve_level"
    }
}
