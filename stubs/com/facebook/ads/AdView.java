// Stand-in for Facebook Audience Network, which no registry here serves: only the members this app calls.
// A banner is a real view: a load answers on the main looper, and fills when the placement id has
// the network's form (<digits>_<digits>); a filled banner takes its height and a grey face.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        // No network is asked. The answer waits for the main looper, so a test must idle it before
        // the banner changes.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || !placementId.matches("\\d+_\\d+")) {
                if (adListener != null) adListener.onError(this, new AdError(1001, "No fill for " + placementId));
                return;
            }
            // Instead of showing a creative, the view only takes the height in pixels; for
            // example, BANNER_HEIGHT_50 at density 2 gives 100.
            setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
            setBackgroundColor(Color.LTGRAY);
            if (adListener != null) adListener.onAdLoaded(this);
        });
    }
}
