/*
 * Loads and shows AdMob and Audience Network interstitials and Audience Network banners, keeps one
 * shared loading dialog, and sends named events through AdApplication.trackEvent. A show call may
 * open the dialog first; each load callback schedules its dismissal after 300 ms, and a 6-second
 * timer also dismisses it. When an Audience Network ad fails, fallbackToNextAd uses the global
 * fields and globalAdTypeAlternative to try another network. With finishActivity or
 * isForcefullyShow, the calling Activity is closed once the ad is dismissed or fails.
 */
package com.evbelor.ads.library

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.view.ViewGroup
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

object  AdManager {

    /**
     * One dialog shared by every show call; it is rebuilt when a call passes a different context.
     */
    private var progressDialog: Dialog? = null
    private const val INTERSTITIAL_KEY = "intestrialAd"
    private const val BANNER_KEY = "bannerAd"
    /**
     * These lateinit values are read by fallbackToNextAd to rebuild a failed ad on another
     * network; reading one before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var globalscreenName: String
    lateinit var globalAdTypeAlternative: String
    var admobInterstitialId: String? = null
    var admobBannerId: String? = null
    lateinit var globalview: ViewGroup
    lateinit var globalfacebookIntestrial: String
    lateinit var globalfacebookbanner: String
    /**
     * fallbackToNextAd does nothing while this is null.
     */
    private var appContext: Context? = null
    private const val STARTAPP_TYPE = "startapp"
    private const val FACEBOOK_TYPE = "facebook"
    private const val ADMOB_TYPE = "admob"


    /**
     * Loads an AdMob interstitial, shows it as soon as it loads and logs the showed or fail event
     * pair. isForcefullyShow must be exactly true, with null counting as false, to close the
     * Activity after dismissal or on a load failure.
     */
    @JvmStatic
    fun showAdmobInterstitial(context: Context, adID: String, showloading: Boolean, showfirabaseEvent: String, failfirabaseEvent: String, isForcefullyShow: Boolean?){
        if(showloading) {
            showProgressDialog(context)
        }
        com.google.android.gms.ads.interstitial.InterstitialAd.load(context, adID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
                postDismissDialog()
                // With isForcefullyShow the activity closes once the ad is dismissed.
                if (isForcefullyShow == true) {
                    interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            finishActivityContext(context)
                        }
                    })
                }
                // A non-Activity context loads the ad but does not show it here, so no showed
                // event is logged.
                if (context is Activity) {
                    interstitialAd.show(context)
                    logFirebaseEvents("intestrial_total_showed", showfirabaseEvent)
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                postDismissDialog()
                logFirebaseEvents("intestrial_total_fail", failfirabaseEvent)
                if (isForcefullyShow == true) {
                    finishActivityContext(context)
                }
            }
        })
    }

    /**
     * Handler() binds to the Looper of the thread that first initializes AdManager.
     */
    private var handler = Handler()


    private fun runDismissDialogAfterDelay() {
        dismissDialog()
    }
    /**
     * Reuses the shared dialog when it belongs to the same context, otherwise dismisses it and
     * builds a new one, then shows it and caps its time on screen at 6000 ms.
     */
    private fun showProgressDialog(context: Context) {
        if(progressDialog==null)
            progressDialog = AdDialogs.createProgressDialog(context)
        else if(progressDialog?.context!=context) {
            dismissDialog()
            progressDialog = AdDialogs.createProgressDialog(context)
        }
        try {
            if (progressDialog!=null && !progressDialog!!.isShowing) {
                progressDialog?.show()
            }
            // Dismisses after 6 s even if no load callback arrives.
            handler.postDelayed({
                runDismissDialogAfterDelay()
            }, 6000)
        } catch(e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates an Audience Network interstitial and shows it from onAdLoaded. With a non-blank
     * screenname the event names come from buildInterstitialEventName, otherwise successEvent or
     * failEvemt is used. On error without finishActivity it asks fallbackToNextAd for another
     * network; with finishActivity it finishes the Activity instead, and also after dismissal.
     */
    @JvmStatic
    fun showFacebookInterstitial(
        mContext: Context,
        facebookPlacementID: String,
        showloading: Boolean,
        screenname: String,
        successEvent: String,
        failEvemt: String,
        finishActivity: Boolean
    ) {
        val interstitialAd: InterstitialAd = InterstitialAd(mContext, facebookPlacementID)
        if(showloading)
        {
            showProgressDialog(mContext)
        }

        try {
            interstitialAd.setAdListener(object : InterstitialAdListener {
                override fun onInterstitialDismissed(ad: Ad?) {
                    postDismissDialog()
                    if (finishActivity) {
                        finishActivityContext(mContext)
                    }
                }

                override fun onInterstitialDisplayed(ad: Ad?) {
                    postDismissDialog()

                }

                override fun onAdClicked(ad: Ad?) {
                    postDismissDialog()
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    // Facebook Interstitial error handling
                    postDismissDialog()
                    // Fallback and finishing exclude each other: a screen that is being closed
                    // does not load a replacement.
                    if(!finishActivity) {
                        fallbackToNextAd(getFacebookKey(), getInterstitialAdKey())
                    }
                    if (screenname.trim().isNotEmpty()) {
                        logFirebaseEvents("intestrial_total_fail", buildInterstitialEventName(screenname, false, getFacebookKey()))
                    } else {
                        logFirebaseEvents("intestrial_total_fail", failEvemt)
                    }
                    if (finishActivity) {
                        finishActivityContext(mContext)
                    }
                }

                override fun onAdLoaded(ad: Ad?) {
                    postDismissDialog()
                    try {
                        // show is wrapped so that an exception is printed and no showed event is
                        // logged.
                        interstitialAd.show()
                        // Log success event
                        if (screenname.trim().isNotEmpty()) {
                            logFirebaseEvents("intestrial_total_showed", buildInterstitialEventName(screenname, true, getFacebookKey()))
                        } else {
                            logFirebaseEvents("intestrial_total_showed", successEvent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onLoggingImpression(ad: Ad?) {
                    // Optionally track impression
                }
            })
            interstitialAd.loadAd()
        } catch (e: Exception) {
            e.printStackTrace()
            // If setting the listener or loadAd throws, the dialog shown above closes at once
            // instead of after 300 ms.
            dismissDialog()
        }
    }
    private fun finishActivityContext(context: Context) {
        finishActivity(context)
    }
    fun getBannerAdKey(): String {
        return BANNER_KEY
    }
    fun getFacebookKey(): String {
        return FACEBOOK_TYPE
    }

    fun getInterstitialAdKey(): String {
        return INTERSTITIAL_KEY
    }
    private fun finishActivity(context: Context) {
        if(context is Activity)
        {
            context.finish()
        }
    }
    /**
     * Closes the shared dialog only if it is showing; any exception from dismiss is printed, not
     * thrown.
     */
    private fun dismissDialog() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }
        } catch(e:Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Creates a new Handler on each call, bound to the calling thread's Looper, and dismisses
     * after 300 ms.
     */
    private fun postDismissDialog() {
        Handler().postDelayed({
            dismissDialog()
        }, 300)
    }
    /**
     * Sends the total event, then the per-screen event, to AdApplication.trackEvent, skipping
     * blank names; an AdApplication instance must already exist.
     */
    @JvmStatic
    fun logFirebaseEvents(totalEventName: String, screenEventName: String) {
        if (totalEventName.isNotBlank()) {
            AdApplication.getInstance().trackEvent(totalEventName)
        }

        if (screenEventName.isNotBlank()) {
            AdApplication.getInstance().trackEvent(screenEventName)
        }
    }
    /**
     * Example: facebook, home, true gives
     * facebook_intestrial_home_facebook_intestrial_home_sucess, since the prefix appears twice.
     */
    fun buildInterstitialEventName(screen_name: String, isSuccess: Boolean, ad_type: String): String {
        val prefix = "${ad_type}_intestrial_$screen_name"
        return if (isSuccess)
            "${prefix}_${prefix}_sucess"
        else
            "${prefix}_${prefix}_fail"
    }

    /**
     * Same shape for banners: facebook, home, false gives
     * facebook_banner_home_facebook_banner_home_fail.
     */
    fun buildBannerEventName(screen_name: String, isSuccess: Boolean, ad_type: String): String {
        val prefix = "${ad_type}_banner_$screen_name"
        return if (isSuccess)
            "${prefix}_${prefix}_sucess"
        else
            "${prefix}_${prefix}_fail"
    }

    /**
     * Here the prefix appears once: admob, home, true gives admob_reward_home_sucess.
     */
    fun buildRewardEventName(screen_name: String, isSuccess: Boolean, ad_type: String): String {
        val prefix = "${ad_type}_reward_$screen_name"
        return if (isSuccess)
            "${prefix}_sucess"
        else
            "${prefix}_fail"
    }

    /**
     * Adds the 50-dp-high banner view to the container before loading it; BannerAdListener logs
     * the result and asks for a fallback on error.
     */
    fun loadFacebookBanner(viewToAdd: ViewGroup, screenname: String, facebookbanner: String, context: Context) {
        val adView: AdView = AdView(context, facebookbanner, AdSize.BANNER_HEIGHT_50)
        viewToAdd.addView(adView)
        adView.setAdListener(BannerAdListener(screenname))
        adView.loadAd()
    }
    /**
     * Picks a replacement ad on globalAdTypeAlternative after fromType failed. Without appContext
     * it returns at once, and when the alternative is the network that just failed it only
     * dismisses the dialog. The when compares names exactly, unlike the ignoreCase checks, so a
     * differently cased value reaches else.
     */
    fun fallbackToNextAd(fromType: String, failedAdSubType: String) {
        val context = appContext ?: return

        if (fromType.equals(globalAdTypeAlternative, ignoreCase = true)) {
            dismissDialog()
            return
        }

        when (globalAdTypeAlternative) {
            ADMOB_TYPE -> {
                val interstitialId = admobInterstitialId
                val bannerId = admobBannerId
                // Both AdMob ids must be set, even though each branch uses only one of them.
                if (interstitialId != null && bannerId != null) {
                    if (failedAdSubType.equals(BANNER_KEY, ignoreCase = true)) {
                        showAdmobBanner(globalscreenName, context, globalview, bannerId)
                    } else {
                        showStartAppBanner(globalscreenName, context, globalview, interstitialId)
                    }
                }
            }

            STARTAPP_TYPE -> {
                if (failedAdSubType.equals(BANNER_KEY, ignoreCase = true)) {
                    // No StartApp fallback is loaded
                }
            }

            FACEBOOK_TYPE -> {
                val supportsFacebook = globalAdTypeAlternative.equals(FACEBOOK_TYPE, ignoreCase = true)
                // The alternative is used only if some installed package name starts with
                // com.facebook.
                if (supportsFacebook && isFacebookAppInstalled(context)) {
                    if (failedAdSubType.equals(BANNER_KEY, ignoreCase = true)) {
                        loadFacebookBanner(globalview, globalscreenName, globalfacebookbanner, context)
                    } else {
                        // finishActivity is false here, so a further error comes back to this
                        // method and stops at the fromType check, because fromType then equals the
                        // alternative.
                        showFacebookInterstitial(context, globalfacebookIntestrial, true, globalscreenName, "", "", false)
                    }
                }
            }

            else -> {
                dismissDialog()
            }
        }
    }
    /**
     * Scans every installed application's package name for a com.facebook prefix, ignoring case.
     */
    fun isFacebookAppInstalled(context: Context): Boolean {
        val packageName = "com.facebook"
        val packageManager = context.packageManager
        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        return installedApps.any { it.packageName.startsWith(packageName, ignoreCase = true) }
    }

    private fun showAdmobBanner(screenName: String, contexts: Context, view: ViewGroup, admobBannerId: String) {
    }
    private fun showStartAppBanner(screenName: String, contexts: Context, view: ViewGroup, admobInterstitialId: String) {
    }
}
