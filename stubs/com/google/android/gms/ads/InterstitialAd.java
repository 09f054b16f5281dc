/* Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not served by any registry): every
 * load succeeds; an ad shows once. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public boolean isLoaded() { return loaded; }

    /** Marks the ad loaded and reports onAdLoaded on the main thread. */
    public void loadAd(AdRequest request) {
        handler.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    /** An ad shows once: it is no longer loaded afterwards. */
    public void show() {
        loaded = false;
    }
}
