/*
 * Starts the Facebook Audience Network SDK at most once per process. The companion's initialize
 * skips the call when the SDK already reports itself initialized, and the listener logs the SDK's
 * result message.
 */
package com.evbelor.ads.library.facebook

import android.content.Context
import android.util.Log
import com.facebook.ads.AudienceNetworkAds

class AudienceNetworkInitListener : AudienceNetworkAds.InitListener {
    override fun onInitialized(result: AudienceNetworkAds.InitResult) {
        Log.d("FBAudienceNetwork", result.message)
    }

    companion object {
        fun initialize(context: Context) {
            if (!AudienceNetworkAds.isInitialized(context)) {
                AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(AudienceNetworkInitListener())
                    .initialize()
            }
        }
    }
}
