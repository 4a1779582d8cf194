/*
 * Maps the SDK's supported languages to short language codes and resolves user input back to an
 * enum value. Empty or unmatched input always falls back to ENGLISH.
 */
package com.welviza.gamekit.globals

enum class Language (var lang: String){
    CHINESE_SIMPLIFIED("zh"),
    ENGLISH ("en"),
    FRENCH ("fr"),
    GERMAN ("de"),
    ITALIAN ("it"),
    JAPANESE ("ja"),
    KOREAN ("ko"),
    PORTUGUESE ("pt"),
    RUSSIAN ("ru"),
    SPANISH ("es"),
    CHINESE_TRADITIONAL ("tw"),
    POLISH ("pl"),
    TURKISH ("tr"),
    DUTCH ("nl"),
    SWEDISH ("sv"),
    GREEK ("el"),
    VIETNAMESE ("vi"),
    THAI ("th");

    companion object {

        /**
         * Matching ignores case because input is lowercased and every code is lowercase. For
         * example, "ZH" gives CHINESE_SIMPLIFIED and "xx" gives ENGLISH.
         */
        fun getEnumByValue(language: String) : Language{
            if (language.isEmpty()){
                return ENGLISH
            }
            values().forEach {
                if (it.lang == language.lowercase()) {
                    return it
                }
            }
            return ENGLISH
        }

        /**
         * Compares against constant names after uppercasing, so "german" gives GERMAN.
         */
        fun getEnumByName(name: String) : Language{
            if (name.isEmpty()){
                return ENGLISH
            }
            values().forEach {
                if (it.name == name.uppercase()) {
                    return it
                }
            }
            return ENGLISH
        }
    }
}
