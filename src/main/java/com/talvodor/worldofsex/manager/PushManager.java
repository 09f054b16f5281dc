package com.talvodor.worldofsex.manager;

import android.content.Context;

import com.talvodor.worldofsex.R;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends chat push notifications through the cloud-messaging endpoint (R.string.push_endpoint) and
 * remembers whether the app is in the foreground, where MyMessagingService shows none.
 */
public class PushManager {
    private static volatile boolean inForeground;

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean inForeground) {
        PushManager.inForeground = inForeground;
    }

    /**
     * Posts a data message for token with the keys MyMessagingService reads. Blocking: call it away
     * from the main thread (PushAsyncTask does).
     */
    public static void sendPush(String token, String idChat, String lastMessage) throws Exception {
        // No caller passes a Context, so the application is taken from the running process.
        Context ctx = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        JSONObject data = new JSONObject()
                .put("isPush", "true")
                .put("username", FirebaseManager.getUserApp().username)
                .put("lastMessage", lastMessage)
                .put("idChat", idChat);
        byte[] body = new JSONObject().put("to", token).put("data", data).toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(ctx.getString(R.string.push_endpoint)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "key=" + ctx.getString(R.string.push_server_key));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Push refused: HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }
}
