/*
 * Resolves stored ad settings for each ad kind, and checks and opens the system accessibility
 * settings. Each getter reads a value through AppPrefs using a weakly held context. It accepts the
 * value only if it is non-blank, differs from a per-kind placeholder word and is not the text
 * null. An accepted value is written into the matching AppPrefs field and returned. Otherwise that
 * field's current value is returned. An exception during the read also falls back to the field, so
 * callers get the last accepted value instead of an error.
 */
package com.evbelor.doubletap.lock.unlock

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.widget.Toast
import java.lang.ref.WeakReference

object AdConfigReader {
    fun getAdType(activityWeakReference: WeakReference<Context?>): String {
        return try {
            // A cleared reference hands null to AppPrefs, and any exception that raises is caught
            // below.
            val adType = AppPrefs.getAdType(activityWeakReference.get())
            // Trimming with it <= ' ' drops spaces and control characters, so an all-whitespace
            // value counts as blank. The comparisons ignore case, so both Null and adtype are
            // rejected.
            if (adType != null && adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("ADTYPE", ignoreCase = true) && !adType.equals("null", ignoreCase = true)) {
                // Caching the accepted value lets a later placeholder, blank or failing read still
                // return it.
                AppPrefs.adType= adType
                return adType
            }
            AppPrefs.adType
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.adType
        }
    }

    /**
     * Same scheme as getAdType, for the fallback type, with placeholder AD_TYPE_ALTERNATIVE and
     * its own cache field.
     */
    fun getAdTypeAlternative(activityWeakReference: WeakReference<Context?>): String {
        return try {
            val adType = AppPrefs.getFallbackAdType(activityWeakReference.get())
            if (adType != null && adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("AD_TYPE_ALTERNATIVE", ignoreCase = true) && !adType.equals(
                    "null", ignoreCase = true
                )
            ) {
                AppPrefs.fallbackAdType=adType
                return  adType;
            }
            AppPrefs.fallbackAdType
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.fallbackAdType
        }
    }

    /**
     * Same scheme for the banner setting, with placeholder BANNER, cached in bannerAdUnitId.
     */
    fun getBannerAdType(activityWeakReference: WeakReference<Context?>): String {
        return try {
            val adType = AppPrefs.getBanner(activityWeakReference.get())
            if (adType != null && adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("BANNER", ignoreCase = true) && !adType.equals(
                    "null", ignoreCase = true
                )
            ) {
                AppPrefs.bannerAdUnitId=adType
                return  adType;
            }
            AppPrefs.bannerAdUnitId
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.bannerAdUnitId
        }
    }

    /**
     * Reads the Facebook banner setting, which setFbBanner writes, and caches it in its own field.
     */
    fun getFacebookBannerAdType(activityWeakReference: WeakReference<Context?>): String {
        return try {
            val adType = AppPrefs.getFbBanner(activityWeakReference.get())
            // Rejects the same BANNER placeholder as getBannerAdType, but caches into a separate
            // field, so the two networks never overwrite each other.
            if (adType != null && adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("BANNER", ignoreCase = true) && !adType.equals(
                    "null", ignoreCase = true
                )
            ) {
                AppPrefs.facebookBannerPlacementId=adType
                return  adType;
            }
            AppPrefs.facebookBannerPlacementId
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.facebookBannerPlacementId
        }
    }

    /**
     * Reads the Facebook interstitial setting, which setFbInterstitial writes, and caches it in its
     * own field.
     */
    fun getFacebookInterstitialAdType(activityWeakReference: WeakReference<Context?>): String {
        return try {
            val adType = AppPrefs.getFbInterstitial(activityWeakReference.get())
            if (adType != null && adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("INTESTRIAL", ignoreCase = true) && !adType.equals(
                    "null", ignoreCase = true
                )
            ) {
                AppPrefs.facebookInterstitialPlacementId=adType
                return  adType;
            }
            AppPrefs.facebookInterstitialPlacementId
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.facebookInterstitialPlacementId
        }
    }

    /**
     * Same scheme for the interstitial setting, cached in interstitialAdUnitId.
     */
    fun getInterstitialAdType(activityWeakReference: WeakReference<Context?>): String {
        return try {
            val adType = AppPrefs.getInterstitial(activityWeakReference.get())
            if (adType != null && adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("INTESTRIAL", ignoreCase = true) && !adType.equals(
                    "null", ignoreCase = true
                )
            ) {
                AppPrefs.interstitialAdUnitId=adType
                return  adType;
            }
            AppPrefs.interstitialAdUnitId
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.interstitialAdUnitId
        }
    }

    fun getRewardAdType(activityWeakReference: WeakReference<Context?>): String {
        return try {
            // Unlike the other getters, this one passes the weak reference itself to AppPrefs
            // rather than the context it holds.
            val adType = AppPrefs.getRewardAd(activityWeakReference)
            if (adType != null && adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("REWARD", ignoreCase = true) && !adType.equals(
                    "null", ignoreCase = true
                )
            ) {
                AppPrefs.rewardAdUnitId=adType
                return  adType;
            }
            AppPrefs.rewardAdUnitId
        } catch (e: Exception) {
            e.printStackTrace()
            AppPrefs.rewardAdUnitId
        }
    }

    /**
     * The toast is shown only after startActivity returns. When no settings screen exists, the
     * exception skips both the screen and the toast.
     */
    fun openAccessibilitySettings(context: Context) {
        try {
            val intent =  Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            // A new-task flag is needed to start an activity from a context that is not an
            // Activity, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Toast.makeText(context,"For Better usage of app please enable ACCESSIBILITY permission",Toast.LENGTH_SHORT).show()
        } catch (e: ActivityNotFoundException) {
            // No accessibility settings screen available; ignore
        }
    }

    /**
     * Returns true only when accessibility is switched on globally and this app's
     * AccessibilityServiceTyping component is among the enabled services.
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        // Builds the package/class form that the enabled-services list uses, e.g. with package
        // name p it is p/com.evbelor.doubletap.lock.unlock.AccessibilityServiceTyping.
        val expectedComponentName =
            context.packageName + "/com.evbelor.doubletap.lock.unlock.AccessibilityServiceTyping"
        val accessibilityEnabled = try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            0
        }
        val colonSplitter =
            TextUtils.SimpleStringSplitter(':')
        if (accessibilityEnabled == 1) {
            val settingValue: String? = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (settingValue == null) return false

            // The list is colon-separated, e.g. a/x.A:b/y.B yields a/x.A then b/y.B. Each entry is
            // compared to the expected name ignoring case.
            colonSplitter.setString(settingValue)
            while (colonSplitter.hasNext()) {
                val accessibilityService: String = colonSplitter.next()
                if (accessibilityService.equals(expectedComponentName, ignoreCase = true)) {
                    return true
                }
            }
        } else {
            return false
        }
        // Reached when no listed service matched.
        return false
    }
}
