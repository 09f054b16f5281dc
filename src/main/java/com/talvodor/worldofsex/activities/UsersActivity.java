/*
 * Lists users from one country, given by the "country" extra, in a two-column staggered grid.
 * initComponents builds a Firebase query on either "userapp" or "gender/<pref>" filtered by
 * location_country, capped at 100 results when the viewer's own country differs. A
 * ChildEventListener mirrors added, changed and removed children into theUsers. Each incoming user
 * passes through addToList (self, privacy, country, age and distance filters), and the list is
 * re-sorted by UserApp.distanceComparator after every change, so adapter positions are looked up
 * again by uid after sorting. An adapter observer toggles the empty-state text, and onDestroy
 * removes both the listener and the observer.
 */
package com.talvodor.worldofsex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.adapters.UsersRecyclerAdapter;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.LocationUtils;
import com.talvodor.worldofsex.utils.Utils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsersActivity extends BaseActivity {
    /**
     * The list handed to UsersRecyclerAdapter. Each listener callback edits it, sorts it and then
     * notifies the adapter.
     */
    private List<UserApp> theUsers;
    private UsersRecyclerAdapter theAdapter;
    private UsersActivity instance;
    private RecyclerView rvUsers;
    private TextView tvNoUsers;
    private RecyclerView.AdapterDataObserver adapterDataObserver;

    //FIREBASE
    private Query query;
    private ChildEventListener childListener;

    /**
     * Looked up in the local database by idCountry; they stay null when the intent has no extras.
     */
    private String countryName;
    private byte[] countryFlag;
    private String idCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        if( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        instance = this;

        getExtras();
        initComponents();
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();

        if( extras != null ) {
            // The database is opened just for the two lookups and closed right after.
            DBManager db = new DBManager( instance );
            idCountry = extras.getString("country");
            countryName = db.getCountryName(idCountry);
            countryFlag = db.getCountryFlag(idCountry);
            db.close();
        }
    }

    private void initComponents() {
        theUsers = new ArrayList<>();

        TextView tvName = findViewById(R.id.tvCountryName);
        tvName.setText(String.format( getString(R.string.stUsersFrom), countryName ));
        Utils.loadBytesIntoGlide( instance, countryName, countryFlag, (ImageView) findViewById(R.id.ivCountryFlag), false );

        // For example, a viewer whose location_country is "A" opening country "B" gets at most 100
        // results and a toast. An empty viewer country, or the same country, means no limit.
        int limit = 0;
        if( FirebaseManager.getUserApp() != null && !TextUtils.isEmpty(FirebaseManager.getUserApp().location_country) && !FirebaseManager.getUserApp().location_country.equals(idCountry) ) {
            limit = 100;
            Toast.makeText( this, R.string.stLimitedAmountUsers, Toast.LENGTH_LONG ).show();
        }

        // A preference of 0 queries the whole userapp node; any other value reads a per-gender
        // node, so a preference of 2 reads gender/2.
        int pref = Utils.getIntPreference(instance, "gender_preference", 0);

        if( pref == 0 ) {
            if( limit > 0 ) {
                query = FirebaseManager.getDatabase().child("userapp").orderByChild("location_country").equalTo(idCountry).limitToFirst( limit );
            }
            else {
                query = FirebaseManager.getDatabase().child("userapp").orderByChild("location_country").equalTo(idCountry);
            }
        }
        else {
            if( limit > 0 ) {
                query = FirebaseManager.getDatabase().child("gender").child(String.valueOf( pref )).orderByChild("location_country").equalTo(idCountry).limitToFirst( limit );
            }
            else {
                query = FirebaseManager.getDatabase().child("gender").child(String.valueOf( pref )).orderByChild("location_country").equalTo(idCountry);
            }
        }

        tvNoUsers = findViewById( R.id.tvNoUsers );
        rvUsers = findViewById(R.id.rvUsers);
        // The empty-state text shows until the first user is inserted.
        configureLayout( true );

        RecyclerView.LayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        // Firebase delivers these callbacks on the main thread after initComponents returns, so
        // theAdapter is already assigned when they run.
        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                UserApp ua = dataSnapshot.getValue( UserApp.class );

                // addToList rejects a null value, so ua.uid is safe below.
                if( addToList( ua ) ) {
                    theUsers.add( ua );
                    // Sorting happens before the position lookup, so the adapter is told the index
                    // the user ends up at.
                    reorderList();

                    //We need the new position to notify the adapter
                    int position = theAdapter.getUserPosition( ua.uid );
                    theAdapter.notifyItemInserted( position );
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                UserApp ua = dataSnapshot.getValue( UserApp.class );
                if( ua != null ) {
                    // Taken before the list changes, so it is the old index used by set and
                    // remove.
                    int position = theAdapter.getUserPosition(ua.uid);

                    if (addToList(ua)) {
                        if( position != -1 ) {
                            theUsers.set(position, ua);
                            reorderList();

                            // We need the NEW position for our adapter
                            position = theAdapter.getUserPosition( ua.uid );
                            theAdapter.notifyItemChanged( position );
                        }
                        else {
                            theUsers.add( ua );
                            reorderList();

                            //We need the new position to notify the adapter
                            position = theAdapter.getUserPosition( ua.uid );
                            theAdapter.notifyItemInserted( position );
                        }
                    }
                    else {
                        if( position != -1 ) {
                            theUsers.remove( position );
                            reorderList();

                            // A full refresh is used because sorting may have shifted other rows.
                            // It does not fire onItemRangeRemoved, but reorderList has already
                            // updated the empty state.
                            theAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                UserApp ua = dataSnapshot.getValue( UserApp.class );
                if( ua != null ) {
                    int position = theAdapter.getUserPosition( ua.uid );
                    if( position != -1 ) {
                        theUsers.remove( position );
                        reorderList();

                        theAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Moves are ignored because order comes from the local distance sort, not from the
            // query. Cancellation is also ignored, leaving the current list in place.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        query.addChildEventListener( childListener );

        theAdapter = new UsersRecyclerAdapter( theUsers, instance );
        theAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A viewer whose priv_profile is -1 cannot open profiles and is shown
                // stReportedExplanation instead.
                if( FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().priv_profile != -1) {
                    // getChildAdapterPosition maps the clicked grid cell back to its index in the
                    // sorted list.
                    UserManager.setCurrentProfileUser(theAdapter.getUser( rvUsers.getChildAdapterPosition(v) ));

                    Intent profile = new Intent(UsersActivity.this, ProfileActivity.class);
                    startActivity(profile);
                } else {
                    Toast.makeText( v.getContext(), R.string.stReportedExplanation, Toast.LENGTH_LONG ).show();
                }
            }
        });

        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                configureLayout(theAdapter.getItemCount() <= 0);
                // Jumps to the top after any insert or removal, because sorting can place the
                // change anywhere.
                rvUsers.scrollToPosition(0);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                configureLayout(theAdapter.getItemCount() <= 0);
                rvUsers.scrollToPosition(0);
            }
        };
        theAdapter.registerAdapterDataObserver( adapterDataObserver );

        rvUsers.setHasFixedSize(true);
        rvUsers.setLayoutManager(mLayoutManager);
        rvUsers.setAdapter(theAdapter);
    }

    private void configureLayout( boolean isEmpty ) {
        if( isEmpty ) {
            rvUsers.setVisibility(View.GONE);
            tvNoUsers.setVisibility(View.VISIBLE);
        }
        else {
            rvUsers.setVisibility(View.VISIBLE);
            tvNoUsers.setVisibility(View.GONE);
        }
    }

    private boolean addToList(UserApp ua) {
        boolean add = false;
        // A user is rejected when null, when the viewer is not loaded, when it is the viewer, when
        // priv_profile is not 0 or 1, or when it is outside this country or the age range.
        if( ua != null && FirebaseManager.getUserApp() != null && !ua.uid.equals( FirebaseManager.getUserApp().uid )  &&  (ua.priv_profile == 0 || ua.priv_profile == 1) ) {
            if( !TextUtils.isEmpty(ua.location_country) && ua.location_country.equals( idCountry ) ) {
                if( isInAgeRange( ua ) ) {
                    // Distance only applies when no_location_filter is off and the viewer's
                    // country is empty or matches; otherwise the user is accepted without a
                    // distance check.
                    if( !Utils.getBooleanPreference(instance, "no_location_filter", false) && ( TextUtils.isEmpty(FirebaseManager.getUserApp().location_country)
                            || ua.location_country.equals( FirebaseManager.getUserApp().location_country ) ) ) {

                        float distanceFloat = LocationUtils.getDistance( FirebaseManager.getUserApp(), ua );
                        // Metres are rounded and then truncated to whole kilometres. For example,
                        // 12,600 m becomes 12, which passes the default limit of 20; 20,999 m
                        // becomes 20 and passes, while 21,000 m becomes 21 and fails. Negative
                        // results are rejected.
                        int distance = Math.round(distanceFloat) / 1000;

                        if( distance >= 0 && distance <= Utils.getIntPreference(instance, "distance_preference", 20) ) {
                            add = true;
                        }
                    }
                    else {
                        add = true;
                    }
                }
            }
        }

        return add;
    }

    private boolean isInAgeRange(UserApp ua) {
        boolean isInRange = false;

        try {
            // If the age cannot be parsed, the exception is caught and the user counts as out of
            // range.
            int userAge = Integer.valueOf(Utils.getAge(ua.age));
            int maxAge = Utils.getIntPreference(instance, "max_age", 60);
            // A maximum of 60 or more means no upper bound. With a minimum of 18 and a maximum of
            // 60, age 75 passes; with a maximum of 40, age 41 fails.
            if (maxAge >= 60)
                maxAge = -1;
            if (Utils.getIntPreference(instance, "min_age", 18) <= userAge) {
                if (userAge <= maxAge || maxAge == -1) {
                    isInRange = true;
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return isInRange;
    }

    private void reorderList() {
        Collections.sort(theUsers, UserApp.distanceComparator );
        // The empty state is computed from the adapter count after every change, including
        // removals that only trigger notifyDataSetChanged.
        configureLayout(theAdapter.getItemCount() <= 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar home arrow behaves like Back, which simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaching the observer and the query listener stops Firebase from updating this list and
        // adapter after the activity is gone. The null checks cover an activity destroyed before
        // initComponents assigned them.
        if( theAdapter != null  )
            theAdapter.unregisterAdapterDataObserver( adapterDataObserver );
        if( query != null )
            query.removeEventListener( childListener );
        super.onDestroy();
    }
}
