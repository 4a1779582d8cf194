// Stand-in for reCAPTCHA Enterprise (RecaptchaClient)
package com.google.android.recaptcha

interface RecaptchaClient {
    suspend fun execute(action: RecaptchaAction, timeout: Long = 10000L): Result<String>
}
