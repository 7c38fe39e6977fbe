/*
 * Loads, caches and shows AdMob rewarded, interstitial and banner ads and Facebook interstitial
 * and banner ads from one process-wide object, using unit ids and network names that configure
 * stores in lateinit fields, so configure must run before any load, show or fallback. Each load
 * function starts a request, and the private callback classes finish it: they store the loaded ad
 * in a shared field, reload full-screen ads after dismissal, and log outcomes through
 * AdManager.logFirebaseEvents. A failed load goes to loadFallbackAd, which tries the network named
 * in globalAdTypeAlternative, and a failure reported by that same network ends the chain. Rewarded
 * loads retry up to maxRetries and can show the ad as soon as it arrives.
 */
package com.evbelor.ads.library

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

object  AdManager2 {
    /**
     * Primary network name; the shown code reads it only in loadFallbackAd's facebook branch,
     * where a startapp primary lets AdMob stand in when the Facebook app is missing. Like every
     * lateinit field here, reading it before configure throws
     * UninitializedPropertyAccessException.
     */
    lateinit var globalAdType: String
    /**
     * Network tried by loadFallbackAd: the re-entry guard compares it case-insensitively, but the
     * when there matches it exactly against admobName, startAppName or facebookName.
     */
    lateinit var globalAdTypeAlternative: String
    lateinit var globaladmobIntestrial: String
    lateinit var  globaladmobBanner: String
    lateinit var  globalfacebookIntestrial: String
    lateinit var  globalfacebookbanner: String
    /**
     * Created once by loadFacebookInterstitial and then reused for every reload and show, so
     * showFacebookInterstitial needs that call to have run first.
     */
    lateinit var globalFacebookIntestrialAd: InterstitialAd
    val admobName = "admob"
    val facebookName = "facebook"
    val startAppName = "startapp"
    /**
     * Subtype tags passed to loadFallbackAd; any subtype other than bannerAdName is handled as an
     * interstitial there.
     */
    private const val interstitialAdName = "intestrialAd"
    private const val bannerAdName = "bannerAd"
    /**
     * Cached AdMob interstitial; non-null means ready to show. The dismiss callback clears it and
     * loadAdmobInterstitial refills it.
     */
    private var admobInterstitial: com.google.android.gms.ads.interstitial.InterstitialAd? = null
    private var showWhenLoaded: Boolean = false
    /**
     * Upper bound on consecutive rewarded-ad load attempts before the load gives up.
     */
    private val maxRetries = 8
     fun isShowWhenLoaded() = showWhenLoaded

    /**
     * The single cached rewarded ad, shared by every reward request; a newer load result
     * overwrites it.
     */
    private var rewardedAd: RewardedAd? = null
    lateinit var globaladmobReward: String
    /**
     * Set by the reward callback during a show and read on dismissal to decide whether sucessBlock
     * runs; it is reset before each show and on each load result.
     */
    private var rewardEarned: Boolean= false
    /**
     * Counts consecutive failed rewarded loads across all requests, not per request; success or
     * giving up resets it to 0.
     */
    private var rewardRetryCount: Int= 0

    /**
     * Calling this again changes the ids used by later loads, but an already created Facebook
     * interstitial keeps the id it was built with.
     */
    fun configure(adType: String,adTypeAlternative: String, admobIntestrial: String,
                  admobBanner: String,facebookIntestrial: String,
                  facebookbanner: String,admobRewardId: String
    ) {
        globalAdType = adType
        globalAdTypeAlternative = adTypeAlternative
        globaladmobIntestrial = admobIntestrial
        globaladmobBanner = admobBanner
        globalfacebookIntestrial = facebookIntestrial
        globalfacebookbanner = facebookbanner
        globaladmobReward = admobRewardId
    }

    /**
     * Full-screen callback for one reward request, carrying that request's blocks so the reload
     * after dismissal reports to the same caller.
     */
    private class RewardDismissCallback(
        private val sucessBlock: () -> Unit,
        private val screenName: String,
        private val activityRefrence:  WeakReference<Activity>,
        private val  loadingBlock: (Boolean) -> Unit,
        private val  noAdCallback: () -> Unit
    ) : FullScreenContentCallback() {
        /**
         * Clearing the cache first keeps isRewardedAdReady false until the reload succeeds;
         * sucessBlock runs only when the reward callback fired during this show.
         */
        override fun onAdDismissedFullScreenContent() {
            rewardedAd = null

            if (rewardEarned) {
                sucessBlock()
            }

            // Next one load for next time
            loadReward(
                screenName,
                activityRefrence,
                sucessBlock,
                loadingBlock,
                noAdCallback,
                false
            )
        }
    }

    /**
     * Receives the result of one RewardedAd.load; showWhenLoadedRef is owned by that request, and
     * its current value is handed to any retry as a plain Boolean.
     */
    private class RewardLoadCallback(
        private val screenName: String,
        private val activityRefrence:  WeakReference<Activity>,
        private val sucessBlock: () -> Unit,
        private val  loadingBlock: (Boolean) -> Unit,
        private val  noAdCallback: () -> Unit,
        private val dismissCallback: RewardDismissCallback,
        private val showWhenLoadedRef: Ref.BooleanRef
    ) : RewardedAdLoadCallback() {

        override fun onAdFailedToLoad(adError: LoadAdError) {
            rewardedAd = null
            // Example with maxRetries 8: failures raise the count to 1 through 7 and each starts
            // another load, and the eighth failure makes it 8, so a request stops after eight
            // attempts in all.
            rewardRetryCount++
            rewardEarned = false

            if (rewardRetryCount < maxRetries) {
                // Retries keep the request's showWhenLoad, so an ad that arrives on a retry is
                // shown at once only when the user asked for it.
                loadReward(
                    screenName,
                    activityRefrence,
                    sucessBlock,
                    loadingBlock,
                    noAdCallback,
                    showWhenLoadedRef.element
                )
            } else {
                // Hides loading before reporting that no ad is available; a background load that
                // nobody waits for reports nothing.
                loadingBlock(false)
                if (showWhenLoadedRef.element) noAdCallback()
                // Resetting here gives the next request the full retry budget.
                rewardRetryCount = 0
            }

            // The failure event is logged for every failed attempt, retries included.
            AdManager.logFirebaseEvents(
                "admob_reward_ad_fail",
                AdManager.buildRewardEventName(
                    screenName,
                    false,
                    admobName
                )
            )
        }

        /**
         * The dismiss callback must be attached before any show so that dismissal pays the reward
         * and reloads; the retry count starts over after any success.
         */
        override fun onAdLoaded(ad: RewardedAd) {
            rewardedAd = ad
            rewardedAd?.setFullScreenContentCallback(dismissCallback)
            rewardEarned = false
            rewardRetryCount = 0

            // Show right away if that was asked for when loading started
            if (showWhenLoadedRef.element && isRewardedAdReady()) {
                // Clearing the flag before showing keeps this request from showing the ad a second
                // time.
                showWhenLoadedRef.element = false
                showRewardAd(screenName, loadingBlock, activityRefrence)
            }
        }
    }


    /**
     * Handles one AdMob interstitial load; the ad is only cached here and shown later by
     * showAdmobInterstitialOrFallback.
     */
    private class InterstitialLoadCallback(
        private val screenName: String,
        private val contextRef: WeakReference<Context>
    ) : InterstitialAdLoadCallback() {

        /**
         * Clears the cache after the user closes the ad, so loadAdmobInterstitial, which skips
         * while an ad is cached, can fetch the next one.
         */
        private class InterstitialDismissCallback(
            private val screenName: String,
            private val contextRef: WeakReference<Context>
        ) : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                admobInterstitial = null
                loadAdmobInterstitial(screenName, contextRef)
            }
        }

        /**
         * The fallback is tried only while the Context is alive; the failure is logged either way.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            contextRef.get()?.let { context ->
                loadFallbackAd(context, admobName, interstitialAdName, screenName)
            }

            AdManager.logFirebaseEvents(
                "admob_intestrial_total_fail",
                AdManager.buildBannerEventName(screenName, false, admobName)
            )
        }

        override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
            admobInterstitial = interstitialAd

            admobInterstitial?.setFullScreenContentCallback(
                InterstitialDismissCallback(screenName, contextRef)
            )
        }
    }

    /**
     * Listener for the shared Facebook interstitial; after a click or a dismissal it reloads that
     * same object so a fresh ad is ready for the next show.
     */
    private class FacebookInterstitialListener(
        private val contextRef: WeakReference<Context>,
        private val screenName: String
    ) : InterstitialAdListener {

        override fun onAdClicked(ad: Ad) {
            globalFacebookIntestrialAd.loadAd()
        }

        /**
         * Failure of the Facebook interstitial hands over to the alternative network if the
         * Context is still alive.
         */
        override fun onError(ad: Ad, adError: AdError) {
            contextRef.get()?.let { context ->
                loadFallbackAd(context, facebookName, interstitialAdName, screenName)
            }

            AdManager.logFirebaseEvents(
                "facebook_banner_total_fail",
                AdManager.buildBannerEventName(screenName, false, facebookName)
            )
        }

        override fun onInterstitialDismissed(ad: Ad) {
            globalFacebookIntestrialAd.loadAd()
        }

        override fun onAdLoaded(ad: Ad?) {}

        override fun onLoggingImpression(ad: Ad?) {}

        override fun onInterstitialDisplayed(ad: Ad?) {}
    }

    /**
     * Listener for one AdMob banner request; it keeps the container and AdView so the banner is
     * inserted only on success.
     */
    private class AdmobBannerListener(
        private val contextRef: WeakReference<Context>,
        private val screenName: String,
        private val view: ViewGroup,
        private val isLargeSize: Boolean?,
        private val adView: com.google.android.gms.ads.AdView
    ) : AdListener() {

        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)

            contextRef.get()?.let { context ->
                loadFallbackAd(context, admobName, bannerAdName, screenName, view, isLargeSize)
            }

            AdManager.logFirebaseEvents(
                totalEventName = "admob_banner_total_fail",
                screenEventName = AdManager.buildBannerEventName(screenName, false, admobName)
            )
        }

        override fun onAdLoaded() {
            super.onAdLoaded()

            // Removing all views first means a successful banner replaces whatever the container
            // held, while a failed load leaves the container as it was.
            view.removeAllViews()
            view.addView(adView)

            AdManager.logFirebaseEvents(
                totalEventName = "admob_banner_total_showed",
                screenEventName = AdManager.buildBannerEventName(screenName, true, admobName)
            )
        }
    }

    /**
     * Listener attached to a Facebook banner AdView; loadFacebookBanner has already put the view
     * into the container, so success is only logged.
     */
    private class FacebookBannerListener(
        private val contextRef: WeakReference<Context>,
        private val screenName: String,
        private val view: ViewGroup,
        private val isLargeSize: Boolean?
    ) : InterstitialAdListener {

        override fun onAdLoaded(ad: Ad) {
            AdManager.logFirebaseEvents(
                "facebook_intestrial_total_showed",
                AdManager.buildBannerEventName(screenName, true, facebookName)
            )
        }

        /**
         * The failed Facebook AdView stays in the container; an AdMob fallback banner removes it
         * only if its own load succeeds.
         */
        override fun onError(ad: Ad, adError: AdError) {
            contextRef.get()?.let { context ->
                loadFallbackAd(context, facebookName, bannerAdName, screenName, view, isLargeSize)
            }

            AdManager.logFirebaseEvents(
                "facebook_intestrial_total_fail",
                AdManager.buildBannerEventName(screenName, false, facebookName)
            )
        }

        override fun onAdClicked(ad: Ad) {}
        override fun onLoggingImpression(ad: Ad) {}
        override fun onInterstitialDisplayed(ad: Ad) {}
        override fun onInterstitialDismissed(ad: Ad) {}
    }


    /**
     * Example: primary admob, alternative facebook, AdMob banner fails, so fromType admob differs
     * from the alternative and the facebook branch runs; with the Facebook app installed it loads
     * a Facebook banner into viewToAdd, and if that also fails, fromType facebook equals the
     * alternative and nothing further loads. The isBanner argument is passed on as the loaders'
     * isLargeSize.
     */
    fun loadFallbackAd(
        context: Context, fromType: String,
        failedAdSubType: String, screenName: String,
        viewToAdd: ViewGroup? = null,
        isBanner: Boolean? = false
    ) {
        // A failure from the alternative network itself matches here and stops, which keeps
        // fallbacks from looping.
        if (!fromType.equals(globalAdTypeAlternative, true)) {
            when (globalAdTypeAlternative) {
                admobName -> {
                    // The AdMob fallback runs only when both AdMob unit ids are configured,
                    // whichever subtype failed.
                    if (globaladmobIntestrial.isNotBlank() && globaladmobBanner.isNotBlank()) {
                        if (failedAdSubType.equals(bannerAdName, true)) {
                            // A banner fallback without a container loads nothing.
                            viewToAdd?.let {
                                loadAdmobBanner(
                                    screenName,
                                    WeakReference(context),
                                    it,
                                    isBanner
                                )
                            }
                        } else {
                            loadAdmobInterstitial(screenName, WeakReference(context))
                        }
                    }
                }

                startAppName -> {
                    if (failedAdSubType.equals(bannerAdName, true)) {

                    }

                }

                facebookName -> {
                    // Facebook ads load here only when AdManager.isFacebookAppInstalled reports the
                    // app. Otherwise AdMob is used, but only when the primary type is startapp.
                    if (!globalAdTypeAlternative.equals(facebookName, true) || !AdManager.isFacebookAppInstalled(
                            context
                        )
                    ) {
                        if (globalAdType.equals(startAppName, true)) {
                            if (failedAdSubType.equals(bannerAdName, true)) {
                                viewToAdd?.let {
                                    loadAdmobBanner(
                                        screenName,
                                        WeakReference(context),
                                        it,
                                        isBanner
                                    )
                                }
                            } else {
                                loadAdmobInterstitial(screenName, WeakReference(context))
                            }

                        } else {
                            if (failedAdSubType.equals(bannerAdName, true)) {

                            }
                        }
                    } else {
                        if (failedAdSubType.equals(bannerAdName, true)) {
                            viewToAdd?.let {
                                loadFacebookBanner(
                                    screenName,
                                    WeakReference(context),
                                    it,
                                    isBanner
                                )
                            }
                        } else {
                            loadFacebookInterstitial(screenName, WeakReference(context))
                        }
                    }
                }
            }
        }
    }
    /**
     * Readiness means only that a loaded ad is cached; it is not checked for expiry here.
     */
    fun isAdmobInterstitialReady(): Boolean {
        return admobInterstitial != null
    }
    fun isRewardedAdReady(): Boolean {
        return rewardedAd != null
    }
    fun isFacebookInterstitialReady(): Boolean {
        // Before the first loadFacebookInterstitial there is no ad object, so the check reports
        // false.
        if (::globalFacebookIntestrialAd.isInitialized) {
            // An invalidated ad cannot be shown; a reload starts and the caller gets false until
            // it is loaded again.
            if (globalFacebookIntestrialAd.isAdInvalidated) {
                globalFacebookIntestrialAd.loadAd()
                return false
            } else {
                return globalFacebookIntestrialAd.isAdLoaded
            }
        }
        return false
    }

     /**
      * Starts one rewarded load; with showWhenLoad true the ad is shown on arrival through
      * RewardLoadCallback, otherwise it only fills the cache for a later showRewardAd.
      */
     fun loadReward(
         screenName: String,
        context:  WeakReference<Activity>,
        sucessBlock: () -> Unit,
         loadingBlock:(Boolean) -> Unit,
         noAdCallback:() -> Unit,
    showWhenLoad:Boolean
    ) {

        // The value is copied into a BooleanRef owned by this one request, so isShowWhenLoaded()
        // never sees it.
        // loadingBlock(true) is called on each attempt that will show the ad, retries included; a
        // background load such as the reload after dismissal shows no loading.
        if (showWhenLoad) loadingBlock(true)

        // Built per request so that the dismissal of any ad loaded here reloads with the same
        // blocks.
        val dismissCallback =
            RewardDismissCallback(sucessBlock,screenName,context,loadingBlock,noAdCallback)

        // Uses an Ad Manager request builder, unlike the interstitial and banner loads, which use
        // AdRequest.
        val adRequest = AdManagerAdRequest.Builder()
            .build()

        // Nothing is loaded for an Activity that is gone.
        RewardedAd.load(
            context.get() ?: return,
            globaladmobReward,
            adRequest,
            RewardLoadCallback(
                screenName,
                context,
                sucessBlock,
                loadingBlock,
                noAdCallback,
                dismissCallback,
                Ref.BooleanRef().apply {
                    // A fresh box per request lets onAdLoaded clear the flag without touching
                    // other requests or the object-level showWhenLoaded.
                    element = showWhenLoad
                }
            )
        )
    }



    /**
     * Does nothing while an ad is cached, so repeated calls never replace a ready interstitial.
     */
    fun loadAdmobInterstitial(screenName: String, context: WeakReference<Context>) {
        if (admobInterstitial == null && context.get() != null) {
            val adRequest = AdRequest.Builder().build()
            com.google.android.gms.ads.interstitial.InterstitialAd.load(
                context.get()!!, globaladmobIntestrial,
                adRequest, InterstitialLoadCallback(screenName, context)
            )
        }
    }

    /**
     * Shows the cached rewarded ad; the reward is paid later by RewardDismissCallback, based on
     * rewardEarned.
     */
    fun showRewardAd(
        screenName: String,
        loadingBlock:(Boolean) -> Unit,
        activityRefrence:  WeakReference<Activity>
    ) {
        // Loading is hidden before showing, and rewardEarned is cleared so a reward from an
        // earlier show cannot carry over.
        loadingBlock(false)
        rewardEarned = false

        // The Activity argument is evaluated only when an ad is cached. Nothing is shown, and the
        // ad stays cached, when that Activity is gone.
        rewardedAd?.show(activityRefrence.get() ?: return) { rewardItem ->
            rewardEarned = true
        }

        AdManager.logFirebaseEvents("admob_reward_ad_show", AdManager.buildRewardEventName(
            screenName,
            true,
            admobName
        ))
    }


    /**
     * Requires loadFacebookInterstitial to have created the ad; callers can check
     * isFacebookInterstitialReady first.
     */
    fun showFacebookInterstitial(screenname: String) {
        globalFacebookIntestrialAd.show()
        AdManager.logFirebaseEvents(
            "facebook_banner_total_showed",
            AdManager.buildBannerEventName(screenname, true, facebookName)
        )
    }

    /**
     * Shows the cached AdMob interstitial when the Activity is alive; otherwise nothing is shown
     * and a load is started so a later call can show it.
     */
    fun showAdmobInterstitialOrFallback(
        screenName: String, weakReference: WeakReference<Activity>,
        weakReferenceContext: WeakReference<Context>
    ) {

        if (weakReference.get() != null && admobInterstitial != null) {
            admobInterstitial?.show(weakReference.get()!!)

            AdManager.logFirebaseEvents(
                "admob_intestrial_total_showed",
                AdManager.buildBannerEventName(screenName, true, admobName)
            )
        } else if (weakReferenceContext.get() != null) {
            loadAdmobInterstitial(screenName, weakReferenceContext)
        }
    }

    /**
     * Size example: isLargeSize true with heightPixels 2000 gives MEDIUM_RECTANGLE, 1600 gives
     * LARGE_BANNER, and 1400 gives BANNER; false or null always gives BANNER.
     */
    fun loadAdmobBanner(
        screenName: String,
        context: WeakReference<Context>,
        view: ViewGroup,
        isLargeSize: Boolean?
    ) {

        if (context.get() != null) {
            // A new AdView is created on each call; it reaches the container only through
            // AdmobBannerListener.onAdLoaded.
            val adView = com.google.android.gms.ads.AdView(context.get()!!)
            adView.adUnitId = globaladmobBanner
            if (isLargeSize == true &&
                (context.get()?.resources?.displayMetrics?.heightPixels
                    ?: 0) > 1820
            ) {
                adView.adSize = com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
            } else {
                if (isLargeSize == true &&
                    (context.get()?.resources?.displayMetrics?.heightPixels ?: 0) > 1500
                ) {
                    adView.adSize = com.google.android.gms.ads.AdSize.LARGE_BANNER
                } else {
                    adView.adSize = com.google.android.gms.ads.AdSize.BANNER
                }
            }
            adView.loadAd(AdRequest.Builder().build())
            // The listener is attached after loadAd is called; on failure it passes the same
            // container and size flag to loadFallbackAd.
            adView.adListener = AdmobBannerListener(context, screenName, view, isLargeSize, adView)
        }

    }

    /**
     * Only the first call creates and loads the ad, so the listener keeps the first caller's
     * screen name and Context for every later event.
     */
    fun loadFacebookInterstitial(screenname: String, mContext: WeakReference<Context>) {
        if (!::globalFacebookIntestrialAd.isInitialized) {
            globalFacebookIntestrialAd = InterstitialAd(mContext.get(), globalfacebookIntestrial)
            globalFacebookIntestrialAd.setAdListener(FacebookInterstitialListener(mContext, screenname))
            globalFacebookIntestrialAd.loadAd()
        }
    }

    /**
     * Sizes follow the same height thresholds as loadAdmobBanner: above 1820 pixels
     * RECTANGLE_HEIGHT_250, above 1500 BANNER_HEIGHT_90, otherwise BANNER_HEIGHT_50, with the
     * larger sizes used only when isLargeSize is true.
     */
    fun loadFacebookBanner(
        screenname: String,
        context: WeakReference<Context>, viewToAdd: ViewGroup, isLargeSize: Boolean?
    ) {

        var adSize = AdSize.BANNER_HEIGHT_50
        if (isLargeSize == true) {
            if ((context.get()?.resources?.displayMetrics?.heightPixels ?: 0) > 1820) {
                adSize = AdSize.RECTANGLE_HEIGHT_250
            } else {
                if ((context.get()?.resources?.displayMetrics?.heightPixels ?: 0) > 1500) {
                    adSize = AdSize.BANNER_HEIGHT_90
                }

            }
        }

        val adView = AdView(context.get(), globalfacebookbanner, adSize)
        // The view is added before loading, so it sits in the container whatever the outcome, and
        // nothing is removed from the container first.
        viewToAdd.addView(adView)
        adView.setAdListener(FacebookBannerListener(context, screenname, viewToAdd, isLargeSize))
        adView.loadAd()
    }
 }
