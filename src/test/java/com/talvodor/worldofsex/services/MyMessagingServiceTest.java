/*
 * Follows a message from ChatManager.sendMessage to a push by taking the service intent the send
 * starts and running MyMessagingService on it under Robolectric. It checks the notification text,
 * and that tapping the notification opens SplashActivity with the chat id. A second chat's push is
 * expected to retarget the notification, and the push_notifications preference to turn
 * notifications off. MainActivity, started with the notification's extras, is expected to open
 * MessageActivity for that chat.
 */
package com.talvodor.worldofsex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.activities.MessageActivity;
import com.talvodor.worldofsex.activities.SplashActivity;
import com.talvodor.worldofsex.manager.ChatManager;
import com.talvodor.worldofsex.manager.PushManager;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyMessagingServiceTest extends AppTestBase {
    @Test
    public void sentMessagePushesANotificationThatOpensTheChatUnlessTurnedOff() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        UserApp bob = new UserApp();
        bob.uid = "bob";
        // bob gets this device's own instance token, so the push addressed to him comes back to
        // this app.
        bob.token = FirebaseInstanceId.getInstance().getToken();
        FirebaseDatabase.getInstance().getReference().child("userapp/bob").setValue(bob.toMap());
        // The app is marked as not in the foreground, the case in which a notification is
        // expected.
        PushManager.setInForeground(false);

        ChatManager.sendMessage(new Chat("c1", me.uid, "bob", null, false, false, false, 0), "hola");
        // The push arrives asynchronously, so the test waits until a started service is queued.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent push = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MyMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(manager);
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Ann") && text.contains("hola"));
        // Copies the PendingIntent's saved Intent so that its extras can later be handed to
        // MainActivity.
        Intent open = new Intent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c1", open.getStringExtra("notification_intent"));

        // a second chat's push while the first is untapped opens the second chat
        ChatManager.sendMessage(new Chat("c2", me.uid, "bob", null, false, false, false, 0), "hey");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The second push runs with start id 3, and the notification at index 0 is expected to
        // point at c2 after it.
        Robolectric.buildService(MyMessagingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 3);
        Notification second = nm.getAllNotifications().get(0);
        assertEquals("c2", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("notification_intent"));

        manager.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_notifications", false).commit();
        // Replays the first push after clearing notifications and turning push_notifications off;
        // a size of 0 shows the preference suppressed it.
        Robolectric.buildService(MyMessagingService.class, push).create().startCommand(0, 2);
        assertEquals(0, nm.size());

        // The saved extras carry notification_intent c1. MainActivity is expected to open
        // MessageActivity with selected_chat JSON whose idChat is c1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtras(open)).setup().get();
        idle();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("selected_chat").contains("\"idChat\":\"c1\""));
    }
}
