/* Stand-in for Google Mobile Ads' RewardedVideoAd (an ad service, not served by any registry): every
 * load succeeds; showing plays a whole video at once and grants its reward. */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }

    public boolean isLoaded() { return loaded; }

    public void resume(Context context) {}
    public void pause(Context context) {}
    public void destroy(Context context) {}

    /** Marks the video loaded and reports it on the main thread. */
    public void loadAd(String adUnitId, AdRequest request) {
        handler.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    /** Runs opened, started, completed, rewarded and closed on the main thread. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(null);
            listener.onRewardedVideoAdClosed();
        });
    }
}
