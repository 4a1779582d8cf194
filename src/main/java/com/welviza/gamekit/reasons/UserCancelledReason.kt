/*
 * Throwable built with no message and no fields of its own.
 */
package com.welviza.gamekit.reasons

class UserCancelledReason : Throwable()
