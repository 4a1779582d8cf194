package com.welviza.gamekit.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The device's network facts that GameKit reports as package settings (client_ip,
 * network_environment, network_operator).
 */
object NetUtils {

    /** The first non-loopback IPv4 address of an interface that is up; "" when there is none. */
    fun getLocalIp(): String {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** WIFI, MOBILE, ETHERNET, OTHER, or NONE without a connection. */
    fun getNetworkTypeString(): String {
        val app = GameKitBridge.application ?: return "NONE"
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NONE"
        val caps = try {
            cm.getNetworkCapabilities(cm.activeNetwork)
        } catch (e: SecurityException) {
            null
        } ?: return "NONE"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }

    /** The SIM operator's MCC+MNC ("" without a SIM). */
    fun getSimNetworkOperator(): String {
        val app = GameKitBridge.application ?: return ""
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
        return tm.simOperator ?: ""
    }
}
