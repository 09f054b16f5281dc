/*
 * Checks that the settings screen saves each control. The two privacy switches combine into one
 * priv_profile value in the database, while location, notification, gender, distance and age
 * settings go to shared preferences. Seek bars are moved with synthetic touches, so the same
 * listeners a finger triggers run. A reported profile, priv_profile -1, must lock both privacy
 * switches and keep the stored value.
 */
package com.talvodor.worldofsex.activities;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesActivityTest extends AppTestBase {

    /**
     * Touches down and up at the given fraction of the bar's width, so 0 is the left edge and 0.5
     * the middle.
     */
    static void drag(View bar, float fraction) {
        float x = bar.getWidth() * fraction;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void switchesAndBarsSaveTheirSettings() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        // With Ann as the current profile user, the profile screen's settings button must start
        // PreferencesActivity.
        UserManager.setCurrentProfileUser(ua);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.btSettings).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        Switch rank = p.findViewById(R.id.swPrivateRank);
        // priv_profile reflects both switches. Private rank alone gives 1, and private profile
        // gives 2 and disables the rank switch. Turning the profile back off returns to 1 because
        // rank is still on.
        rank.performClick();
        idle();
        assertEquals(1L, read("userapp/" + ua.uid + "/priv_profile"));
        Switch priv = p.findViewById(R.id.swPrivateProfile);
        priv.performClick();
        idle();
        assertEquals(2L, read("userapp/" + ua.uid + "/priv_profile"));
        assertFalse(rank.isEnabled());
        priv.performClick();
        idle();
        assertEquals(1L, read("userapp/" + ua.uid + "/priv_profile"));

        // Dragging distance to the left edge stores 1, and the all-users switch then disables the
        // distance bar.
        drag(p.findViewById(R.id.sbDistance), 0);
        p.findViewById(R.id.swAllUsers).performClick();
        assertFalse(p.findViewById(R.id.sbDistance).isEnabled());
        p.findViewById(R.id.swNotification).performClick();
        p.findViewById(R.id.swVibration).performClick();
        p.findViewById(R.id.rbFemale).performClick();
        // Halfway on the age bar stores min 39 and max 60; turning notifications off also disables
        // the sound switch.
        drag(p.findViewById(R.id.ageSeekBar), 0.5f);
        assertTrue(Utils.getBooleanPreference(p, "no_location_filter", false));
        assertFalse(Utils.getBooleanPreference(p, "push_notifications", true));
        assertFalse(p.findViewById(R.id.swSound).isEnabled());
        assertFalse(Utils.getBooleanPreference(p, "notification_vibration", true));
        assertEquals(2, Utils.getIntPreference(p, "gender_preference", 0));
        assertEquals(1, Utils.getIntPreference(p, "distance_preference", 20));
        assertEquals(39, Utils.getIntPreference(p, "min_age", 18));
        assertEquals(60, Utils.getIntPreference(p, "max_age", 0));
    }

    @Test
    public void reportedProfileLocksPrivacySwitches() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        FirebaseDatabase.getInstance().getReference().child("userapp/" + ua.uid + "/priv_profile").setValue(-1);
        idle();
        Switch priv = p.findViewById(R.id.swPrivateProfile);
        assertTrue(priv.isChecked());
        assertFalse(priv.isEnabled());
        assertFalse(p.findViewById(R.id.swPrivateRank).isEnabled());
        assertTrue(((TextView) p.findViewById(R.id.tvProfile)).getText().toString().contains(p.getString(R.string.stReportedProfile)));
        // Even a programmatic uncheck must leave the stored -1 unchanged.
        priv.setChecked(false);
        idle();
        assertEquals(-1L, read("userapp/" + ua.uid + "/priv_profile"));
    }
}
