/*
 * Listener for Audience Network banners that logs banner_total events with a per-screen name and,
 * on error, asks AdManager for a banner on the alternative network; the interstitial callbacks it
 * must implement do nothing.
 */
package com.evbelor.ads.library

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener

class BannerAdListener(private val screenName: String) : InterstitialAdListener {

    override fun onAdLoaded(ad: Ad?) {
        AdManager.logFirebaseEvents(
            "banner_total_showed",
            AdManager.buildBannerEventName(screenName, true, AdManager.getFacebookKey())
        )
    }

    override fun onError(ad: Ad?, error: AdError?) {
        // The fallback is requested before the fail events are logged.
        AdManager.fallbackToNextAd(AdManager.getFacebookKey(), AdManager.getBannerAdKey())
        AdManager.logFirebaseEvents(
            "banner_total_fail",
            AdManager.buildBannerEventName(screenName, false, AdManager.getFacebookKey())
        )
    }

    override fun onAdClicked(ad: Ad?) {

    }

    override fun onInterstitialDismissed(ad: Ad?) {

    }

    override fun onInterstitialDisplayed(ad: Ad?) {

    }

    override fun onLoggingImpression(ad: Ad?) {
        // Log the ad impression if needed
    }
}
