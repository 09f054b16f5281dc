/* Stand-in for Firebase Remote Config (a config service, not served by any registry): there is no
   server, so the fetched values are the in-app defaults. */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Reads a <defaultsMap><entry><key/><value/></entry>...</defaultsMap> XML resource of the app. */
    public void setDefaults(int resourceId) {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            XmlResourceParser parser = app.getResources().getXml(resourceId);
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) key = parser.nextText();
                else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) values.put(key, parser.nextText());
            }
            parser.close();
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "cannot read defaults", e);
        }
    }

    /**
     * Unlike the real fetch, which asks the Remote Config backend for values, this contacts
     * nothing and completes on the main thread with a null result.
     */
    public Task<Void> fetch() {
        return Tasks.call(new Handler(Looper.getMainLooper())::post, () -> null);
    }

    /** The fetched values are the defaults, already in place. */
    public boolean activateFetched() {
        // Always true here, while the real activateFetched returns false when no fetched config is
        // waiting to be activated.
        return true;
    }

    public long getLong(String key) {
        String value = values.get(key);
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public boolean getBoolean(String key) {
        String value = values.get(key);
        return value != null && value.trim().matches("(?i)1|true|t|yes|y|on");
    }
}
