/*
 * Extends Error rather than Throwable directly; the message is required, and code defaults to 0.
 */
package com.welviza.gamekit.payment.exceptions

open class InvalidChannelTypeError(override val message: String, open val code: Int = 0) : Error(message)
