/*
 * Tests the ranking list built from userapp records: rank order, hidden names for private
 * profiles, opening profiles from rows, and the own-position card pinned when the signed-in user
 * is missing from the list. Users are seeded with ranked(). open() lays the list out at a fixed
 * size because, without a layout pass, the RecyclerView binds no rows for getChildAt to return.
 */
package com.talvodor.worldofsex.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RankActivityTest extends AppTestBase {

    /**
     * Stores a user with the given rank and privacy level; the other fields come from the users
     * test factory.
     */
    static void ranked(String uid, int rank, int priv) {
        UserApp ua = UsersActivityTest.user("userapp", uid, 30, "1", -999, -999);
        ua.rank = rank;
        ua.priv_profile = priv;
        FirebaseDatabase.getInstance().getReference().child("userapp/" + uid).setValue(ua.toMap());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    RankActivity open() {
        RankActivity r = Robolectric.buildActivity(RankActivity.class).setup().get();
        idle();
        RecyclerView rv = r.findViewById(R.id.rvRanking);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return r;
    }

    @Test
    public void rankingOrdersByRankHidesPrivateRowsAndOpensProfiles() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        me.rank = 1;
        FirebaseDatabase.getInstance().getReference().child("userapp/" + me.uid + "/orderRank").setValue(-1);
        ranked("bob", 3, 0);
        ranked("carl", 2, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.fabRank).performClick();
        assertEquals(RankActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        RankActivity r = open();
        RecyclerView rv = r.findViewById(R.id.rvRanking);
        // The three users are listed by rank: bob (3) as #1, carl (2) with the unknown label since
        // his priv_profile is 2, then Ann (1). Because Ann is listed, her card is hidden and the
        // find-me button shows.
        assertEquals(3, rv.getAdapter().getItemCount());
        View first = rv.getChildAt(0), second = rv.getChildAt(1);
        assertEquals("#1", text(first, R.id.tvPosition));
        assertEquals("bob", text(first, R.id.tvUserName));
        assertEquals(r.getString(R.string.stUnknown), text(second, R.id.tvUserName));
        assertEquals("Ann", text(rv.getChildAt(2), R.id.tvUserName));
        assertEquals(View.GONE, r.findViewById(R.id.cardView).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.ivFindMe).getVisibility());

        // Tapping the private row selects no profile, while tapping bob's row selects him and
        // starts ProfileActivity.
        second.performClick();
        idle();
        assertNull(UserManager.getCurrentProfileUser());
        first.performClick();
        idle();
        assertEquals(ProfileActivity.class.getName(), shadowOf(r).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("bob", UserManager.getCurrentProfileUser().uid);
    }

    @Test
    public void rowsShowTheirDataWhileNoUserIsLoaded() throws Exception {
        // Rows still bind when no user is signed in.
        ranked("bob", 3, 0);
        RankActivity r = open();
        assertEquals("bob", text(((RecyclerView) r.findViewById(R.id.rvRanking)).getChildAt(0), R.id.tvUserName));
    }

    @Test
    public void ownCardShownWhenBeyondTheRankLimit() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        me.rank = 1;
        FirebaseDatabase.getInstance().getReference().child("userapp/" + me.uid).setValue(me.toMap());
        // 100 users of rank 5 fill the list to exactly 100 rows without Ann, who has rank 1. Her
        // card therefore shows "#..." as the position, her name and the conquered-rank text
        // formatted with "1", and the find-me button is hidden.
        for (int i = 0; i < 100; i++) ranked("u" + i, 5, 0);
        RankActivity r = open();
        assertEquals(100, ((RecyclerView) r.findViewById(R.id.rvRanking)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, r.findViewById(R.id.cardView).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.ivFindMe).getVisibility());
        assertEquals("#...", text(r.findViewById(R.id.cardView), R.id.tvPosition));
        assertEquals("Ann", text(r.findViewById(R.id.cardView), R.id.tvUserName));
        assertEquals(String.format(r.getString(R.string.stConqueredRank), "1"), text(r.findViewById(R.id.cardView), R.id.tvRank));
    }
}
