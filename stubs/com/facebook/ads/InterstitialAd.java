// Stand-in for Facebook Audience Network, which no registry here serves: only the members this app calls.
// A load answers on the main looper: it fills when the placement id has the network's form
// (<digits>_<digits>). Showing reports what a user closing the ad would: dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The result is decided only on the looper, so isAdLoaded is false until that post has
            // run.
            loaded = placementId != null && placementId.matches("\\d+_\\d+");
            if (listener == null) return;
            if (loaded) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, new AdError(1001, "No fill for " + placementId));
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        // Always false in this stub, while the real ad reports true once a loaded ad has expired.
        return false;
    }

    public void show() {
        // Nothing is displayed and onInterstitialDisplayed is never sent; only the dismissal is
        // posted, even if nothing had loaded.
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInterstitialDismissed(this);
        });
    }
}
