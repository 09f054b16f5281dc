/*
 * Shows a ranking of userapp records from the Firebase database in a RecyclerView. The records are
 * ordered by the orderRank child and can be capped by a remote-config limit. init reads the
 * remote-config values, builds one query and binds each row through a FirebaseRecyclerAdapter. A
 * second ValueEventListener on the same query finds the signed-in user's index and stores it in
 * myposition, which sets the find-me button's scroll target and decides whether a pinned card for
 * that user is shown. Tapping a row can fetch that user and open ProfileActivity. An interstitial
 * ad is requested at creation, and onDestroy detaches the adapter and the listener.
 */
package com.talvodor.worldofsex.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.holder.RankViewHolder;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.EncryptUtils;
import com.talvodor.worldofsex.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class RankActivity extends BaseActivity {
    /**
     * Shared by the adapter and the position listener, so both see the same ordering and limit;
     * onDestroy uses it to remove the listener.
     */
    private Query query;
    private FirebaseRecyclerAdapter mAdapter;
    private RecyclerView rvRank;
    /**
     * Holds this activity so the anonymous listeners below can pass it as a Context.
     */
    private RankActivity instance;
    /**
     * Filled from remote config in init; when false, tapping a row never opens a profile.
     */
    private boolean rankToProfile;
    /**
     * Stays -1 until init overwrites it from remote config; any value of zero or below means the
     * query gets no limit.
     */
    private int rankLimit = -1;
    /**
     * Zero-based index of the signed-in user in the query results, or -1 when absent. The position
     * listener writes it, and the find-me click and loadUserCard read it.
     */
    private int myposition;
    /**
     * Kept in a field so onDestroy can detach exactly this listener from the query.
     */
    private ValueEventListener listener;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before init, because init looks up views by id in this layout.
        setContentView(R.layout.activity_rank);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        instance = RankActivity.this;
        // Builds a new interstitial and starts loading it. On load it is shown at once. On failure
        // the reference is dropped and initAds runs again, so each failure triggers another
        // request.
        initAds();
        init();
    }

    private void initAds(){
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitia_rank));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd = null;
                initAds();
            }
        });
    }

    /**
     * Shows the ad only once the SDK reports it loaded, so a call before loading finishes does
     * nothing.
     */
    private void showInterstitial(){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    private void init(){
        //Get remote config param
        rankToProfile = FirebaseManager.getFirebaseRemoteConfig().getBoolean("app_rank_to_profile");
        // The remote value is a long and is narrowed to int here, so only int-range limits keep
        // their value.
        rankLimit = (int) FirebaseManager.getFirebaseRemoteConfig().getLong("app_rank_limit");
        final TextView tvNoUsers = findViewById(R.id.tvNoUsers);
        TextView tvTitleRank = findViewById(R.id.tvTitleRank);
        tvTitleRank.setText(R.string.stWolRank);
        findViewById(R.id.ivFindMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hideUserCard makes this button visible once the listener has placed the user
                // inside the list, so myposition is then a real adapter index.
                rvRank.smoothScrollToPosition(myposition);
            }
        });

        //Construcao da query
        if(rankLimit > 0){
            // limitToFirst keeps the first rankLimit children in ascending orderRank order. For
            // example, 50 keeps list indices 0 to 49.
            query = FirebaseManager.getDatabase().child("userapp").orderByChild("orderRank").limitToFirst(rankLimit);
        }else{
            query = FirebaseManager.getDatabase().child("userapp").orderByChild("orderRank");
        }
        rvRank = findViewById(R.id.rvRanking);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(instance, LinearLayoutManager.VERTICAL, false);

        // Binds each UserApp child in query order. The adapter position is the list index, so the
        // displayed rank is position plus one.
        mAdapter = new FirebaseRecyclerAdapter<UserApp, RankViewHolder>(UserApp.class, R.layout.main_recycler_item, RankViewHolder.class, query) {
            @Override
            protected void populateViewHolder(final RankViewHolder viewHolder, final UserApp model, final int position) {
                // The empty-state text is hidden on the first bind; if the query returns no
                // children it stays visible.
                if(tvNoUsers != null  && tvNoUsers.getVisibility() == View.VISIBLE) {
                    tvNoUsers.setVisibility(View.GONE);
                }
                final View view = viewHolder.getmView();
                final String idUser = model.uid;
                try {
                    //Privacidade
                    final boolean isPrivate = model.priv_profile != 0;

                    //Se for o proprio usuario, destaca com outra cor
                    if(!TextUtils.isEmpty(idUser) && FirebaseManager.getUserApp() != null && idUser.equals(FirebaseManager.getUserApp().uid)) {
                        // Every branch sets a background: the signed-in user gets blue_ocean, a
                        // row with no uid gets transparent red, and others get the light blue.
                        // Recycled views therefore never keep another row's colour.
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(ActivityCompat.getColor(instance, R.color.blue_ocean));
                        gd.setCornerRadius(getResources().getDimension(R.dimen.medium_fab_margin));
                        view.setBackground(gd);
                    }else{
                        GradientDrawable gd = new GradientDrawable();
                        if(TextUtils.isEmpty(idUser)) {
                            gd.setColor(ActivityCompat.getColor(instance, R.color.transaparent_red));
                            gd.setCornerRadius(getResources().getDimension(R.dimen.medium_fab_margin));
                            view.setBackground(gd);
                        }else{
                            gd.setColor(ActivityCompat.getColor(instance, R.color.blue_ocean_light));
                            gd.setCornerRadius(getResources().getDimension(R.dimen.medium_fab_margin));
                            view.setBackground(gd);
                        }
                    }
                    //Posicao no ranking
                    viewHolder.getTvPosition().setText(String.format(getString(R.string.stPosition), String.valueOf((position + 1))));

                    //Foto do Usuario
                    String sufCache;
                    int drawable;
                    // Private rows and rows without a photo both get a placeholder, but with a
                    // different drawable and a different key string passed to Utils.
                    if(!isPrivate){
                        sufCache = "cache_nothing";
                    }else {
                        sufCache = "cache_private";
                    }

                    if(!isPrivate){
                        drawable = R.drawable.ic_nothing;
                    }else{
                        drawable = R.drawable.ic_unknown;
                    }

                    // A private profile never shows its photo, even with a URL set. A null, empty
                    // or whitespace-only URL also falls back to the placeholder.
                    if(model.photoUrl == null || TextUtils.isEmpty(model.photoUrl.trim()) || isPrivate) {
                        Utils.loadDrawableIntoGlide(view.getContext(), sufCache, drawable, viewHolder.getIvUser());
                    }else{
                        // The URL is passed twice: once hashed through EncryptUtils and once as
                        // the address to load.
                        Utils.loadUrlIntoGlide(view.getContext(), EncryptUtils.urlToHashGlide(model.photoUrl) ,model.photoUrl, viewHolder.getIvUser(), false);
                    }

                    //Nome de usuario
                    viewHolder.getTvName().setText(!isPrivate ? model.username : RankActivity.this.getString(R.string.stUnknown));
                    //Titulo de conquista
                    viewHolder.getTvRank().setText(String.format(RankActivity.this.getString(R.string.stConqueredRank), String.valueOf(model.rank)));

                    //Orientacao sexual
                    if(!isPrivate){
                        // sufCache is reused here as the gender label string passed with the
                        // gender drawable.
                        sufCache = getString(UserManager.getGenderName(model.gender));
                    }else{
                        sufCache = getString(R.string.stUnknown);
                    }
                    if(!isPrivate){
                        drawable = UserManager.getGenderImage(model.gender);
                    }else{
                        drawable = R.drawable.ic_unknown;
                    }
                    Utils.loadDrawableIntoGlide(view.getContext(), sufCache, drawable, viewHolder.getIvGender());

                    //Pais
                    if(model.country == null || TextUtils.isEmpty(model.country.trim()) || isPrivate) {
                        // A private profile shows the unknown flag even when a country code is
                        // present. Only the key string differs between private and blank-country
                        // rows.
                        viewHolder.getTvCountry().setText(R.string.stUnknown);
                        if(!isPrivate){
                            sufCache = "cache_unknown";
                        }else{
                            sufCache = "cache_private";
                        }
                        Utils.loadDrawableIntoGlide(view.getContext(), sufCache, R.drawable.ic_unknown, viewHolder.getIvFlag());
                    }else{
                        // A new DBManager is opened for each bound row and closed in finally, even
                        // when the lookup throws. A failed lookup falls back to the unknown flag
                        // icon.
                        DBManager dbFlag = new DBManager(view.getContext());
                        try {
                            String country = dbFlag.getCountryName(model.country);
                            viewHolder.getTvCountry().setText(country);
                            Utils.loadBytesIntoGlide(view.getContext(), country, dbFlag.getCountryFlag(model.country), viewHolder.getIvFlag(), false);
                        }catch (Exception e){
                            e.printStackTrace();
                            Utils.loadDrawableIntoGlide(view.getContext(), "cache_unknown", R.drawable.ic_unknown, viewHolder.getIvFlag());
                        }finally {
                            dbFlag.close();
                        }
                    }

                    //Direciona para o perfil do usuario
                    //So abre se nao for o proprio usuario e se estiver habilitado nas configuracoes
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // idUser and isPrivate are captured at bind time, but the signed-in
                            // user is read at click time. A tap on one's own row, or when no user
                            // is loaded, does nothing.
                            if(rankToProfile && !isPrivate && idUser != null && FirebaseManager.getUserApp() != null && !FirebaseManager.getUserApp().uid.equals(idUser)){
                                getTheUser(idUser);
                            }
                        }
                    });
                }catch (Exception e){
                    // Any exception while binding is logged and reported to Crashlytics, and the
                    // row is redrawn as an error placeholder instead of crashing the list.
                    final String error = Log.getStackTraceString(e);
                    Log.e("RankActivity", error);
                    Crashlytics.logException(new Exception("An error loading an user in ranking occurred. e: " + error));
                    loadErrorView(view, viewHolder, position);
                }
            }
        };

        //Localiza a posicao do usuario no ranking e mostra ou esconde o card dele
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Walks the children in query order, counting how many come before the signed-in
                // user.
                int position = 0;
                boolean findMe = false;
                for(DataSnapshot ds : dataSnapshot.getChildren()){
                    // With no signed-in user every child is skipped, so findMe stays false and
                    // myposition becomes -1. loadUserCard then does nothing, since it checks the
                    // same null.
                    if(FirebaseManager.getUserApp() == null){
                        continue;
                    }
                    UserApp ua = ds.getValue(UserApp.class);
                    if(ua != null && !TextUtils.isEmpty(ua.uid) && ua.uid.equals(FirebaseManager.getUserApp().uid)){
                        myposition = position;
                        findMe = true;
                        break;
                    }else{
                        // For example, if the user is the third child the counter reaches 2 before
                        // the match, so myposition is 2 and the card shows 3.
                        position++;
                    }
                }
                if(!findMe){
                    myposition = -1;
                }
                // The card is shown when the user is absent or past rankLimit. Example: rankLimit
                // 50 and myposition 10 hide the card and show the find-me button. With no limit
                // (zero or below), a found user is always in the list.
                if((rankLimit > 0 && myposition > rankLimit) || myposition < 0){
                    loadUserCard();
                }else{
                    hideUserCard();
                }
            }
            // Errors are ignored here, so the card and button keep whatever state the last
            // successful update left.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // addValueEventListener fires again on every change to the query results, so myposition
        // and the pinned card follow ranking updates.
        query.addValueEventListener(listener);

        //Configura a lista com o adapter
        rvRank.setHasFixedSize(true);
        // The layout manager and adapter are set after the listener is attached, and the list then
        // starts showing rows through the adapter.
        rvRank.setLayoutManager(mLayoutManager);
        rvRank.setAdapter(mAdapter);
    }

    /**
     * Shows a progress dialog, reads the user once and hides the dialog in both callbacks. On
     * success it stores the user as the current profile user before starting ProfileActivity. A
     * null value or a cancelled read shows the same centred toast.
     */
    private void getTheUser(String idUser) {
        showProgressDialog();
        UserManager.retrieveUserApp(idUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                hideProgressDialog();
                final UserApp user = dataSnapshot.getValue(UserApp.class);
                if(user != null) {
                    UserManager.setCurrentProfileUser(user);
                    final Intent profile = new Intent(instance, ProfileActivity.class);
                    startActivity(profile);
                }else{
                    final Toast toast = Toast.makeText(instance, R.string.stMessagesUserNotLoaded, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressDialog();
                final Toast toast = Toast.makeText(instance, R.string.stMessagesUserNotLoaded, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Draws a failed row like a private one: transparent red background, the real rank number, and
     * the unknown icon with the cache_private key for photo, gender and flag. The name and rank
     * text are left as they are.
     */
    private void loadErrorView(View view, RankViewHolder viewHolder, int position){
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ActivityCompat.getColor(instance, R.color.transaparent_red));
        gd.setCornerRadius(getResources().getDimension(R.dimen.medium_fab_margin));
        view.setBackground(gd);

        //Posicao no ranking
        viewHolder.getTvPosition().setText(String.format(getString(R.string.stPosition), String.valueOf((position + 1))));

        //Foto do Usuario
        String sufCache = "cache_private";
        int drawable = R.drawable.ic_unknown;
        Utils.loadDrawableIntoGlide(view.getContext(), sufCache, drawable, viewHolder.getIvUser());

        //Orientacao sexual
        Utils.loadDrawableIntoGlide(view.getContext(), sufCache, drawable, viewHolder.getIvGender());

        //Pais
        viewHolder.getTvCountry().setText(R.string.stUnknown);
        Utils.loadDrawableIntoGlide(view.getContext(), sufCache, drawable, viewHolder.getIvFlag());
    }

    /**
     * Fills the pinned card from the locally held signed-in user rather than from the query
     * snapshot, so privacy is not applied to it. It also hides the find-me button, since the user
     * has no row to scroll to.
     */
    private void loadUserCard(){
        try{
            if(FirebaseManager.getUserApp() != null) {
                findViewById(R.id.ivFindMe).setVisibility(View.GONE);
                final CardView cv = findViewById(R.id.cardView);
                cv.setVisibility(View.VISIBLE);

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(ActivityCompat.getColor(instance, R.color.blue_ocean));
                gd.setCornerRadius(getResources().getDimension(R.dimen.medium_fab_margin));
                cv.setBackground(gd);

                TextView tvPosition = findViewById(R.id.tvPosition);
                // myposition of -1 shows "..." instead of a number; otherwise the zero-based index
                // gets one added, as in the list rows.
                tvPosition.setText(String.format(getString(R.string.stPosition), (myposition < 0 ? "..." : String.valueOf((myposition + 1)))));

                String sufCache = "cache_nothing";
                int drawable = R.drawable.ic_nothing;
                // A null, empty or whitespace-only photo URL gets the default placeholder;
                // otherwise the URL is loaded with its hashed form.
                if (FirebaseManager.getUserApp().photoUrl == null || TextUtils.isEmpty(FirebaseManager.getUserApp().photoUrl.trim())) {
                    Utils.loadDrawableIntoGlide(cv.getContext(), sufCache, drawable, (ImageView) findViewById(R.id.ivUser));
                } else {
                    Utils.loadUrlIntoGlide(cv.getContext(), EncryptUtils.urlToHashGlide(FirebaseManager.getUserApp().photoUrl), FirebaseManager.getUserApp().photoUrl, (ImageView) findViewById(R.id.ivUser), false);
                }

                TextView tvName = findViewById(R.id.tvUserName);
                tvName.setText(FirebaseManager.getUserApp().username);

                TextView tvRank = findViewById(R.id.tvRank);
                tvRank.setText(String.format(getString(R.string.stConqueredRank), String.valueOf(FirebaseManager.getUserApp().rank)));

                //Orientacao sexual
                sufCache = getString(UserManager.getGenderName(FirebaseManager.getUserApp().gender));
                // Gender label and image come from UserManager, keyed by the user's gender value.
                drawable = UserManager.getGenderImage(FirebaseManager.getUserApp().gender);
                Utils.loadDrawableIntoGlide(cv.getContext(), sufCache, drawable, (ImageView) findViewById(R.id.ivGender));

                // A blank or missing country code shows the unknown text and icon without opening
                // the country database.
                if (FirebaseManager.getUserApp().country == null || TextUtils.isEmpty(FirebaseManager.getUserApp().country.trim())) {
                    TextView tvCountry = findViewById(R.id.tvCountry);
                    tvCountry.setText(R.string.stUnknown);
                    sufCache = "cache_unknown";
                    Utils.loadDrawableIntoGlide(cv.getContext(), sufCache, R.drawable.ic_unknown, (ImageView) findViewById(R.id.ivFlag));
                } else {
                    // Starts as null so the finally block closes the database only if the
                    // constructor succeeded.
                    DBManager dbFlag = null;
                    try {
                        dbFlag = new DBManager(cv.getContext());
                        String country = dbFlag.getCountryName(FirebaseManager.getUserApp().country);
                        TextView tvCountry = findViewById(R.id.tvCountry);
                        tvCountry.setText(country);
                        Utils.loadBytesIntoGlide(cv.getContext(), country, dbFlag.getCountryFlag(FirebaseManager.getUserApp().country), (ImageView) findViewById(R.id.ivFlag), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.loadDrawableIntoGlide(cv.getContext(), "cache_unknown", R.drawable.ic_unknown, (ImageView) findViewById(R.id.ivFlag));
                    } finally {
                        if(dbFlag != null) {
                            dbFlag.close();
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure while filling the card is logged and reported, not rethrown, so a failed
            // card does not close the screen.
            final String error = Log.getStackTraceString(e);
            Log.e("RankActivity", error);
            Crashlytics.logException(new Exception("An error displaying usercard in ranking occurred. e: " + error));
        }
    }

    /**
     * Hides the pinned card and shows the find-me button. The listener calls it when the user was
     * found within the limit.
     */
    private void hideUserCard() {
        try {
            findViewById(R.id.cardView).setVisibility(View.GONE);
            findViewById(R.id.ivFindMe).setVisibility(View.VISIBLE);
        }catch (Exception e){
            final String error = Log.getStackTraceString(e);
            Log.e("RankActivity", error);
            Crashlytics.logException(new Exception("An error hiding user in ranking occurred. e: " + error));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate is routed to the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly, not through the default back handling.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Both the adapter's own listener and the position listener are detached before
        // super.onDestroy. Otherwise they would keep getting database updates for a closed screen.
        if(mAdapter != null){
            mAdapter.cleanup();
        }
        if(query != null){
            query.removeEventListener(listener);
        }
        super.onDestroy();
    }
}
