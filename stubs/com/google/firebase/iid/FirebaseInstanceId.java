/* Stand-in for Firebase Instance ID (a token service, not served by any registry): one token per
   install, kept in the app's preferences and registered with the in-process messaging server. */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.CloudMessagingServer;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's token, made on first use; messages sent to it reach this app. */
    public String getToken() {
        Context app = app();
        SharedPreferences prefs = prefs(app);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        CloudMessagingServer.register(token, app);
        return token;
    }

    /** Drops this install's token; the next getToken makes a new one. Blocks, so refuses the main thread. */
    public void deleteInstanceId() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        SharedPreferences prefs = prefs(app());
        CloudMessagingServer.unregister(prefs.getString("token", ""));
        prefs.edit().remove("token").apply();
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    /** The application, as Firebase's init provider would record it. */
    private static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
