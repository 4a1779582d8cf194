package com.welviza.gamekit.android.utils

import android.content.Context

/**
 * Contexts whose resources follow GameKit's current language.
 */
object LanguageUtil {
    fun attachBaseContext(context: Context): Context =
        GameKitContextWrapper.wrap(context, GameKitBridge.currentLanguage.lang)
}
