/*
 * Runs the invite flow under Robolectric. A signed-in user shares from MainActivity, a second user
 * opens the shared https link in SplashActivity, and the next MainActivity start credits the
 * inviter in the database. A further start with the same inviter id set again must leave the
 * credit and the invite list unchanged, so the reward is granted once per invitee.
 */
package com.talvodor.worldofsex.utils;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.activities.SplashActivity;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareUtilsTest extends AppTestBase {

    @Test
    public void shareLinkInvitesAndTheInviterIsCreditedOnce() throws Exception {
        // Gives the device an activity for image ACTION_SEND intents, named by package and label,
        // so the share has somewhere to go.
        installActivityFor(new Intent(Intent.ACTION_SEND).setType("image/*"), "com.example.chat", "Share");
        UserApp ann = signedInUser("ann@example.com", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.fabShare).performClick();
        ShadowActivity sm = shadowOf(main);
        Intent[] share = new Intent[1];
        // Started activities are popped one at a time and any that is not ACTION_SEND is dropped;
        // the one-slot array carries the match out of the lambda.
        waitFor(() -> {
            Intent i = sm.getNextStartedActivity();
            if (i != null && Intent.ACTION_SEND.equals(i.getAction())) share[0] = i;
            return share[0] != null;
        });
        assertNotNull(share[0].getParcelableExtra(Intent.EXTRA_STREAM));
        String text = share[0].getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://"));
        // a second share shows the loading window, hidden after the first, animating again
        main.findViewById(R.id.fabShare).performClick();
        View animation = ShadowDialog.getLatestDialog().findViewById(R.id.animation);
        assertTrue(((AnimationDrawable) animation.getBackground()).isRunning());

        FirebaseAuth.getInstance().signOut();
        UserApp bob = signedInUser("bob@example.com", "Bob");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).setData(Uri.parse(link))).setup().get();
        waitFor(splash::isFinishing);
        // Opening the link records the sharer's uid as the pending inviter.
        assertEquals(ann.uid, UserManager.getmInvitedUserId());
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // After one credited invite, both counters read 2.
        assertEquals(2L, read("userapp/" + ann.uid + "/maxMessages"));
        assertEquals(2L, read("userapp/" + ann.uid + "/remainingMessages"));
        // The inviter's invites entry maps some key to the invitee's uid.
        assertEquals(bob.uid, ((Map<?, ?>) read("invites/" + ann.uid)).values().iterator().next());

        // Sets the same inviter again to check that a repeat start grants nothing more:
        // maxMessages stays 2 and the invites map keeps one entry.
        UserManager.setmInvitedUserId(ann.uid);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(2L, read("userapp/" + ann.uid + "/maxMessages"));
        assertEquals(1, ((Map<?, ?>) read("invites/" + ann.uid)).size());
    }
}
