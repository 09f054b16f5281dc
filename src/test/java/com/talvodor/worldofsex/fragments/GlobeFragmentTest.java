/*
 * Exercises the globe fragment inside MainActivity by turning a longitude and latitude into touch
 * coordinates, then drives the country dialog that a tap opens. tap and choose are public static
 * so UsersActivityTest can reuse them; choose clicks a level row and then accept in the latest
 * dialog. The tests check that a chosen level reaches the local DBManager table, the countries and
 * userapp database nodes, the user's rank and the main screen's counters. They also check that a
 * level already on the server shows up in the dialog.
 */
package com.talvodor.worldofsex.fragments;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GlobeFragmentTest extends AppTestBase {

    /** Taps the globe's view at a longitude and latitude, as a finger does. */
    public static void tap(View globe, double lon, double lat) {
        // Maps longitude -180..180 across the width and latitude 90..-90 down the height. On a
        // 360x180 view, lon 67.7 and lat 33.9 land at x 247.7, y 56.1.
        float x = (float) ((lon + 180) * globe.getWidth() / 360), y = (float) ((90 - lat) * globe.getHeight() / 180);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart give the view a press and release with no
        // movement between them.
        globe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        globe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * row is the id of a level row in the latest dialog. Accept only acts when that row differs
     * from the stored level, as the second test shows.
     */
    public static void choose(int row) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(row).performClick();
        d.findViewById(R.id.btAccept).performClick();
        idle();
    }

    @Test
    public void tapCountryAndChooseLevelSavesItEverywhere() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View globe = main.getFragmentManager().findFragmentByTag("GLOBE_FRAGMENT").getView();
        tap(globe, 67.7, 33.9); // Afghanistan, id 1
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Afghanistan", ((TextView) d.findViewById(R.id.tvCountryName)).getText().toString());
        // Accept starts disabled, because no level different from the stored one has been picked
        // yet.
        assertFalse(d.findViewById(R.id.btAccept).isEnabled());
        choose(R.id.llSex);
        DBManager db = new DBManager(app);
        // Choosing llSex is expected to store level 101 locally and at countries/uid/1, where the
        // database returns it as a Long, and to raise rank to 1.
        assertEquals(101, db.getCountryLevel("1"));
        assertEquals(101L, ((java.util.Map<?, ?>) read("countries/" + ua.uid + "/1")).get("level"));
        assertEquals(1, FirebaseManager.getUserApp().rank);
        assertEquals(1L, read("userapp/" + ua.uid + "/rank"));
        assertEquals(String.format(main.getString(R.string.stConqueredCountries), 1),
                ((TextView) main.findViewById(R.id.tvConquered)).getText().toString());
        assertEquals(String.format(main.getString(R.string.stUnexploredCountries), db.getCountriesCount(0)),
                ((TextView) main.findViewById(R.id.tvUnexplored)).getText().toString());

        // Tapping the same country again and choosing llNothing resets the level to 0, removes the
        // server node entirely and drops rank back to 0.
        tap(globe, 67.7, 33.9);
        choose(R.id.llNothing);
        assertEquals(0, db.getCountryLevel("1"));
        assertNull(read("countries/" + ua.uid + "/1"));
        assertEquals(0, FirebaseManager.getUserApp().rank);
        db.close();
    }

    @Test
    public void dialogEnablesAcceptOnlyOnChangeAndServerLevelsFillTheGlobe() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        // Seeds a server level of 100 for country 3 before MainActivity starts. The explored
        // counter is then expected to read 1, and the dialog to preselect rbKisses.
        FirebaseDatabase.getInstance().getReference().child("countries/" + ua.uid + "/3/countryId").setValue("3");
        FirebaseDatabase.getInstance().getReference().child("countries/" + ua.uid + "/3/level").setValue(100);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(String.format(main.getString(R.string.stExploredCountries), 1),
                ((TextView) main.findViewById(R.id.tvKisses)).getText().toString());
        View globe = main.getFragmentManager().findFragmentByTag("GLOBE_FRAGMENT").getView();
        tap(globe, 20.0, 41.0); // Albania, id 3
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) d.findViewById(R.id.rbKisses)).isChecked());
        // Clicking the row that is already selected keeps accept disabled; only a different row
        // enables it.
        d.findViewById(R.id.llKisses).performClick();
        assertFalse(d.findViewById(R.id.btAccept).isEnabled());
        d.findViewById(R.id.llSex).performClick();
        assertTrue(d.findViewById(R.id.btAccept).isEnabled());
        // Cancel leaves the stored 100 in place, and rank stays 0, so a level of 100 is not
        // counted in rank here.
        d.findViewById(R.id.btCancel).performClick();
        idle();
        DBManager db = new DBManager(app);
        assertEquals(100, db.getCountryLevel("3"));
        db.close();
        assertEquals(0, FirebaseManager.getUserApp().rank);
        // A tap near the south pole is expected to open no country dialog, so the latest dialog,
        // the cancelled one, is no longer showing.
        tap(globe, 0.0, -89.0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
