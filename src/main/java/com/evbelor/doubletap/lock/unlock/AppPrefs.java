/*
 * Persists the app's ad identifiers, ad-type choices, rating state and feature flags in one
 * private SharedPreferences file, "DoubleTap_ScreenLock_Appz", through static getter and setter
 * pairs. Each reading method except isAdsAllowed opens the file, reads one key with its own fixed
 * default, and falls back to a value chosen in code when the context is null, so a null context
 * and an unset key can give different answers. Each setter writes one key and commits it at once,
 * and does nothing for a null context. A getter sees a setter's value only when both use the exact
 * same key string. The public static fields are in-memory values kept apart from the file.
 */
package com.evbelor.doubletap.lock.unlock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class AppPrefs {

	/**
	 * Public mutable static values shared across the process; no method here reads or writes them,
	 * changing one does not touch the preferences file, and no setter updates them.
	 */
	public static String adType = "admob";
	public static String fallbackAdType = "facebook";
	public static String bannerAdUnitId = "";
	public static String interstitialAdUnitId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
	public static String rewardAdUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
	public static String adMobAppId = "YOUR_ADMOB_APP_ID";
	public static String startAppId = "YOUR_STARTAPP_APP_ID";
	public static String serviceAd = "F";
	public static String multiAdsType = "MultiAds";
	public static String facebookBannerPlacementId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
	public static String facebookInterstitialPlacementId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";

	/**
	 * Boxed Boolean, so it can hold null; unboxing a null value in a condition throws
	 * NullPointerException.
	 */
	public static Boolean adsEnabled = true;

	/**
	 * Answers true for every context, null included, without opening the preferences file.
	 */
	public static boolean isAdsAllowed(Context context) {
		return true;
	}

	/**
	 * Answers true only when "ads_removed_bought" is stored as true; an unset key or a null
	 * context both give false.
	 */
	public static boolean isAdsRemoved(Context context) {

		boolean isAdsRemoved = false;

		if (context != null) {
			// getSharedPreferences returns the same shared instance for this name within the
			// process, and MODE_PRIVATE limits the file to this app, so every method here works on
			// one common store.
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			isAdsRemoved = appPreferences
					.getBoolean("ads_removed_bought", false);
		}

		return isAdsRemoved;
	}

	/**
	 * Reads "ADTYPE", which setAdType writes. An unset key gives this method's own string default,
	 * not the value of the static adType field; a null context gives an empty string.
	 */
	public static String getAdType(Context context) {

		String adType = "";

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adType = appPreferences
					.getString(
							"ADTYPE",
							"facebook"
					);
		}
		return adType;
	}

	/**
	 * Reads "AD_TYPE_ALTERNATIVE", the key setFallbackAdType writes. An unset key gives "startapp";
	 * a null activity or context gives "".
	 */
	public static String getFallbackAdType(Context context) {

		String adType = "";

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adType = appPreferences
					.getString(
							"AD_TYPE_ALTERNATIVE",
							"startapp"
					);
		}
		return adType;
	}
	/**
	 * Reads the integer "IS_APP_RATED_COUNT" that setAppRatedCount writes, 0 when unset. It takes
	 * an Activity while the setter takes a Context; a null activity also gives 0.
	 */
	public static int getAppRatedCount(Activity activity) {

		int appRated = 0;

		if (activity != null) {
			SharedPreferences appPreferences = activity
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			appRated = appPreferences
					.getInt(
							"IS_APP_RATED_COUNT",
							0
					);
		}

		return appRated;
	}
	
	/**
	 * Reads "IS_APP_RATED", which setAppRated writes; false when unset or when the activity is
	 * null.
	 */
	public static boolean isAppRated(Activity activity) {

		boolean appRated = false;

		if (activity != null) {
			SharedPreferences appPreferences = activity
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			appRated = appPreferences
					.getBoolean(
							"IS_APP_RATED",
							false
					);
		}

		return appRated;
	}

	/**
	 * Reads "BANNER", written by setBanner; an empty string when unset or for a null context.
	 */
	public static String getBanner(Context context) {
		String adType = "";

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adType = appPreferences
					.getString(
							"BANNER",
							""
					);
		}
		return adType;
	}

	/**
	 * Both an unset key and a null context give true, so the answer stays true until
	 * setNotificationDisplayed stores false.
	 */
	public static boolean isNotificationDisplayed(Context context) {

		boolean isNotificationDisplayed = true;

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			isNotificationDisplayed = appPreferences
					.getBoolean(
							"DISPLAY_NOTIFICATION",
							true
					);
		}
		return isNotificationDisplayed;
	}

	/**
	 * Reads the key spelled "INTESTRIAL", the same spelling setInterstitial writes; renaming it in
	 * only one of the two places would leave stored values unreachable.
	 */
	public static String getInterstitial(Context context) {

		String adType = "";

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adType = appPreferences
					.getString(
							"INTESTRIAL",
							""
					);
		}
		return adType;
	}

	/**
	 * Takes a weak reference, unlike the other getters. A cleared reference gives "", as a null
	 * context does.
	 */
	public static String getRewardAd(WeakReference<Context> context) {

		String adType = "";

		if (context != null && context.get() != null) {
			SharedPreferences appPreferences = context.get()
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adType = appPreferences
					.getString(
							"RewardAd",
							""
					);
		}
		return adType;
	}

	/**
	 * Defaults to true for an unset "show_ads_status" key and for a null context; only a stored
	 * false from setAdsShown makes it false.
	 */
	public static boolean isAdsShown(Context context) {
		boolean adsShown = true;

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adsShown = appPreferences
					.getBoolean(
							"show_ads_status",
							true
					);
		}
		return adsShown;
	}
	
	/**
	 * True for a null context and for an unset key, so it reports true until setWarningDialogShown
	 * stores false.
	 */
	public static boolean isWarningDialogShown(Context context) {
		boolean isShown = true;

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			isShown = appPreferences
					.getBoolean(
							"STATUS_WARNING_DIALOG",
							true
					);
		}
		return isShown;
	}
	
	/**
	 * Here the two fallbacks differ: a null context gives true, while an unset key gives false;
	 * setAutoStartSettingsShown writes this same key.
	 */
	public static boolean isAutoStartSettingsShown(Context context) {
		boolean isShown = true;

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			isShown = appPreferences
					.getBoolean(
							"IS_IN_APP_SETTINGS_SHOWN_AUTO_START",
							false
					);
		}
		return isShown;
	}
	
	/**
	 * Reads the flag setTapServiceEnabled writes; false when unset or for a null context.
	 */
	public static boolean isTapServiceEnabled(Context context) {
		boolean isShown = false;

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			isShown = appPreferences
					.getBoolean(
							"IS_TAP_SERVICE_ENABLED",
							false
					);
		}
		return isShown;
	}
	
	/**
	 * Reads the flag setUnlockServiceEnabled writes, with false for an unset key and for a null
	 * context.
	 */
	public static boolean isUnlockServiceEnabled(Context context) {
		boolean isShown = false;

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			isShown = appPreferences
					.getBoolean(
							"IS_UNLOCK_SERVICE_ENABLED",
							false
					);
		}
		return isShown;
	}

	/**
	 * Stores flag under "SERVICE_AD". A null flag makes putString act as a removal of the key.
	 */
	public static void setServiceAd(Context context, String flag) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"SERVICE_AD",
					flag
			);

			// commit writes to storage synchronously on the calling thread, so calling any of
			// these setters from the main thread blocks it for the write.
			editor.commit();
		}

	}

	/**
	 * Writes "STARTAPPID"; the static startAppId field is a separate value and keeps its own
	 * contents.
	 */
	public static void setStartAppId(Context context, String appId) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"STARTAPPID",
					appId
			);

			editor.commit();
		}

	}
	
	public static void setWarningDialogShown(Context context, boolean shown) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putBoolean(
					"STATUS_WARNING_DIALOG",
					shown
			);

			editor.commit();
		}

	}
	
	public static void setAutoStartSettingsShown(Context context, boolean shown) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putBoolean(
					"IS_IN_APP_SETTINGS_SHOWN_AUTO_START",
					shown
			);

			editor.commit();
		}

	}
	
	public static void setTapServiceEnabled(Context context, boolean shown) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putBoolean(
					"IS_TAP_SERVICE_ENABLED",
					shown
			);

			editor.commit();
		}

	}
	
	public static void setUnlockServiceEnabled(Context context, boolean shown) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putBoolean(
					"IS_UNLOCK_SERVICE_ENABLED",
					shown
			);

			editor.commit();
		}

	}

	/**
	 * After this commit getAdType returns adType instead of its default; a null adType removes the
	 * key, so getAdType falls back to its default again.
	 */
	public static void setAdType(Context context, String adType) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"ADTYPE",
					adType
			);

			editor.commit();
		}

	}

	/**
	 * Writes "AD_TYPE_ALTERNATIVE", which getFallbackAdType reads.
	 */
	public static void setFallbackAdType(Context context, String adType) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"AD_TYPE_ALTERNATIVE",
					adType
			);

			editor.commit();
		}

	}

	/**
	 * Writes "APPID", a key separate from the static adMobAppId field and from "STARTAPPID".
	 */
	public static void setAppId(Context context, String appId) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"APPID",
					appId
			);

			editor.commit();
		}

	}

	/**
	 * Overwrites the stored count rather than adding to it: to move from 2 to 3, read 2 with
	 * getAppRatedCount and pass 3.
	 */
	public static void setAppRatedCount(Context context, int appRatedCount) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putInt(
					"IS_APP_RATED_COUNT",
					appRatedCount
			);

			editor.commit();
		}

	}
	
	/**
	 * Writes the "IS_APP_RATED" flag that isAppRated reads; it is stored apart from the count, so
	 * setting one leaves the other as it was.
	 */
	public static void setAppRated(Context context, boolean appRated) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putBoolean(
					"IS_APP_RATED",
					appRated
			);

			editor.commit();
		}

	}

	/**
	 * Writes "BANNER", read back by getBanner; setFbBanner uses a separate key.
	 */
	public static void setBanner(Context context, String appId) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"BANNER",
					appId
			);

			editor.commit();
		}

	}

	/**
	 * Writes "DISPLAY_NOTIFICATION", which isNotificationDisplayed reads with true as its default.
	 */
	public static void setNotificationDisplayed(Context context, boolean flag) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putBoolean(
					"DISPLAY_NOTIFICATION",
					flag
			);

			editor.commit();
		}

	}

	/**
	 * Reads "FB_INTESTRIAL", which setFbInterstitial writes. Empty string when unset or for a null
	 * context.
	 */
	public static String getFbInterstitial(Context context) {

		String adType = "";

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adType = appPreferences
					.getString(
							"FB_INTESTRIAL",
							""
					);
		}
		return adType;
	}

	/**
	 * Reads "FB_BANNER", which setFbBanner writes. Empty string when unset or for a null context.
	 */
	public static String getFbBanner(Context context) {

		String adType = "";

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			adType = appPreferences
					.getString(
							"FB_BANNER",
							""
					);
		}
		return adType;
	}

	/**
	 * "FB_BANNER" is a different key from "BANNER", so the AdMob banner unit stays.
	 */
	public static void setFbBanner(Context context, String appId) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"FB_BANNER",
					appId
			);

			editor.commit();
		}

	}

	/**
	 * "FB_INTESTRIAL" is a different key from "INTESTRIAL", so getInterstitial does not see this
	 * value; getFbInterstitial reads it.
	 */
	public static void setFbInterstitial(Context context, String appId) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"FB_INTESTRIAL",
					appId
			);

			editor.commit();
		}

	}

	/**
	 * Writes "INTESTRIAL", the key getInterstitial reads; the "FB_INTESTRIAL" value is left as it
	 * was.
	 */
	public static void setInterstitial(Context context, String appId) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"INTESTRIAL",
					appId
			);

			editor.commit();
		}

	}

	/**
	 * Writes "RewardAd", which getRewardAd reads through a WeakReference rather than a plain
	 * Context.
	 */
	public static void setRewardAd(Context context, String adId) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putString(
					"RewardAd",
					adId
			);

			editor.commit();
		}

	}

	/**
	 * Writes "show_ads_status"; since isAdsShown defaults to true, only a stored false changes its
	 * answer.
	 */
	public static void setAdsShown(Context context, boolean flag) {

		if (context != null) {
			SharedPreferences appPreferences = context
					.getSharedPreferences(
							"DoubleTap_ScreenLock_Appz",
							Context.MODE_PRIVATE
					);

			SharedPreferences.Editor editor = appPreferences
					.edit();
			editor.putBoolean(
					"show_ads_status",
					flag
			);

			editor.commit();
		}

	}

}
