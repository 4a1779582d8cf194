/*
 * Both overloads return silently while GameKitBridge has no application, and the resource overload
 * only resolves the text before delegating to the string overload.
 */
package com.welviza.gamekit.android.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Long toasts on the main thread, from any thread, in GameKit's language.
 */
object ToastUtil {

    fun showL(@StringRes resId: Int) {
        val app = GameKitBridge.application ?: return
        // The string is read from the context LanguageUtil.attachBaseContext returns, not from the
        // application itself.
        showL(LanguageUtil.attachBaseContext(app).getString(resId))
    }

    fun showL(text: String) {
        val app = GameKitBridge.application ?: return
        val show = { Toast.makeText(app, text, Toast.LENGTH_LONG).show() }
        // A toast needs the main looper, so a call from another thread posts the same lambda to a
        // main-looper Handler instead of showing it directly.
        if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
    }
}
