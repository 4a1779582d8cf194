package com.welviza.gamekit.mp

import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Locale

/**
 * The kit's state is touched from the game's thread and from the engine's callbacks: runs [block]
 * as the only SDK code running at that time, and returns its value.
 */
inline fun <T> enforceSdkThreadRun(block: () -> T): T = synchronized(SdkThread) { block() }

object SdkThread

/** URL-encodes [s] as UTF-8 form data. */
fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

/** Seconds since the epoch. */
fun getTimestamp(): Int = (System.currentTimeMillis() / 1000).toInt()

fun getMillisTimestamp(): Long = System.currentTimeMillis()

/** The country of the device's locale, e.g. "US". */
fun deviceCountryCode(): String = Locale.getDefault().country

/** Decimal sum, so 0.1 + 0.2 gives 0.3. */
fun plus(a: Double, b: Double): Double = BigDecimal(a.toString()).add(BigDecimal(b.toString())).toDouble()

enum class RunningPlatform(val value: String) {
    JVM("android"),
    IOS("ios"),
}

fun getPlatform(): RunningPlatform = RunningPlatform.JVM
