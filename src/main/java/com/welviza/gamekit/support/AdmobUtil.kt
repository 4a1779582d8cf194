/*
 * Loads a rewarded AdMob ad and shows it as soon as it loads, reporting each stage through a
 * RewardedAdCallback, while init starts the Mobile Ads SDK. createAndLoadRewardedAd makes three
 * checks in order: the remote game config must allow AdMob, options must match the placement and
 * extent with a custom reward, and the reward must have a server id and a role id. A failed check
 * calls onRewardedAdFailed and stops. After loading, the ad gets server-side verification data,
 * full-screen callbacks and a paid-event listener that forwards revenue to tracking, and then it
 * is shown.
 */
package com.welviza.gamekit.support

import android.app.Activity
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.RewardedAdCallback
import com.welviza.gamekit.logging.mdebug
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdmobUtil{
    companion object {
        @JvmStatic
        fun init(
            activity: Activity
        ) {
            // Only the activity is passed, with no completion listener, so callers are not told
            // when setup ends.
            MobileAds.initialize(activity)
        }

        @JvmStatic
        fun createAndLoadRewardedAd(
            adName: String, // ADPlacementName
            extent: String?,
            activity: Activity,
            callback: RewardedAdCallback
        ) {

            // The checks, the loading dialog and the load call run on the main thread, so the
            // failure calls from the checks also happen there.
            CoroutineScope(Dispatchers.Main).launch {
                val udp = GameKitBridge.gameKitCore?.remoteGameConfig
                // 检查远程配置是否允许 AdMob 广告
                if (GameKitBridge.gameKitCore == null || udp == null ||  !udp.admobADAllowed) {
                    val reason =  "UDP admobADAllowed is false"
                    callback.onRewardedAdFailed(reason)
                    return@launch
                }
                // The options depend on both the placement name and the optional extent.
                val admobOpt = GameKitBridge.gameKitCore?.matchedADMobOptions(adName, extent)
                if (admobOpt == null || admobOpt.customReward == null) {
                    val reason =  "$adName is not configured in ODP"
                    callback.onRewardedAdFailed(reason)
                    mdebug(reason)
                    return@launch
                }
                val customReward = admobOpt.customReward;
                // If either id is empty, the request fails before any dialog appears or any ad
                // request is made.
                if (customReward.serverId.isEmpty() || customReward.userRoleId.isEmpty()) {
                    val reason =  "currentGameRole is null"
                    callback.onRewardedAdFailed(reason)
                    return@launch
                }
                mdebug("admobOpt.customRewardString -> ${admobOpt.customRewardString}")

                // 显示 loading
                val loadingDialog = ActivityUtil.showLoadingDialog(activity)
                // 加载广告
                RewardedAd.load(activity, admobOpt.unitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        loadingDialog?.dismiss()
                        callback.onRewardedAdFailed(adError.message)
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        loadingDialog?.dismiss()
                        // Loaded is reported before the ad is shown, so a caller gets loaded
                        // first, then the full-screen events and the reward.
                        callback.onRewardedAdLoaded()

                        // 设置 ServerSideVerify 的 UserId 与 CustomData
                        val builder = ServerSideVerificationOptions.Builder()
                        // AdMob forwards the user id and the custom data to the server-side
                        // verification callback, so a server can credit the reward.
                        builder.setUserId(admobOpt.userId)
                        builder.setCustomData(admobOpt.customRewardString)

                        // 可以设置广告的回调
                        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdShowedFullScreenContent() {
                                callback.onRewardedAdOpened()
                            }

                            override fun onAdDismissedFullScreenContent() {
                                callback.onRewardedAdClosed()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                callback.onRewardedAdFailed("ad show failed ${adError.message}")
                            }
                        }
                        rewardedAd.serverSideVerificationOptions = builder.build()
                        // valueMicros is passed unscaled, so a revenue of 1.5 in currencyCode
                        // arrives as 1500000.0.
                        rewardedAd.setOnPaidEventListener {
                            mdebug("Paid event of value ${it.valueMicros} micro cents in currency ${it.currencyCode} of precision ${it.precisionType} occurred for ad unit ${rewardedAd.adUnitId} from ad network ${rewardedAd.responseInfo.mediationAdapterClassName}.")
                            GameKitBridge.gameKitCore?.trackingKit?.logAdMobRevenue(it.currencyCode, it.valueMicros.toDouble())
                        }
                        // This listener fires only when the user earns the reward, separately from
                        // onRewardedAdClosed.
                        rewardedAd.show(activity) { callback.onRewardedAdReward() }
                    }
                })
            }
        }
    }
}
