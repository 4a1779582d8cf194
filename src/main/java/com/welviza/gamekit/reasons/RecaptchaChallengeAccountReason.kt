/*
 * Throwable holding a requestToken and a message, both empty by default.
 */
package com.welviza.gamekit.reasons

class RecaptchaChallengeAccountReason(val requestToken: String = "", message: String = "") : Throwable(message)
