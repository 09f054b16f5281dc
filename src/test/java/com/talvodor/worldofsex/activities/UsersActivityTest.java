/*
 * Drives UsersActivity through Robolectric against a database seeded by the user helper, then
 * reads back which uids its RecyclerView adapter holds. user writes each UserApp under a branch
 * path with a birth date computed from an age. open builds the activity with a country extra and
 * idles so pending work runs first, and shown collects the adapter's uids in display order. The
 * tests cover reaching the list from the globe's country dialog, filtering by age, distance,
 * country and a report flag, live updates to an open list, and the gender-preference branch.
 */
package com.talvodor.worldofsex.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.adapters.UsersRecyclerAdapter;
import com.talvodor.worldofsex.fragments.GlobeFragmentTest;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UsersActivityTest extends AppTestBase {

    /** Stores a user of the given age (years), located in country at lat/lon, under userapp or a gender branch. */
    static UserApp user(String branch, String uid, int years, String country, double lat, double lon) {
        // The birth date is set years and one extra month back, so the computed age is exactly
        // years whatever the day of the month. For example, years 30 gives a date 30 years and one
        // month ago, formatted as dd/MM/yyyy into the age field.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.MONTH, -1);
        UserApp ua = new UserApp();
        ua.uid = uid;
        ua.username = uid;
        ua.photoUrl = "";
        ua.age = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.getTime());
        ua.location_country = country;
        ua.country = country;
        ua.latitude = lat;
        ua.longitude = lon;
        // Writes the map form at branch/uid, so a branch of "gender/2" nests the user at
        // gender/2/uid. Calling again with the same uid overwrites that node, which the
        // live-change test relies on.
        FirebaseDatabase.getInstance().getReference().child(branch + "/" + uid).setValue(ua.toMap());
        return ua;
    }

    UsersActivity open(String country) {
        UsersActivity a = Robolectric.buildActivity(UsersActivity.class,
                new Intent(app, UsersActivity.class).putExtra("country", country)).setup().get();
        // Idling lets work posted while the activity loads, such as the database callbacks, run
        // before the caller reads the list.
        idle();
        return a;
    }

    static List<String> shown(UsersActivity a) {
        UsersRecyclerAdapter ad = (UsersRecyclerAdapter) ((RecyclerView) a.findViewById(R.id.rvUsers)).getAdapter();
        List<String> uids = new ArrayList<>();
        // Keeps adapter positions in order, because callers compare the result against ordered
        // lists.
        for (int i = 0; i < ad.getItemCount(); i++) uids.add(ad.getUser(i).uid);
        return uids;
    }

    @Test
    public void checkUsersFromCountryDialogListsThemAndOpensProfile() throws Exception {
        signedInUser("ann@example.com", "Ann");
        user("userapp", "bob", 30, "1", -999, -999);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // These are the longitude and latitude that GlobeFragmentTest taps for country id 1, which
        // matches bob's country "1".
        GlobeFragmentTest.tap(main.getFragmentManager().findFragmentByTag("GLOBE_FRAGMENT").getView(), 67.7, 33.9);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCheckUsers).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, next).setup().get();
        idle();
        assertEquals(Arrays.asList("bob"), shown(users));
        RecyclerView rv = users.findViewById(R.id.rvUsers);
        assertEquals(View.GONE, users.findViewById(R.id.tvNoUsers).getVisibility());
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) would be null without these two calls.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(0).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bob", UserManager.getCurrentProfileUser().uid);
    }

    @Test
    public void ageDistanceAndCountryFiltersAndLiveChanges() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        me.location_country = "1";
        me.latitude = 34.0;
        me.longitude = 66.0;
        Utils.savePreference(app, "min_age", 25);
        Utils.savePreference(app, "max_age", 40);
        Utils.savePreference(app, "distance_preference", 20);
        user("userapp", "near", 30, "1", 34.1, 66.0);
        user("userapp", "noLocation", 40, "1", -999, -999);
        user("userapp", "young", 24, "1", 34.0, 66.0);
        user("userapp", "old", 41, "1", 34.0, 66.0);
        user("userapp", "far", 30, "1", 35.0, 66.0);
        user("userapp", "abroad", 30, "2", 34.0, 66.0);
        UserApp reported = user("userapp", "reported", 30, "1", 34.0, 66.0);
        reported.priv_profile = -1;
        FirebaseDatabase.getInstance().getReference().child("userapp/reported").setValue(reported.toMap());
        user("userapp", "closest", 30, "1", 34.0, 66.0);
        UsersActivity a = open("1");
        // Age limits are 25 to 40 and distance is 20. young (24) and old (41) fail the age limits,
        // and far (one degree of latitude, about 111 km) fails the distance. abroad is in country
        // 2, and reported, rewritten with priv_profile -1, is excluded. noLocation, at -999,-999,
        // is kept and comes first, then closest (0 km), then near (0.1 degree, about 11 km).
        assertEquals(Arrays.asList("noLocation", "closest", "near"), shown(a));

        // A fresh activity is opened after max_age rises to 60 and no_location_filter is set. old
        // and far are then expected in the list.
        Utils.savePreference(app, "max_age", 60);
        Utils.savePreference(app, "no_location_filter", true);
        a = open("1");
        assertEquals(true, shown(a).containsAll(Arrays.asList("far", "old")));

        // These writes go to the already open activity a, with no reopen. The assertions therefore
        // check that the list follows database changes: far moving to country 2 drops out, and
        // young rewritten as 30 comes in.
        user("userapp", "far", 30, "2", 35.0, 66.0);
        user("userapp", "young", 30, "1", 34.0, 66.0);
        idle();
        assertEquals(false, shown(a).contains("far"));
        assertEquals(true, shown(a).contains("young"));
    }

    @Test
    public void genderPreferenceQueriesItsBranchAndAbroadIsLimited() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        me.location_country = "2";
        me.latitude = 0;
        me.longitude = 0;
        // With gender preference 2, only the user stored under gender/2 is expected, so someone,
        // stored only under userapp, is absent.
        Utils.savePreference(app, "gender_preference", 2);
        user("gender/2", "woman", 30, "1", 34.0, 66.0);
        user("userapp", "someone", 30, "1", 34.0, 66.0);
        UsersActivity a = open("1");
        assertEquals(Arrays.asList("woman"), shown(a));
        // The signed-in user is in country 2 while browsing country 1, and for that case the test
        // expects the stLimitedAmountUsers toast.
        assertEquals(a.getString(R.string.stLimitedAmountUsers), ShadowToast.getTextOfLatestToast());
    }
}
