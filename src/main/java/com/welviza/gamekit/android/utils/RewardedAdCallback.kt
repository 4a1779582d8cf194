/*
 * Listener for a rewarded ad's load, failure, open, reward and close events.
 */
package com.welviza.gamekit.android.utils

interface RewardedAdCallback {
    fun onRewardedAdLoaded()

    fun onRewardedAdFailed(errorMessage: String)

    fun onRewardedAdOpened()

    fun onRewardedAdReward()

    fun onRewardedAdClosed()
}
