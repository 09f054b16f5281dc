/* Stand-in for Crashlytics (a crash-report service, not served by any registry): exceptions go to the log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
