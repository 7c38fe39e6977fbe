/*
 * Static helpers for reading the app's version name, checking config strings and database snapshot
 * values for real content, checking for a connected network, and turning a dotted version string
 * into an integer. Each method stands alone, and they share no state.
 */
package com.evbelor.ads.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class VersionUtils
{
	public static String getVersionName(Context context)
	{
        // An empty string is returned when there is no package manager or the package lookup
        // fails.
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null)
        {
        	try
			{
				version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				version = "";
			}
        }
		return version;
	}

	public static boolean isValidString(String mConfigValueCandidate)
	{
		// Blank strings and the literal text "null" in any letter case count as missing, so both "
		// " and "NULL" give false.
		return mConfigValueCandidate != null && mConfigValueCandidate.trim().length() > 0
				&& !mConfigValueCandidate.equalsIgnoreCase("null");
	}

	/**
	 * Applies the same test as isValidString to getValue().toString(), and also requires getKey() to be
	 * non-null.
	 */
	public static boolean hasValue(com.google.firebase.database.DataSnapshot reference)
	{
		return (reference.getKey() != null && reference.getValue() != null && reference.getValue().toString().trim().length() > 0
				&& !reference.getValue().toString().equalsIgnoreCase("null"));
	}

	public static Boolean isNetworkAvailable(Context context)
	{

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		return info != null && info.isConnected();

	}


	public static Integer parseVersionCode(String versionCodeSTr)
	{

		logDebug("removeVersionDots " + versionCodeSTr);

		if (versionCodeSTr.contains("."))
		{
			logDebug("removeVersionDots2 " + versionCodeSTr);

			// Dots are removed rather than split on, so "1.2.3" becomes 123 and "1.10" becomes
			// 110; any other non-digit makes parseInt throw NumberFormatException.
			versionCodeSTr = versionCodeSTr.replaceAll("\\.", "");

			logDebug("removeVersionDots3 " + versionCodeSTr);
		}
		return Integer.parseInt(versionCodeSTr);
	}

	public static void logDebug(String text)
	{
		// Logging is disabled.
	}
}
