/*
 * Picks a billing class name from the store code and obtains an instance through
 * ClazzUtil.invokeClass. The result is returned as GameKitBilling. Codes match exactly and
 * case-sensitively, so "Google" falls into else and throws.
 */
package com.welviza.gamekit.android.payment

import com.welviza.gamekit.android.utils.ClazzUtil

class AppStoreFactory(private val appStoreCode: String) {

    fun getInstance(): GameKitBilling {
        val billing = when (appStoreCode) {
            "google" -> {
                ClazzUtil.invokeClass("com.welviza.gamekit.support.GoogleBilling")
            }

            "huawei" -> {
                ClazzUtil.invokeClass("com.welviza.gamekit.support.HuaWeiBilling")
            }

            "qooapp" -> {
                ClazzUtil.invokeClass("com.welviza.gamekit.support.QooappBilling")
            }

            "xiaomi" -> {
                ClazzUtil.invokeClass("com.welviza.gamekit.support.XiaoMiBilling")
            }

            "samsung" -> {
                ClazzUtil.invokeClass("com.welviza.gamekit.support.SamsungBilling")
            }

            "onestore" -> {
                ClazzUtil.invokeClass("com.welviza.gamekit.support.OneStoreBilling")
            }

            else -> {
                null
            }
        }
        // This catches both an unknown store code and a null result from invokeClass. Either way
        // it throws "Not support store: <code>".
        if (billing == null) {
            throw Exception("Not support store: $appStoreCode")
        }

        // The `as` cast throws ClassCastException if the created object does not implement
        // GameKitBilling.
        return billing as GameKitBilling
    }
}
