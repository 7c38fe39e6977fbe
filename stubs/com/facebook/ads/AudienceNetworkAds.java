// Stand-in for Facebook Audience Network, which no registry here serves: only the members this app calls.
// Initialisation needs no network here: it reports success to its listener on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    private static boolean initialized;

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            // The flag turns true at once, before the listener hears, and no network is contacted.
            initialized = true;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onInitialized(() -> "Initialized"));
            }
        }
    }

    public static boolean isInAdsProcess(Context context) {
        // Always false in this stub, while the real call tells whether the current process is the
        // SDK's own ads process.
        return false;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }
}
