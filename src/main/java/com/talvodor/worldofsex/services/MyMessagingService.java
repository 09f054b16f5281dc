/*
 * Turns incoming Firebase Cloud Messaging pushes into a system notification that opens
 * SplashActivity. onMessageReceived filters each push and formats its text. sendNotification then
 * builds the notification from the user's sound and vibration preferences, creates the channel on
 * Android O and later, and posts it under one fixed id.
 */
package com.talvodor.worldofsex.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.SplashActivity;
import com.talvodor.worldofsex.manager.PushManager;
import com.talvodor.worldofsex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyMessagingService extends FirebaseMessagingService {
    /**
     * Every notification is posted with this id, so a new push replaces the one still shown
     * instead of adding another.
     */
    private static final int ID_NOTIFICATION = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Skips the push while PushManager reports the app in the foreground. Only the presence of
        // the isPush key is checked, not its value, and the preference defaults to on.
        if(!PushManager.isInForeground() && data != null && data.containsKey("isPush")
                && Utils.getBooleanPreference(getApplicationContext(), "push_notifications", true)){
            String username = data.get("username");
            String lastMessage = data.get("lastMessage");
            String idChat = data.get("idChat");
            // Empty or missing values fall back to resource strings: a push with no username and a
            // lastMessage of hi formats the template with the app name and hi.
            String message = String.format(getString(R.string.stPushNotification),
                    TextUtils.isEmpty(username) ? getString(R.string.app_name) : username,
                    TextUtils.isEmpty(lastMessage) ? getString(R.string.stMessage) : lastMessage);
            sendNotification(message, idChat);
        }
    }

    private void sendNotification(String messageBody, String idChat) {
        Intent intent = new Intent(this, SplashActivity.class);
        // Without a chat id, SplashActivity receives neither notification_intent nor the
        // timestamp_intent that records when this notification was built.
        if (!TextUtils.isEmpty(idChat)) {
            intent.putExtra("notification_intent", idChat);
            intent.putExtra("timestamp_intent", System.currentTimeMillis());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All pushes share request code 0. FLAG_ONE_SHOT lets the intent fire only once, and
        // FLAG_UPDATE_CURRENT gives a still pending intent this push's chat id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Stays null when notification_sound is off, so setSound below is given no sound.
        Uri defaultSoundUri = null;
        if (Utils.getBooleanPreference(getApplicationContext(), "notification_sound", true)) {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelId = getString(R.string.default_notification_channel_id);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This runs on every push; for a channel id that already exists, the system keeps the
            // existing channel rather than creating a second one.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setShowBadge(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.BLUE, 2000, 1000)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent);
        if (Utils.getBooleanPreference(getApplicationContext(), "notification_vibration", true)) {
            // Pattern values alternate wait and vibrate in milliseconds: wait 200, buzz 300, pause
            // 100, buzz 300, pause 100. The single 0 entry gives no vibration at all.
            notificationBuilder.setVibrate(new long[]{200, 300, 100, 300, 100});
        } else {
            notificationBuilder.setVibrate(new long[]{0});
        }

        if (notificationManager != null ){
            notificationManager.notify(ID_NOTIFICATION, notificationBuilder.build());
        }
    }
}
