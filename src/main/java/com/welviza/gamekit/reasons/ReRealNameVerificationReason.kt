/*
 * Throwable that carries an age beside its message, defaulting to zero.
 */
package com.welviza.gamekit.reasons

class ReRealNameVerificationReason(
    message: String = "",
    val age: Int = 0,
) : Throwable(message)
