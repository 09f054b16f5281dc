/* Stand-in for Google Mobile Ads' RewardItem (an ad service, not served by any registry). */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
