/*
 * Application base that stores itself in a companion field at construction and starts the Audience
 * Network SDK, except inside that SDK's own ad process.
 */
package com.evbelor.ads.library

import android.app.Application

import com.evbelor.ads.library.facebook.AudienceNetworkInitListener
import com.facebook.ads.AudienceNetworkAds

abstract class AdApplication: Application() {
    init {
        instance =this
    }

    override fun onCreate() {
        super.onCreate()
        if (AudienceNetworkAds.isInAdsProcess(this)) // skip initialization inside the Audience Network ad process
        {
            return
        }

        // Initialize the Audience Network SDK
        AudienceNetworkInitListener.initialize(this)

    }

    abstract fun trackEvent(event:String)


    companion object{
        private var instance: AdApplication ?= null
        // Throws if no AdApplication instance has been constructed yet.
        fun getInstance() = instance!!
    }
}
