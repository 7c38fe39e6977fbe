/*
 * Reads an ad type and ids from the launching Intent in onCreate and shows an interstitial through
 * AdManager, which closes this Activity when the ad is dismissed or fails.
 */
package com.evbelor.ads.library

import android.app.Activity
import android.os.Bundle

class AdsLoadingActivity : Activity() {
    private var adType: String? = null
    private var admobId: String? = null
    private var startAppId: String? = null
    private var facebookInterstitialId: String? = null

    private fun loadAndShowAd() {
        adType = intent.getStringExtra("ad_type")
        admobId = intent.getStringExtra("admob_id")
        startAppId = intent.getStringExtra("startapp_id")
        facebookInterstitialId = intent.getStringExtra("facebook_intestrial")

        // Checks run in the order startapp, admob, facebook and match by substring, so an ad_type
        // that names several networks uses the first one that has a non-blank id.
        val isStartApp = adType?.takeIf { it.isNotBlank() }?.contains("startapp") == true && !startAppId.isNullOrBlank()
        if (isStartApp) {
            // Nothing is loaded for StartApp; the activity stays open
            return
        }

        // AdMob Interstitial
        if (adType?.takeIf { it.isNotBlank() }?.contains("admob") == true && !admobId.isNullOrBlank()) {
            // Passing true as the last argument makes AdManager finish this Activity after
            // dismissal or a load failure.
            admobId?.let { id ->
                AdManager.showAdmobInterstitial(this, id, false, "admob_intestrial_service_daily_success", "admob_intestrial_service_daily_fail", true)
            }
            return
        }

        // Facebook Interstitial
        if (adType?.takeIf { it.isNotBlank() }?.contains("facebook") == true && !facebookInterstitialId.isNullOrBlank()) {
            AdManager.showFacebookInterstitial(this, facebookInterstitialId!!, false, "", "facebook intestrial_service_daily_success","facebook intestrial_service_daily_fail", true)
            return
        }

        // No type matched with an id, so there is nothing to show and the Activity closes.
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadAndShowAd()
    }

}
