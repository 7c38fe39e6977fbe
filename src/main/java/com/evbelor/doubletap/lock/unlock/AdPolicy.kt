/*
 * Allows ads only when prefs mark ads as shown and not removed.
 */
package com.evbelor.doubletap.lock.unlock

import android.content.Context

object AdPolicy {
    fun shouldShowAds(context: Context): Boolean {
        return AppPrefs.isAdsShown(context) && !AppPrefs.isAdsRemoved(
            context
        )
    }
}
