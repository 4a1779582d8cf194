// Stand-in for reCAPTCHA Enterprise (RecaptchaAction)
package com.google.android.recaptcha

class RecaptchaAction private constructor(val action: String) {
    companion object {
        @JvmField val LOGIN = RecaptchaAction("login")
        @JvmField val SIGNUP = RecaptchaAction("signup")

        @JvmStatic fun custom(customAction: String) = RecaptchaAction(customAction)
    }

    override fun toString() = action
}
