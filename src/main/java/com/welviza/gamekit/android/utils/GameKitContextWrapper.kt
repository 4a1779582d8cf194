package com.welviza.gamekit.android.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose configuration carries the locale of a language code ("en", "zh", "pt" …).
 */
class GameKitContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, lang: String): ContextWrapper {
            val locale = Locale.forLanguageTag(lang)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            return GameKitContextWrapper(context.createConfigurationContext(config))
        }
    }
}
