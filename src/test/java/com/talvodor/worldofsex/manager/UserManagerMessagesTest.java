/*
 * Tests the message quota kept on the signed-in user's UserApp as maxMessages and
 * remainingMessages, its copy in the gender branch, and the midn_time and max_msgs preferences.
 * user seeds the quota in the database. moveStoredMidnightBack shifts the stored midnight so that
 * days pass without touching the clock. The tests cover following a raised maximum, restoring on
 * launch and after the midnight timer, what rest, add, restore and set do with the counts, and the
 * messages an inviter receives.
 */
package com.talvodor.worldofsex.manager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class UserManagerMessagesTest extends AppTestBase {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    private long number(String path) {
        DataSnapshot s = snapshot(path);
        // -1 marks a missing node, kept apart from a stored 0.
        return s.exists() ? s.getValue(Long.class) : -1;
    }

    private UserApp user(int max, int remaining, int gender) throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        me.maxMessages = max;
        me.remainingMessages = remaining;
        me.gender = gender;
        db.child("userapp/" + me.uid).setValue(me.toMap());
        idle();
        return me;
    }

    /** Moves the stored midnight (0 means none) the given days into the past. */
    private void moveStoredMidnightBack(int days) {
        long midnight = Utils.getLongPreference(app, "midn_time", 0L);
        // A day is 86400000 ms, so days 2 subtracts 172800000. A zero, meaning no stored midnight,
        // is left as it is.
        if (midnight != 0) Utils.savePreference(app, "midn_time", midnight - days * 86400000L);
    }

    @Test
    public void mainFollowsARaisedMaximum() throws Exception {
        UserApp me = user(3, 0, 0);
        // With max_msgs 3 recorded locally, raising maxMessages to 4 on the server is expected to
        // add the difference. remaining goes from 0 to 1, and max_msgs becomes 4.
        Utils.savePreference(app, "max_msgs", 3);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        db.child("userapp/" + me.uid + "/maxMessages").setValue(4);
        idle();
        assertEquals(4, FirebaseManager.getUserApp().maxMessages);
        assertEquals(1, FirebaseManager.getUserApp().remainingMessages);
        assertEquals(4, Utils.getIntPreference(app, "max_msgs", 0));
    }

    @Test
    public void launchesOnThreeDaysInARowEachRestoreTheQuota() throws Exception {
        UserApp me = user(3, 0, 0);
        for (int day = 0; day < 4; day++) {
            db.child("userapp/" + me.uid + "/remainingMessages").setValue(0);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            // The first launch is expected to leave remaining at 0. Each later launch, after the
            // stored midnight has moved back one day, restores it to 3.
            assertEquals("day " + day, day == 0 ? 0 : 3, number("userapp/" + me.uid + "/remainingMessages"));
            // Tearing the activity down before the next iteration gives one MainActivity per
            // simulated day.
            main.pause().stop().destroy();
            moveStoredMidnightBack(1); // a day passes
        }
    }

    @Test
    public void afterATimerRestoreTheNextDaysLaunchRestoresToo() throws Exception {
        UserApp me = user(3, 0, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Runs the main looper past the time to midnight plus two seconds, so the restore
        // scheduled for midnight fires.
        ShadowLooper.idleMainLooper(Utils.getTimeToMidnight(System.currentTimeMillis()) + 2000, TimeUnit.MILLISECONDS);
        assertEquals(3, number("userapp/" + me.uid + "/remainingMessages"));
        db.child("userapp/" + me.uid + "/remainingMessages").setValue(0);
        // the device clock stays before the timer's midnight, so the next one moves two days back
        moveStoredMidnightBack(2);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(3, number("userapp/" + me.uid + "/remainingMessages"));
    }

    @Test
    public void countsChangeOnlyUpToFourAndReachTheGenderList() throws Exception {
        // Starts with max 4, remaining 2 and gender 1, and each change is expected at both userapp
        // and gender/1.
        UserApp me = user(4, 2, 1);
        UserManager.restMessages();
        assertEquals(1, number("userapp/" + me.uid + "/remainingMessages"));
        assertEquals(1, number("gender/1/" + me.uid + "/remainingMessages"));
        UserManager.addMessages();
        assertEquals(2, number("userapp/" + me.uid + "/remainingMessages"));
        UserManager.restoreMessages();
        assertEquals(4, number("userapp/" + me.uid + "/remainingMessages"));

        // With maxMessages raised to 5, a rest followed by an add is expected to leave remaining
        // at 4, and setMessages keeps the maximum at 5.
        FirebaseManager.getUserApp().maxMessages = 5;
        UserManager.restMessages();
        UserManager.addMessages();
        assertEquals(4, FirebaseManager.getUserApp().remainingMessages);
        UserManager.setMessages();
        assertEquals(5, FirebaseManager.getUserApp().maxMessages);
        // A maximum of 0 is expected to be raised to 1, with remaining set to 1 as well.
        FirebaseManager.getUserApp().maxMessages = 0;
        UserManager.setMessages();
        assertEquals(1, number("userapp/" + me.uid + "/maxMessages"));
        assertEquals(1, number("userapp/" + me.uid + "/remainingMessages"));
    }

    @Test
    public void inviterGetsOneMoreMessageStartingFromTwo() throws Exception {
        user(1, 1, 0);
        // For the uid inv, which has no node here, the call is expected to write 2 to both
        // maxMessages and remainingMessages.
        UserManager.increaseMaxMessages("inv");
        idle();
        assertEquals(2, number("userapp/inv/maxMessages"));
        assertEquals(2, number("userapp/inv/remainingMessages"));
    }
}
