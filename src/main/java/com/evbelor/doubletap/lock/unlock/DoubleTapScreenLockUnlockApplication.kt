/*
 * Starts the app's analytics and ad SDKs, loads ad and update settings from a Firebase Realtime
 * Database node into AppPrefs, and gives screens entry points for interstitial and rewarded ads.
 * onCreate installs a crash handler, then enables Firebase Analytics and configures AdManager2
 * from AdConfigReader. fetchRemoteConfig is called separately with an OnClickListener that is used
 * only as a "continue" callback: it runs after data arrives, the read is cancelled, setup throws,
 * there is no network, or the nine-second timer fires first. The ad methods first check
 * AdPolicy.shouldShowAds or AppPrefs.isAdsShown, then choose a network from AdConfigReader and ask
 * AdManager2 whether an ad is ready.
 */
package com.evbelor.doubletap.lock.unlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View.OnClickListener
import android.widget.Toast
import androidx.multidex.MultiDex
import com.evbelor.ads.library.AdApplication
import com.evbelor.ads.library.AdManager2
import com.evbelor.ads.library.util.VersionUtils
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class DoubleTapScreenLockUnlockApplication :AdApplication() {
    var isReady = false
    /**
     * message, buttonTitle, storeUrl, mandatoryVersion and optionalVersion hold the update prompt
     * for other code to read. fetchRemoteConfig fills the first three with defaults, and any of
     * the five can then be replaced by the "update" section; the two version strings stay empty
     * unless that section supplies them.
     */
    var message=""
    var buttonTitle=""
    var storeUrl=""
    var mandatoryVersion=""
    var optionalVersion=""
    /**
     * lateinit and assigned in onCreate, so trackEvent or logEventWithParams throws
     * UninitializedPropertyAccessException if it is called before onCreate has run.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * These references stay null until fetchRemoteConfig runs with a network available, and the !!
     * calls that follow assume each assignment succeeded.
     */
    private var firebaseDatabase: FirebaseDatabase? = null
    private var rootReference: DatabaseReference? = null
    private var configReference: DatabaseReference? = null
    /**
     * Set to true by onDataChange and markLoadedAndRun. The delayed check in fetchRemoteConfig
     * reads it to decide whether the error toast is still needed.
     */
    private var dataLoaded = false

    /**
     * Shows the Firebase internet error as a short toast and then calls the listener. Any
     * exception from building or showing the toast is caught and printed, so a toast failure never
     * stops the caller from continuing.
     */
    private fun showErrorThenContinue(listener: OnClickListener?) {
            try {
                Toast.makeText(
                    this@DoubleTapScreenLockUnlockApplication,
                    "" + getString(R.string.internet_error_firebase),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }

            // The listener is used as a plain continuation, not as a real click handler, so it
            // gets a null View. Implementations must not touch that argument.
            listener?.onClick(null)

        }

    /**
     * Replaces the default uncaught-exception handler for every thread in the process. After a
     * crash the handler turns both tap services off in AppPrefs and stops whichever service is
     * running, so neither is left enabled or running once the process is gone.
     */
    private fun installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppPrefs.setTapServiceEnabled(this, false)
            AppPrefs.setUnlockServiceEnabled(this, false)
            if (DoubleTapLockService.isRunning) {
                stopService(Intent(this, DoubleTapLockService::class.java))
            }
            if (DoubleTapUnLockService.isRunning) {
                stopService(Intent(this, DoubleTapUnLockService::class.java))
            }
            // The handler does not hand the throwable to any earlier handler. It ends the process
            // directly with exit status 1 once cleanup is done.
            System.exit(1)
        }
    }

    /**
     * Reads the node named by AppPrefs.multiAdsType once and keeps listening, copying each
     * recognised setting into AppPrefs (both the in-memory field and the persisted value) or into
     * the update fields of this class. Every path out ends by calling the listener, so callers can
     * wait on it before moving on.
     */
    fun fetchRemoteConfig(listener: OnClickListener?) {
        try {
            // Defaults are set before the network check, so the update prompt always has text even
            // when offline or when the "update" section is absent. storeUrl is built from this
            // app's packageName.
            message = getString(R.string.update_message)
            buttonTitle =   getString(R.string.update)
            storeUrl = "https://play.google.com/store/apps/details?id=$packageName&hl=en"
            // With no network the listener is called at once and no database listener or timer is
            // set up. AppPrefs keeps whatever values it already held.
            if (!VersionUtils.isNetworkAvailable(this)) {
                VersionUtils.logDebug("got into getFirebasedata no internet")
                listener?.onClick(null)
                return
            }
            firebaseDatabase = FirebaseDatabase.getInstance()
            rootReference = firebaseDatabase!!.reference
            // The data source is a child of the database root keyed by AppPrefs.multiAdsType. A
            // grandchild with that same key is treated as its own section further down.
            configReference = rootReference!!.child(AppPrefs.multiAdsType)
            // If no data arrived within 9 seconds, show an error and go on
            Handler().postDelayed({
                if (!dataLoaded) {
                    // With a null listener the timer does nothing, because showErrorThenContinue
                    // is reached only through let.
                    listener?.let {
                        showErrorThenContinue(it)
                    }
                }
            }, 9000)
            // addValueEventListener stays registered, so onDataChange runs for the first snapshot
            // and again after every later change to the node. Each run re-applies the values and
            // calls markLoadedAndRun again.
            configReference!!.addValueEventListener(object : ValueEventListener {


                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    dataLoaded = true

                    // Children that have their own children are sections: Admob, StartApp,
                    // Facebook, update, and the AppPrefs.multiAdsType key. Leaf children are single
                    // values: MediationType, AlternativeMediationType, serviceAd and
                    // ShowAdsStatus. A key in the wrong form is ignored.
                    for (snapshot in dataSnapshot.children) {


                        // Logs every top-level key and value under the "adstest" tag, whether or
                        // not the key is recognised below.
                        Log.v("adstest", "key " + snapshot.key)
                        Log.v("adstest", "value " + snapshot.value)




                        // Sections such as Admob, StartApp and Facebook are read only in this
                        // branch, and single values such as MediationType only in the else branch.
                        // A key stored in the other form is skipped.
                        if (snapshot.hasChildren()) {


                            // Each Admob child is accepted only if it is non-null, has at least
                            // one character left after trim, and is not the text "null" in any
                            // case. trim { it <= ' ' } removes spaces and control characters, so a
                            // value of "  " trims to length 0 and is skipped, and "NULL" is
                            // rejected by the ignoreCase comparison.
                            if(snapshot.key!=null&&snapshot.key.equals("Admob", ignoreCase = true)) {
                                if (snapshot.value != null) {

                                    if (snapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                        if (!snapshot.value.toString().equals("null", ignoreCase = true)) {

                                            if (snapshot.hasChildren()) {
                                                for (adsSnapshot in snapshot.children) {

                                                    Log.v("adstest", "Admob key " + adsSnapshot.key)
                                                    Log.v("adstest", "Admob  value " + adsSnapshot.value)

                                                    // Each child key is handled in its own try block, so
                                                    // an exception while reading or saving one ad id
                                                    // does not stop the ids after it from being stored.
                                                    try {
                                                        // The "Intestrial" child becomes the AdMob
                                                        // interstitial unit id. It is kept in
                                                        // AppPrefs.interstitialAdUnitId for this process and
                                                        // persisted through setInterstitial for later
                                                        // launches.
                                                        if (adsSnapshot.key!=null&&adsSnapshot.key.equals(
                                                                "Intestrial",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                        if (adsSnapshot.value != null) {
                                                            if (adsSnapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                                                if (!adsSnapshot.value.toString()
                                                                        .equals(
                                                                            "null",
                                                                            ignoreCase = true
                                                                        )
                                                                ) {

                                                                    AppPrefs.interstitialAdUnitId =
                                                                        adsSnapshot.value.toString()

                                                                    AppPrefs.setInterstitial(
                                                                        applicationContext,
                                                                        AppPrefs.interstitialAdUnitId
                                                                    )

                                                                }
                                                            }
                                                        }}

                                                    }catch (e:Exception)
                                                    {
                                                        e.printStackTrace()
                                                    }
                                                    try {
                                                        // "Banner1" is the AdMob banner key, while the
                                                        // Facebook section reads its banner from "Banner".
                                                        if (adsSnapshot.key!=null&&adsSnapshot.key.equals(
                                                                "Banner1",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                        if (adsSnapshot.value != null) {
                                                            if (adsSnapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                                                if (!adsSnapshot.value.toString()
                                                                        .equals(
                                                                            "null",
                                                                            ignoreCase = true
                                                                        )
                                                                ) {

                                                                    AppPrefs.bannerAdUnitId =
                                                                        adsSnapshot.value.toString()
                                                                    AppPrefs.setBanner(
                                                                        applicationContext,
                                                                        AppPrefs.bannerAdUnitId
                                                                    )

                                                                }
                                                            }
                                                        }}

                                                    }catch (e:Exception)
                                                    {
                                                        e.printStackTrace()
                                                    }

                                                    try {
                                                        // The AdMob app id is stored the same way. initAds
                                                        // runs during onCreate and reads from
                                                        // AdConfigReader, so this value does not reach
                                                        // AdManager2.configure in the same run unless
                                                        // something calls initAds again.
                                                        if (adsSnapshot.key!=null&&adsSnapshot.key.equals(
                                                                "AppId",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                        if (adsSnapshot.value != null) {
                                                            if (adsSnapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                                                if (!adsSnapshot.value.toString()
                                                                        .equals(
                                                                            "null",
                                                                            ignoreCase = true
                                                                        )
                                                                ) {

                                                                    AppPrefs.adMobAppId =
                                                                        adsSnapshot.value.toString()
                                                                    AppPrefs.setAppId(
                                                                        applicationContext,
                                                                        AppPrefs.adMobAppId
                                                                    )

                                                                }
                                                            }
                                                        }}

                                                    }catch (e:Exception)
                                                    {
                                                        e.printStackTrace()
                                                    }



                                                    try {
                                                        // The "RewardAd" child becomes the rewarded ad unit
                                                        // id that AdManager2.loadReward and showRewardAd use
                                                        // through AppPrefs.
                                                        if (adsSnapshot.key!=null&&adsSnapshot.key.equals(
                                                                "RewardAd",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                        if (adsSnapshot.value != null) {
                                                            if (adsSnapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                                                if (!adsSnapshot.value.toString()
                                                                        .equals(
                                                                            "null",
                                                                            ignoreCase = true
                                                                        )
                                                                ) {

                                                                    AppPrefs.rewardAdUnitId =
                                                                        adsSnapshot.value.toString()

                                                                    AppPrefs.setRewardAd(
                                                                        applicationContext,
                                                                        AppPrefs.rewardAdUnitId
                                                                    )

                                                                }
                                                            }
                                                        }}

                                                    }catch (e:Exception)
                                                    {
                                                        e.printStackTrace()
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }

                            // Only the "AppId" child of StartApp is read. Its value goes through
                            // the same non-blank and not-"null" checks before it is stored.
                            if(snapshot.key!=null&&snapshot.key.equals("StartApp", ignoreCase = true))
                            {
                                    if (snapshot.value != null) {
                                        if (snapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                            if (!snapshot.value.toString()
                                                    .equals("null", ignoreCase = true)
                                            ) {
                                                if (snapshot.hasChildren()) {
                                                    for (adsSnapshot in snapshot.children) {

                                                        try {
                                                            if (adsSnapshot.key!=null&&adsSnapshot.key.equals(
                                                                    "AppId",
                                                                    ignoreCase = true
                                                                )
                                                            ) {
                                                            if (adsSnapshot.value != null) {
                                                                if (adsSnapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                                                    if (!adsSnapshot.value.toString()
                                                                            .equals(
                                                                                "null",
                                                                                ignoreCase = true
                                                                            )
                                                                    ) {

                                                                        AppPrefs.startAppId =
                                                                            adsSnapshot.value.toString()
                                                                        AppPrefs.setStartAppId(
                                                                            applicationContext,
                                                                            AppPrefs.startAppId
                                                                        )

                                                                    }
                                                                }
                                                            }}

                                                        }catch (e:Exception)
                                                        {
                                                            e.printStackTrace()
                                                        }


                                                    }
                                                }



                                            }
                                        }

                                }
                            }


                            // The Facebook section supplies the interstitial and banner placement
                            // ids, using the same "Intestrial" spelling as the Admob section for
                            // the interstitial key.
                            if(snapshot.key!=null&&snapshot.key.equals("Facebook", ignoreCase = true))
                            {
                                if (snapshot.value != null) {
                                    if (snapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                        if (!snapshot.value.toString()
                                                .equals("null", ignoreCase = true)
                                        ) {
                                            if (snapshot.hasChildren()) {
                                                for (adsSnapshot in snapshot.children) {


                                                    try {
                                                        // The value is stored in
                                                        // facebookInterstitialPlacementId and persisted with
                                                        // setFbInterstitial. showAdIfReady and
                                                        // showAdForScreen later decide through
                                                        // AdManager2.isFacebookInterstitialReady whether it
                                                        // can be shown.
                                                        if (adsSnapshot.key!=null&&adsSnapshot.key.equals(
                                                                "Intestrial",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                        if (adsSnapshot.value != null) {
                                                            if (adsSnapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                                                if (!adsSnapshot.value.toString()
                                                                        .equals(
                                                                            "null",
                                                                            ignoreCase = true
                                                                        )
                                                                ) {

                                                                    AppPrefs.facebookInterstitialPlacementId =
                                                                        adsSnapshot.value.toString()

                                                                    AppPrefs.setFbInterstitial(
                                                                        applicationContext,
                                                                        AppPrefs.facebookInterstitialPlacementId
                                                                    )

                                                                }
                                                            }
                                                        }}

                                                    }catch (e:Exception)
                                                    {
                                                        e.printStackTrace()
                                                    }
                                                    try {
                                                        // The value is stored in facebookBannerPlacementId
                                                        // and persisted with setFbBanner.
                                                        if (adsSnapshot.key!=null&&adsSnapshot.key.equals(
                                                                "Banner",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                        if (adsSnapshot.value != null) {
                                                            if (adsSnapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                                                if (!adsSnapshot.value.toString()
                                                                        .equals(
                                                                            "null",
                                                                            ignoreCase = true
                                                                        )
                                                                ) {

                                                                    AppPrefs.facebookBannerPlacementId =
                                                                        adsSnapshot.value.toString()

                                                                    AppPrefs.setFbBanner(
                                                                        applicationContext,
                                                                        AppPrefs.facebookBannerPlacementId
                                                                    )

                                                                }
                                                            }
                                                        }}

                                                    }catch (e:Exception)
                                                    {
                                                        e.printStackTrace()
                                                    }
                                                }
                                            }


                                        }
                                    }

                                }
                            }

                            if (VersionUtils.hasValue(snapshot)) {
                                // Values from the "update" section replace the defaults only when
                                // VersionUtils.hasValue accepts them. Keys that are missing keep
                                // the values set at the top of this method.
                                if (snapshot.key.equals("update", ignoreCase = true)) for (adsSnapshot in snapshot.children) {

                                    try {
                                        // Versions are kept as the plain text from the database,
                                        // with no parsing. Each of the five update keys has its
                                        // own try block, so one bad child does not stop the rest
                                        // from being read.
                                        if (VersionUtils.hasValue(adsSnapshot)) if (adsSnapshot.key.equals(
                                                "mandatoryVersion",
                                                ignoreCase = true
                                            )
                                        ) mandatoryVersion = adsSnapshot.value.toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    try {
                                        if (VersionUtils.hasValue(adsSnapshot)) if (adsSnapshot.key.equals(
                                                "optionalVersion",
                                                ignoreCase = true
                                            )
                                        ) optionalVersion = adsSnapshot.value.toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    try {
                                        if (VersionUtils.hasValue(adsSnapshot)) if (adsSnapshot.key.equals(
                                                "message",
                                                ignoreCase = true
                                            )
                                        ) message = adsSnapshot.value.toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    try {
                                        // The key is matched as "buttontitile" (ignoring case), so
                                        // a child spelled "buttonTitle" is not picked up.
                                        if (VersionUtils.hasValue(adsSnapshot)) if (adsSnapshot.key.equals(
                                                "buttontitile",
                                                ignoreCase = true
                                            )
                                        ) buttonTitle = adsSnapshot.value.toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    try {
                                        // A "navigationlink" child replaces the default store
                                        // address built from packageName.
                                        if (VersionUtils.hasValue(adsSnapshot)) if (adsSnapshot.key.equals(
                                                "navigationlink",
                                                ignoreCase = true
                                            )
                                        ) storeUrl = adsSnapshot.value.toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }



                            if (VersionUtils.hasValue(snapshot)) {
                                if (snapshot.key.equals(AppPrefs.multiAdsType, ignoreCase = true)) {

                                    var keyValue = ""

                                    for (adsSnapshot in snapshot.children) {

                                        try {
                                            if (VersionUtils.hasValue(adsSnapshot)) if (adsSnapshot.key.equals(
                                                    "keypartone",
                                                    ignoreCase = true
                                                )
                                            ) keyValue = adsSnapshot.value.toString()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                        try {
                                            if (VersionUtils.hasValue(adsSnapshot)) if (adsSnapshot.key.equals(
                                                    "keyparttwo",
                                                    ignoreCase = true
                                                )
                                            ) {


                                                keyValue = keyValue + adsSnapshot.value

                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        } else {

                            // The MediationType value is saved as AppPrefs.adType. On later
                            // launches AdConfigReader.getAdType supplies the value that loadAd,
                            // showAdIfAllowed and the AdManager2.configure call in initAds compare
                            // against.
                            if(snapshot.key!=null&&snapshot.key.equals("MediationType", ignoreCase = true))
                            {
                                if (snapshot.value != null) {

                                if (snapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                    if (!snapshot.value.toString()
                                            .equals("null", ignoreCase = true)
                                    ) {

                                        AppPrefs.adType = snapshot.value
                                            .toString()
                                        AppPrefs.setAdType(applicationContext, AppPrefs.adType)

                                    }
                                }}

                            }

                            // The AlternativeMediationType value is saved as fallbackAdType.
                            // showAdForScreen and initAds read it through
                            // AdConfigReader.getAdTypeAlternative.
                            if(snapshot.key!=null&&snapshot.key.equals("AlternativeMediationType", ignoreCase = true))
                            {
                                if (snapshot.value != null) {

                                    if (snapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                        if (!snapshot.value.toString()
                                                .equals("null", ignoreCase = true)
                                        ) {

                                            AppPrefs.fallbackAdType = snapshot.value
                                                .toString()
                                            AppPrefs.setFallbackAdType(applicationContext, AppPrefs.fallbackAdType)

                                        }
                                    }}

                            }

                            // The serviceAd value is stored both in memory and through
                            // AppPrefs.setServiceAd, after the same non-blank and not-"null"
                            // checks.
                            if(snapshot.key!=null&&snapshot.key.equals("serviceAd", ignoreCase = true))
                            {
                                if (snapshot.value != null) {

                                    if (snapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                        if (!snapshot.value.toString()
                                                .equals("null", ignoreCase = true)
                                        ) {

                                            AppPrefs.serviceAd = snapshot.value
                                                .toString()
                                            AppPrefs.setServiceAd(applicationContext, AppPrefs.serviceAd)

                                        }
                                    }}

                            }
                            // Remote control over whether ads are shown. It applies only if the
                            // user has not had ads removed, so the remote flag can never turn ads
                            // back on after removal.
                            if(snapshot.key!=null&&snapshot.key.equals("ShowAdsStatus", ignoreCase = true))
                            {
                                if (snapshot.value != null) {

                                if (snapshot.value.toString().trim { it <= ' ' }.length > 0) {
                                    if (!snapshot.value.toString()
                                            .equals("null", ignoreCase = true)
                                    ) {
                                        if(!AppPrefs.isAdsRemoved(applicationContext)) {
                                            // Only the exact text "T" turns ads on, because this
                                            // comparison is case-sensitive while key matching is
                                            // not. For example "T" gives true, and "t", "F" or
                                            // "true" all give false.
                                            AppPrefs.adsEnabled = snapshot.value.toString() == "T"
                                            AppPrefs.setAdsShown(
                                                applicationContext,
                                                AppPrefs.adsEnabled
                                            )
                                        }
                                    }
                                }}
                            }
                        }
                    }
                    // Runs after the whole snapshot has been applied, so the listener sees the new
                    // AppPrefs values. It also sets dataLoaded, which stops the timer from showing
                    // the error toast.
                    markLoadedAndRun(listener)
                }

                // A cancelled read shows no toast and continues with the values AppPrefs already
                // had.
                override fun onCancelled(databaseError: DatabaseError) {
                    markLoadedAndRun(listener)
                }
            })
        } catch (e: Exception) {
            // Any exception during setup, such as one from the !! dereferences or the Firebase
            // calls, is printed, and the caller still continues through markLoadedAndRun.
            e.printStackTrace()
            markLoadedAndRun(listener)
        }
    }

    /**
     * The flag is set before the listener runs, so the nine-second timer, if it has not fired yet,
     * finds dataLoaded true and skips the error toast.
     */
    private fun markLoadedAndRun(listener: OnClickListener?) {
        dataLoaded = true
        if (listener != null) {

                listener.onClick(null)


        }
    }

    /**
     * The crash handler is installed before super.onCreate, so a crash during the base
     * AdApplication startup also disables and stops the tap services. Analytics and ads are set up
     * only after the base class has run.
     */
    override fun onCreate() {
        installCrashHandler()
        super.onCreate()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        initAds()
    }
    /**
     * MobileAds.initialize is started on the IO dispatcher with an empty completion callback, and
     * this method does not wait for it. AdManager2.configure runs right away on the calling thread
     * with the seven values AdConfigReader returns at that moment, in the order main type,
     * alternative type, AdMob interstitial, AdMob banner, Facebook interstitial, Facebook banner,
     * reward.
     */
    fun initAds() {
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@DoubleTapScreenLockUnlockApplication) {}
        }
           // Each AdConfigReader call gets its own WeakReference to the application, so the reader
           // does not hold the application strongly.
           AdManager2.configure(AdConfigReader.getAdType(
                WeakReference(this)),
               AdConfigReader.getAdTypeAlternative(
                WeakReference(this)),
            AdConfigReader.getInterstitialAdType(
                WeakReference(this)),
            AdConfigReader.getBannerAdType(
                WeakReference(this)),
            AdConfigReader.getFacebookInterstitialAdType(
                WeakReference(this)),
            AdConfigReader.getFacebookBannerAdType(
                WeakReference(this)),
            AdConfigReader.getRewardAdType(
                WeakReference(this)))
    }
    /**
     * Returns true when ads should not be shown at all, so callers can go ahead without waiting.
     * When ads are allowed it returns true if an AdMob or Facebook interstitial is ready or
     * AdManager2 is in show-when-loaded mode. Otherwise it starts a load and returns false. For
     * example, with ads allowed and nothing ready it calls loadAd and returns false, and a later
     * call may then return true.
     */
    fun isAdAvailable(screenName:String):Boolean
    {
        if (AdPolicy.shouldShowAds(this)) {
            if (AdManager2.isAdmobInterstitialReady() ||
                AdManager2.isFacebookInterstitialReady()||
                AdManager2.isShowWhenLoaded()
            )
            {
                return true

            }
            else
            {
                loadAd(screenName);
                return false
            }

        }
        else
        {
            return true
        }

    }
    /**
     * Starts an interstitial load for the network named by AdConfigReader.getAdType. The StartApp
     * branch does nothing, and any other type value loads nothing.
     */
    fun loadAd(screenName:String)
    {
        if (AdPolicy.shouldShowAds(this)) {
            var adType=
                AdConfigReader.getAdType(WeakReference(this));
            if(adType==AdManager2.admobName)
            {
                AdManager2.loadAdmobInterstitial(screenName,WeakReference(this));
            }
            else if(adType==AdManager2.facebookName)
            {
                AdManager2.loadFacebookInterstitial(screenName,WeakReference(this));
            }
            else if(adType==AdManager2.startAppName)
            {
            }

        }
    }


    /**
     * Gated by AppPrefs.isAdsShown rather than AdPolicy.shouldShowAds. It requests a rewarded ad
     * only when the main type is AdMob, passing false as the last argument. With ads hidden or
     * another ad type, it returns without calling any of the three callbacks.
     */
    fun showAdIfAllowed(
        screenName: String,
        activityRefrence: WeakReference<Activity>,
        sucessBlock: () -> Unit,
        loadingCallback: (Boolean) -> Unit,
        noAdCallback: () -> Unit
    ) {

        if(AppPrefs.isAdsShown(this)) {

            var adType = AdConfigReader.getAdType(WeakReference(this))
            if(adType==AdManager2.admobName) {
                AdManager2.loadReward(
                    screenName,
                    activityRefrence,
                    sucessBlock,
                    loadingCallback,
                    noAdCallback,
                    false
                )
            }
        }
    }
    /**
     * Unlike showAdIfAllowed, it does not check the ad type. If no rewarded ad is loaded yet, it
     * calls loadReward with true as the last argument.
     */
    fun showAdWithCallbacks(
        screenName: String,
        activityRefrence: WeakReference<Activity>,
        sucessBlock: () -> Unit,
        loadingCallback: (Boolean) -> Unit,
        noAdCallback: () -> Unit
    )
    {

        if(AppPrefs.isAdsShown(this)) {

            // When a rewarded ad is already loaded, only loadingCallback is passed on. sucessBlock
            // and noAdCallback are not given to showRewardAd.
            if(AdManager2.isRewardedAdReady())
            {
                // The show is delegated to AdManager2 with the caller's activity reference and
                // loadingCallback.
                AdManager2.showRewardAd(screenName,loadingCallback,activityRefrence);
            }
            else
            {

                AdManager2.loadReward(
                    screenName,
                    activityRefrence,
                    sucessBlock,
                    loadingCallback,
                    noAdCallback,
                    true
                )

            }
        }

    }

    /**
     * Shows whichever interstitial is ready, trying AdMob first, so when both are loaded the
     * Facebook one is left for a later call. If neither is ready it starts a load, unless
     * AdManager2 is in show-when-loaded mode.
     */
    fun showAdIfReady(screenName:String,weakReference:WeakReference<Activity>)
    {

        if (AdPolicy.shouldShowAds(this)) {

            if (AdManager2.isAdmobInterstitialReady()) {
                // Both the activity and the application are passed as weak references, so
                // AdManager2 does not keep either alive.
                AdManager2.showAdmobInterstitialOrFallback(
                    screenName,
                    weakReference,
                    WeakReference(this)
                )

            } else if (AdManager2.isFacebookInterstitialReady()) {
                AdManager2.showFacebookInterstitial(screenName)

            } else if(!AdManager2.isShowWhenLoaded()) {


                loadAd(screenName);
            }

        }

    }



    /**
     * Uses the alternative ad type to choose which network to try first for this screen. If that
     * network has no ad ready, it falls back to showAdIfReady, which tries both networks. For
     * example, with the alternative set to Facebook and only an AdMob interstitial loaded, the
     * Facebook check fails and showAdIfReady shows the AdMob ad.
     */
    fun showAdForScreen(screenName: String, weakReference: WeakReference<Activity>)
    {
        if (AdPolicy.shouldShowAds(this)) {

            var adType = AdConfigReader.getAdTypeAlternative(
                WeakReference(this)
            )


            if(adType==AdManager2.admobName) {

                if (AdManager2.isAdmobInterstitialReady()) {
                    AdManager2.showAdmobInterstitialOrFallback(
                        screenName,
                        weakReference,
                        WeakReference(this)
                    )

                } else  {

                        showAdIfReady(screenName,weakReference);

                }
            }
            else if(adType==AdManager2.facebookName) {
                if (AdManager2.isFacebookInterstitialReady()) {
                    AdManager2.showFacebookInterstitial(screenName)

                } else  {


                    showAdIfReady(screenName,weakReference)
                }
            }
            else if(adType==AdManager2.startAppName) {

                // For StartApp no ad is shown directly. The general path runs only when AdManager2
                // is not already set to show on load.
                if(!AdManager2.isShowWhenLoaded()) {


                    showAdIfReady(screenName, weakReference)
                }
            }


        }
    }



    /**
     * MultiDex.install runs after super.attachBaseContext has set up the base context and before
     * onCreate, so classes in secondary dex files can be loaded by the time onCreate runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * Override from AdApplication that logs the event with no parameters.
     */
    override fun trackEvent(key: String) {
        firebaseAnalytics.logEvent(key,null)
    }

    /**
     * Same as trackEvent, but the bundle is passed to Firebase Analytics as the event's
     * parameters.
     */
    fun logEventWithParams(key: String, bundle: Bundle) {
        firebaseAnalytics.logEvent(key,bundle)
    }
}
