package com.welviza.gamekit.entities

enum class ConnectPlatform(val platform: String) {

    // 양측 계정 정보 선택
    ALL("all"),

    // 양측 계정 중 이메일 정보가 존재하는 계정 선택
    EMAIL("email"),

    // 양측 계정 중 전화번호 정보가 존재하는 계정 선택
    PHONE("phone"),

    // 양측 계정 중 Facebook 플랫폼 인증 정보 선택
    FACEBOOK(Platform.FACEBOOK.platform),

    // 양측 계정 중 apple 플랫폼 인증 정보 선택
    APPLE(Platform.APPLE.platform),

    // 양측 계정 중 Google 플랫폼 인증 정보 선택
    GOOGLE(Platform.GOOGLE.platform),

    // 양측 계정 중 LINE 플랫폼 인증 정보 선택
    LINE(Platform.LINE.platform),

    // 양측 계정 중 Game Center 플랫폼 인증 정보 선택
    GAME_CENTER(Platform.GAME_CENTER.platform),

    // 양측 계정 중 Twitter 플랫폼 인증 정보 선택
    TWITTER(Platform.TWITTER.platform),

    // 양측 계정 중 WeChat 플랫폼 인증 정보 선택
    WECHAT(Platform.WECHAT.platform),

    // 양측 계정 중 Tencent 플랫폼 인증 정보 선택
    TENCENT(Platform.TENCENT.platform),

    // 양측 계정 중 VK 플랫폼 인증 정보 선택
    VK(Platform.VK.platform),

    // 양측 계정 중 QooApp 플랫폼 인증 정보 선택
    QOOAPP(Platform.QOOAPP.platform);

    companion object {
        /**
         * Only the needle is lowercased before the exact comparison, so "Email" or "EMAIL"
         * resolves to EMAIL. An empty or unmatched needle returns default. If two entries share a
         * platform string, the first declared wins.
         */
        fun getEnumByValue(needle: String, default: ConnectPlatform): ConnectPlatform {

            if (hasValue(needle)) {
                for (param in ConnectPlatform.values()) {
                    if (param.platform == needle.lowercase()) {
                        return param
                    }
                }
            }
            return default
        }

        private fun hasValue(needle: String): Boolean {
            // Empty input returns false without scanning, so getEnumByValue falls back to its
            // default.
            if (needle.isEmpty()) {
                return false
            }

            for (param in ConnectPlatform.values()) {
                if (param.platform == needle.lowercase()) {
                    return true
                }
            }
            return false
        }
    }
}
