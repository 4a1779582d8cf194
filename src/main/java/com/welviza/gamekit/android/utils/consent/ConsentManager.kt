package com.welviza.gamekit.android.utils.consent

import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustThirdPartySharing
import com.google.firebase.analytics.FirebaseAnalytics
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.entities.ConsentConfig
import com.welviza.gamekit.logging.minfo

/**
 * Hands the player's consent (Google consent mode, the EU DMA signals) to Firebase and Adjust.
 */
object ConsentManager {

    /** The CMP settings given at init; the consent form is served from its server domain. */
    var consentConfig: ConsentConfig? = null
        private set

    fun updateFirebaseConsent(analyticsStorage: Boolean, adStorage: Boolean, adUserData: Boolean, adPersonalization: Boolean) {
        val app = GameKitBridge.application ?: return
        fun status(granted: Boolean) =
            if (granted) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
        FirebaseAnalytics.getInstance(app).setConsent(
            mapOf(
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to status(analyticsStorage),
                FirebaseAnalytics.ConsentType.AD_STORAGE to status(adStorage),
                FirebaseAnalytics.ConsentType.AD_USER_DATA to status(adUserData),
                FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to status(adPersonalization)
            )
        )
    }

    /** Adjust's Google DMA granular options: eea, ad_personalization, ad_user_data ("1"/"0"). */
    fun updateAdjustConsent(isEea: Boolean, adUserData: Boolean, adPersonalization: Boolean) {
        fun flag(b: Boolean) = if (b) "1" else "0"
        val sharing = AdjustThirdPartySharing(null)
        sharing.addGranularOption("google_dma", "eea", flag(isEea))
        sharing.addGranularOption("google_dma", "ad_personalization", flag(adPersonalization))
        sharing.addGranularOption("google_dma", "ad_user_data", flag(adUserData))
        Adjust.trackThirdPartySharing(sharing)
    }

    /**
     * Keeps the CMP settings for the consent form. The CMP's own SDK is not part of this build,
     * so no form is shown; the consent given so far (updateFirebaseConsent / updateAdjustConsent)
     * stays in force.
     */
    fun openConsent(application: Application, config: ConsentConfig, applicationProvider: () -> Application) {
        consentConfig = config
        minfo("consent: cmp ${config.cmpId} code ${config.codeId} on ${config.serverDomain} for ${applicationProvider().packageName}")
    }
}
