/*
 * Picks the GameKitBilling implementation for a payment channel type. Six listed types are built
 * from a fully qualified class name through ClazzUtil.invokeClass, and any other type gets a
 * WebBilling.
 */
package com.welviza.gamekit.android.payment

import com.welviza.gamekit.android.utils.ClazzUtil
import com.welviza.gamekit.payment.entities.PayChannelType

class GameKitBillingFactory(private var channelType: PayChannelType) {

    fun getInstance(): GameKitBilling {
        return when (channelType) {
            // The `as` cast throws if the object returned for that name is not a GameKitBilling.
            PayChannelType.GOOGLE -> ClazzUtil.invokeClass("com.welviza.gamekit.support.GoogleBilling") as GameKitBilling
            PayChannelType.QOOAPP -> ClazzUtil.invokeClass("com.welviza.gamekit.support.QooappBilling") as GameKitBilling
            PayChannelType.ONESTORE -> ClazzUtil.invokeClass("com.welviza.gamekit.support.OneStoreBilling") as GameKitBilling
            PayChannelType.HUAWEI -> ClazzUtil.invokeClass("com.welviza.gamekit.support.HuaWeiBilling") as GameKitBilling
            PayChannelType.SAMSUNG -> ClazzUtil.invokeClass("com.welviza.gamekit.support.SamsungBilling") as GameKitBilling
            PayChannelType.XIAOMI -> ClazzUtil.invokeClass("com.welviza.gamekit.support.XiaoMiBilling") as GameKitBilling
            else -> WebBilling()
        }
    }
}
