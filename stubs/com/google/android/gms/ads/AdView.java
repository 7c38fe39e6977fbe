// Stand-in for Google Mobile Ads, which no registry here serves: only the members this app calls.
// A banner is a real view: a load answers on the main looper, and fills when the unit id has
// AdMob's form (ca-app-pub-<digits>/<digits>); a filled banner takes its size and a grey face.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored and no network is asked. The answer waits for the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || !adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(3, "No fill for " + adUnitId));
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            // Replaces any layout params with the size in pixels; for example, MEDIUM_RECTANGLE at
            // density 2 gives 600 by 500. A null adSize throws NullPointerException here for a
            // valid unit id.
            setLayoutParams(new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
            setBackgroundColor(Color.LTGRAY);
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
