/*
 * Checks where the splash screen routes. With nobody signed in, it shows a version label starting
 * with "v" and then hands over to LoginActivity. For a signed-in user opened from a push intent,
 * it hands over to MainActivity and forwards the notification_intent chat id. Each test polls with
 * waitFor() because the screen has not finished when setup() returns.
 */
package com.talvodor.worldofsex.activities;

import android.content.Intent;
import android.widget.TextView;

import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void firstStartRoutesToLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        assertTrue(((TextView) splash.findViewById(R.id.tvVersion)).getText().toString().startsWith("v"));
        waitFor(() -> splash.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserWithChatGoesToMainWithTheChat() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        // Only the chat id is checked on the next screen; the timestamp extra is not.
        Intent push = new Intent(app, SplashActivity.class)
                .putExtra("notification_intent", "chat1").putExtra("timestamp_intent", 42L);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("chat1", next.getStringExtra("notification_intent"));
    }
}
