// Stand-in for reCAPTCHA Enterprise (Recaptcha): no reCAPTCHA service; execute answers the token a run or test set in `token`, else it fails
package com.google.android.recaptcha

import android.app.Application

object Recaptcha {
    /** The token execute() answers; null makes it fail, as when the service can't be reached. */
    @JvmStatic
    @Volatile
    var token: String? = null

    /** The actions executed, for tests. */
    @JvmField
    val executed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    suspend fun getClient(application: Application, siteKey: String, timeout: Long = 10000L): Result<RecaptchaClient> =
        Result.success(object : RecaptchaClient {
            override suspend fun execute(action: RecaptchaAction, timeout: Long): Result<String> {
                executed.add(action.action)
                val t = token
                return if (t != null) Result.success(t) else Result.failure(Exception("reCAPTCHA is not reachable"))
            }
        })
}
