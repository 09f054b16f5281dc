/*
 * Runs the main screen of a session: on creation it wires a floating action menu, banner and
 * interstitial ads, location tracking, and three Firebase realtime listeners on the signed-in
 * user's unread messages, priv_profile and maxMessages. Most steps are guarded by
 * FirebaseManager.getUserApp() being non-null, and the listeners change that shared user object in
 * place before writing it back through setUserApp or updateUserApp. Location setup is a chain of
 * services check, permission request and SmartLocation updates, resumed from onActivityResult and
 * onRequestPermissionsResult. A one-time server-time read schedules the daily message restore.
 * onDestroy detaches the persistent listeners, the timer and the location updates that onCreate
 * started.
 */
package com.talvodor.worldofsex.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.fragments.GlobeFragment;
import com.talvodor.worldofsex.manager.ChatManager;
import com.talvodor.worldofsex.manager.DialogManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.Foreground;
import com.talvodor.worldofsex.manager.PushManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.tasks.LocationAsyncTask;
import com.talvodor.worldofsex.utils.LocationUtils;
import com.talvodor.worldofsex.utils.ShareUtils;
import com.talvodor.worldofsex.utils.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

public class MainActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions in checkLocation; onRequestPermissionsResult
     * starts location only when the answer carries this code.
     */
    private static final int LOCATION_PERMISSION_ID = 123;

    /**
     * Set only after the user confirms the exit dialog; it lets the next onBackPressed call reach
     * the default handling.
     */
    private boolean close = false;
    private Bundle extras;
    /**
     * Same object as this, assigned in onCreate and used as the context from inside anonymous
     * listeners.
     */
    private MainActivity instance;
//Ads
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
//Locations
    private Snackbar mSnackbar;
    private TextView tvMessagesCount;
    //Timer
    private CountDownTimer msgsTimer;
    /**
     * Kept so onDestroy can remove this same listener from Foreground.
     */
    private Foreground.Listener mListener;
    //Listeners
    private ValueEventListener msgsListener;
    private ValueEventListener reportedListener;
    private ValueEventListener maxMsgsListener;
    //Show messages
    private Query messagesRef;
    private Query reportedRef;
    private Query maxMsgsRef;

    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabRank;
    private FloatingActionButton fabMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set first because every anonymous listener created below uses instance as its context.
        instance = this;
        // Both views are looked up before any listener is attached, since the message listener
        // writes to tvMessagesCount.
        fabMenu = findViewById(R.id.fabMenu);
        tvMessagesCount = findViewById(R.id.tvMessagesCount);
        foregroundListener();
        checkInvite();
        aCallForTheTime();
        // Must run before beginMessagesListening, whose callback colours fabMessages, and before
        // beginReportListening, whose callback can hide fabRank and fabMessages.
        initFabButtons();
        initializeAds();
        initializeInterstitial();
        checkFullLocation();
        loadToken();
        beginMessagesListening();
        beginReportListening();
        beginMaxMsgRef();
        // extras must be read before getExtras, which branches on it.
        extras = getIntent().getExtras();
        getExtras();
        updateCountries();
    }

    private void checkInvite() {
        final String invitator = UserManager.getmInvitedUserId();
        // Proceeds only when an inviter id is stored, a user is signed in, and the inviter is not
        // that user, so inviting yourself grants nothing.
        if (!TextUtils.isEmpty(invitator) && FirebaseManager.getUserApp() != null && !invitator.equals(FirebaseManager.getUserApp().uid)) {
            // Reads once the list under the inviter's id; each child value is read as one user
            // uid.
            FirebaseManager.getDatabase().child("invites").child(invitator).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean alreadyAccepted = false;
                    // Looks for the current uid; a child that cannot be read as a String is logged
                    // and skipped.
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        try {
                            String user = ds.getValue(String.class);
                            if (user != null && user.equals(FirebaseManager.getUserApp().uid)) {
                                alreadyAccepted = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    UserManager.setmInvitedUserId(null); // Removing ID from here
                    // The stored id is cleared before this check, so a later call of checkInvite
                    // does nothing; the inviter is rewarded only when this user was not already
                    // listed.
                    if (!alreadyAccepted) {
                        UserManager.increaseMaxMessages(invitator);
                        UserManager.updateInvites(invitator);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private void beginMaxMsgRef() {
        if (FirebaseManager.getUserApp() != null) {
            // Watches maxMessages of the signed-in user for as long as the activity lives.
            maxMsgsRef = FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).child("maxMessages");
            maxMsgsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Integer maxMsgs = null;
                    try {
                        // A missing or non-integer value leaves maxMsgs null, and the event is
                        // ignored.
                        maxMsgs = dataSnapshot.getValue(Integer.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (maxMsgs != null && FirebaseManager.getUserApp() != null) {
                        FirebaseManager.getUserApp().maxMessages = maxMsgs;
                        // The last maximum seen on this device, defaulting to 1.
                        int previousMxMsg = Utils.getIntPreference(instance, "max_msgs", 1);
                        // Only a rise above the stored maximum grants one extra remaining message,
                        // capped at the new maximum: with a stored 3 and a new 4, remaining 2
                        // becomes 3 while remaining 4 stays 4. An equal or lower value only
                        // updates maxMessages.
                        if (maxMsgs > previousMxMsg) {
                            Utils.savePreference(instance, "max_msgs", maxMsgs);
                            FirebaseManager.getUserApp().remainingMessages = FirebaseManager.getUserApp().remainingMessages < maxMsgs ? FirebaseManager.getUserApp().remainingMessages + 1 : FirebaseManager.getUserApp().remainingMessages ;
                        }
                        FirebaseManager.setUserApp(FirebaseManager.getUserApp());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            maxMsgsRef.addValueEventListener(maxMsgsListener);
        }
    }

    private void beginReportListening() {
        if (FirebaseManager.getUserApp() != null) {
            // Watches priv_profile of the signed-in user.
            reportedRef = FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).child("priv_profile");
            reportedListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Integer reported = null;
                    try {
                        reported = dataSnapshot.getValue(Integer.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Acts only when -1 arrives and the local copy does not hold it yet, so
                    // repeated -1 events do not re-run activateFabButtons; other values are not
                    // copied here.
                    if (reported != null && reported == -1 && FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().priv_profile != -1 ) {
                        FirebaseManager.getUserApp().priv_profile = -1;
                        // With priv_profile at -1, activateFabButtons hides both the rank and
                        // messages buttons.
                        activateFabButtons();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            reportedRef.addValueEventListener(reportedListener);
        }
    }

    private void foregroundListener() {
        mListener = new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                UserManager.setUserOnline();
                PushManager.setInForeground(true);
            }

            @Override
            public void onBecameBackground() {
                UserManager.setUserOffLine();
                PushManager.setInForeground(false);
            }
        };
        // Registered on the Foreground tracker obtained from the application, hence the matching
        // removeListener in onDestroy.
        Foreground.get(getApplication()).addListener(mListener);
    }

    private void aCallForTheTime() {
        // Reads the Firebase .info/serverTimeOffset value once so the daily restore is timed on
        // server time rather than the raw device clock.
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long offset = 0;
                try {
                    // A null offset fails on unboxing and is caught, leaving 0 so the device clock
                    // is used as is.
                    offset = dataSnapshot.getValue(Long.class) ;
                } catch(Exception e){
                    e.printStackTrace();
                }
                // 0 means no midnight has been stored on this device yet.
                long sharedTime = Utils.getLongPreference(instance, "midn_time", 0l);
                long serverTime = System.currentTimeMillis() + offset;
                // serverTime plus remaining is the next server midnight, which is saved below.
                long remaining = Utils.getTimeToMidnight(serverTime);
                // sharedTime is the midnight saved on an earlier run. If that midnight has passed,
                // restore now; otherwise wait out the time left until the next server midnight.
                if (sharedTime != 0 && sharedTime <= serverTime ) {
                    restoreMessages();
                } else {
                    // Only onFinish matters; the one-second ticks do nothing. The timer is
                    // cancelled in onDestroy, so a restore by timer happens only while this
                    // activity exists.
                    msgsTimer = new CountDownTimer(remaining, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) { }
                        @Override
                        public void onFinish() {
                            restoreMessages();
                        }
                    }.start();
                }
                // The next midnight is stored after any restore, so each launch after it has
                // passed restores once more.
                Utils.savePreference(instance,  "midn_time", serverTime + remaining);
            }

            private void restoreMessages() {
                // Skipped when signed out, which also leaves midn_time unchanged.
                if (FirebaseManager.getUserApp() != null) {
                    UserManager.restoreMessages();
                    // The stored midnight moves on a day, so a launch later on the day of a timer
                    // restore does not restore again, and the first launch after the next one does.
                    long midnight = Utils.getLongPreference(instance, "midn_time", 0l);
                    Utils.savePreference(instance, "midn_time", midnight + Utils.getTimeToMidnight(midnight));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void loadGlobeFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.fViewer, new GlobeFragment(), "GLOBE_FRAGMENT");
        ft.commit();
        // Runs the commit at once, so the fragment is attached and findable by the GLOBE_FRAGMENT
        // tag used in onDestroy.
        getFragmentManager().executePendingTransactions();
    }

    private void beginMessagesListening() {
        if (FirebaseManager.getUserApp() != null) {
            // Query for this user's unread messages, supplied by ChatManager.
            messagesRef = ChatManager.getUnreadMessages();
            msgsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int count = 0 ;
                    // Adds up the children of every child: two entries with 3 and 1 children give
                    // a count of 4.
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        count += ds.getChildrenCount();
                    }
                    // Cleared first so a stale number is never left behind when the badge is
                    // hidden.
                    tvMessagesCount.setText("");
                    // The badge and red button appear only for a positive count and a priv_profile
                    // other than -1; otherwise the button goes back to its normal colour and
                    // title.
                    if (count > 0 && FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().priv_profile != -1 ) {
                        tvMessagesCount.setVisibility(View.VISIBLE);
                        tvMessagesCount.setText(String.valueOf(count));
                        fabMessages.setColorNormal(ContextCompat.getColor(getApplicationContext(), R.color.red_error));
                        // Picks the plural form for count and fills count into it.
                        fabMessages.setTitle(getResources().getQuantityString(R.plurals.stYouHaveMessages, count, count));
                    } else {
                        tvMessagesCount.setVisibility(View.GONE);
                        fabMessages.setColorNormal(ContextCompat.getColor(getApplicationContext(), R.color.fab_button_normal));
                        fabMessages.setTitle(getString(R.string.stMessage));
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled listen resets the badge and button as if there were no messages.
                    tvMessagesCount.setVisibility(View.GONE);
                    fabMessages.setColorNormal(ContextCompat.getColor(getApplicationContext(), R.color.fab_button_normal));
                    fabMessages.setTitle(getString(R.string.stMessage));
                }
            };
            messagesRef.addValueEventListener(msgsListener);
        }
    }

    private void getExtras() {
        // Until the privacy policy is accepted, its dialog takes the place of notification
        // handling and the version check.
        if (FirebaseManager.getUserApp() != null && !FirebaseManager.getUserApp().privatePolicy) {
            DialogManager.showPrivatePolicyDialog(instance, new DialogManager.OnDialogEventListener() {
                @Override
                public void dialogEvent(int type) {
                    // Type 0 is acceptance, which is stored on the user.
                    if (type == 0 ) {
                        FirebaseManager.getUserApp().privatePolicy = true;
                        UserManager.updateUserApp(FirebaseManager.getUserApp());
                    } else {
                        // Rejections are counted on the device starting at 1: the first four save
                        // 2 to 5 and set the user offline, and the fifth reads 5 and blocks and
                        // logs out. Every rejection closes the activity.
                        int times = Utils.getIntPreference(instance, "priv_plc_reject", 1);
                        if (times < 5) {
                            Utils.savePreference(instance, "priv_plc_reject", times + 1);
                            UserManager.setUserOffLine();
                        } else {
                            UserManager.blockUser();
                            logOut();
                        }
                        finish();
                    }
                }
            });
        } else if (extras != null) {
            // A notification can carry a chat id; a null or blank id falls through to the version
            // check.
            String idChat = extras.getString("notification_intent");
            if (idChat != null && !TextUtils.isEmpty(idChat.trim())) {
                // The progress dialog is hidden in both callbacks of launchMessageActivity.
                showProgressDialog();
                launchMessageActivity(idChat);
            } else {
                checkNewVersion();
            }
        } else {
            checkNewVersion();
        }
    }

    private void launchMessageActivity (String idChat) {
        if (FirebaseManager.getUserApp() != null) {
            // Loads the chat once; a chat that does not exist yields null and a toast instead of a
            // new screen.
            ChatManager.getSingleChat(idChat).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Chat chat = dataSnapshot.getValue(Chat.class);
                    hideProgressDialog();
                    if (chat != null) {
                        Intent messageIntent = new Intent(instance, MessageActivity.class);
                        // The chat reaches MessageActivity as a Gson JSON string under
                        // selected_chat.
                        messageIntent.putExtra("selected_chat", new Gson().toJson(chat));
                        startActivity(messageIntent);
                    } else {
                        Toast.makeText(instance, R.string.stChatNotAvailable, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    hideProgressDialog();
                }
            });
        }
    }

    private void loadToken() {
        if (FirebaseManager.getUserApp() != null) {
            UserManager.checkToken(instance, FirebaseManager.getUserApp());
        }
    }

    private void checkNewVersion() {
        boolean isNewVersion = false;
        // 9999 stays when the package info cannot be read, so the dialog then appears only if the
        // remote value exceeds 9999.
        int version = 9999;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode ;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The remote config long is cast to int and compared with versionCode; a larger remote
        // value means a newer release exists.
        if ((int) FirebaseManager.getFirebaseRemoteConfig().getLong("app_last_version") > version ) isNewVersion = true;
        if (isNewVersion) {
            DialogManager.showBasicDialog(instance, getString(R.string.stNewVersion), getString(R.string.stNewVersionDescription), true, R.drawable.pet_super_happy, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared dialog is dismissed for any button, and only btAccept opens the
                    // store.
                    if (DialogManager.getDialogCommon() != null) DialogManager.getDialogCommon().dismiss();
                    if (v.getId() == R.id.btAccept) {
                        String appPackageName = getApplicationContext().getPackageName();
                        Intent googlePlay = new Intent(Intent.ACTION_VIEW);
                        // The market URI needs a store app; when nothing handles it, startActivity
                        // throws ActivityNotFoundException and the store's web page is opened
                        // instead.
                        try {
                            googlePlay.setData(Uri.parse("market://details?id=" + appPackageName));
                            startActivity(googlePlay);
                        } catch (ActivityNotFoundException ignored) {
                            googlePlay.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            startActivity(googlePlay);
                        }
                    }
                }
            });
        }
    }

    private void initializeInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitia_map));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        mInterstitialAd.loadAd(adRequest);
        // On each load failure the ad object is dropped and a new one is created and loaded, so
        // every failure is followed by a fresh request.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                mInterstitialAd = null;
                initializeInterstitial();
            }
        });
    }

    /**
     * Shows the interstitial only if one has finished loading; the result tells the caller whether
     * it was shown.
     */
    public boolean showInterstitial() {
        boolean interstitialLoaded = false;
        if(mInterstitialAd.isLoaded()){
            interstitialLoaded = true;
            mInterstitialAd.show();
        }
        return interstitialLoaded;
    }

    private void initializeAds() {
        mAdView = findViewById(R.id.adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        mAdView.loadAd(adRequest);
        // The banner is made visible only once an ad has loaded.
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initFabButtons() {
        findViewById(R.id.fabProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button collapses the menu before acting, so it is closed when the user
                // returns.
                fabMenu.collapse();
                if (FirebaseManager.getUserApp() != null) {
                    // The current profile user is set to the signed-in user before ProfileActivity
                    // starts.
                    UserManager.setCurrentProfileUser(FirebaseManager.getUserApp());
                    Intent profile = new Intent(instance, ProfileActivity.class);
                    startActivity(profile);
                }
            }
        });
        fabRank = findViewById(R.id.fabRank);
        fabRank.setTitle(getString(R.string.stWolRank));
        fabRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();
                Intent rank = new Intent(instance, RankActivity.class);
                startActivity(rank);
            }
        });
        fabMessages = findViewById(R.id.fabMessages);
        fabMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();
                Intent chats = new Intent(instance, ChatsActivity.class);
                startActivity(chats);
            }
        });
        findViewById(R.id.fabShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();
                showProgressDialog();
                // The progress dialog is shown before the share link is prepared; the uid is empty
                // when signed out.
                ShareUtils.prepareDynamicLink(instance, FirebaseManager.getUserApp() != null ? FirebaseManager.getUserApp().uid : "");
            }
        });
        findViewById(R.id.fabRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();
                intentToGoogle();
            }
        });
        findViewById(R.id.fabLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();
                logOutAndExit();
            }
        });
    }

    private void updateCountries() {
        showProgressDialog();
        // An empty user id is passed when signed out.
        String userId = FirebaseManager.getUserApp() != null ? FirebaseManager.getUserApp().uid : "";
        UserManager.updateCountries(instance, userId);
    }

    private void intentToGoogle() {
        String appPackageName = getApplicationContext().getPackageName();
        Intent googlePlay = new Intent(Intent.ACTION_VIEW);
        try {
            googlePlay.setData(Uri.parse("market://details?id=" + appPackageName));
        } catch (ActivityNotFoundException ignored) {
            googlePlay.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }
        // This try covers startActivity: if nothing can open the URI, a toast says the store is
        // not installed.
        try {
            startActivity(googlePlay);
        } catch (Exception e) {
            Toast.makeText(instance, R.string.stGoogleStoreNotInstalled, Toast.LENGTH_LONG).show();
        }
    }

    private void checkFullLocation() {
        // With location services off, LocationUtils.checkLocationService takes over and its result
        // comes back through onActivityResult; otherwise the permission check follows.
        if (!SmartLocation.with(this.getApplicationContext()).location().state().locationServicesEnabled()) {
            LocationUtils.checkLocationService(instance);
        } else {
            checkLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denial and marks
        // location inactive, which makes onResume show the snackbar.
        if(requestCode == LOCATION_PERMISSION_ID
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            startLocation();
        } else {
            LocationUtils.setLocationActivated(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the location settings resolution started by LocationUtils
        if (requestCode == LocationUtils.REQUEST_LOCATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                checkLocation();
            } else {
                LocationUtils.setLocationActivated(false);
            }
        }
    }


    private void checkLocation() {
        // Asks for fine location if not held; the answer arrives in onRequestPermissionsResult
        // with LOCATION_PERMISSION_ID.
        if( ContextCompat.checkSelfPermission( getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
            ActivityCompat.requestPermissions( instance, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSION_ID );
        } else {
            startLocation();
        }
    }

    private void startLocation() {
        // Marked active before any update arrives, so onResume hides the snackbar from now on.
        LocationUtils.setLocationActivated(true);
        final OnLocationUpdatedListener locationUpdatedListener = new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                if (location != null) {
                    // Each update is turned into an Address through LocationUtils; null locations
                    // and null addresses are ignored.
                    Address address = LocationUtils.getAddressFromGPSLocation(getApplicationContext(), location);
                    if (address != null) {
                        // A locality of serviceexception, in any case, is not saved as the user's
                        // location; instead, only while LocationUtils.isIsRarunaLocation is false
                        // and Utils.isTimeForRaruna is true, the flag is set, the current time is
                        // saved under raruna_location and LocationAsyncTask runs with the
                        // location.
                        if (!TextUtils.isEmpty(address.getLocality()) && address.getLocality().toLowerCase().equals("serviceexception")) {
                            boolean isTimeForRaruna =  Utils.isTimeForRaruna(getApplicationContext());
                            if (!LocationUtils.isIsRarunaLocation() && isTimeForRaruna) {
                                Utils.savePreference(getApplicationContext(), "raruna_location", System.currentTimeMillis());
                                LocationUtils.setIsRarunaLocation(true);
                                new LocationAsyncTask(MainActivity.this).execute(location);
                            }
                        } else {
                            // Any other address is saved as the user's location.
                            UserManager.updateUserLocation(instance, address);
                        }
                    }
                }
            }
        };
        // Updates keep arriving until onDestroy stops SmartLocation.
        LocationParams.Builder builder = new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.MEDIUM)
                .setInterval(300000); // 5 minutes
        SmartLocation.with(getApplicationContext()).location()
                .config(builder.build()).start(locationUpdatedListener);
    }

    private void showSnackBarLocation() {
        // Indefinite length, so the bar stays until hideSnackBar dismisses it.
        mSnackbar = Snackbar.make(findViewById(R.id.coordinator_layout), R.string.stNoLocationAvailable, Snackbar.LENGTH_INDEFINITE);
        TextView mTextView  = mSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        // Centres the text through text alignment on API 23 and later and through gravity on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) mSnackbar.getView();
        layout.setBackgroundColor(ActivityCompat.getColor(getApplicationContext(), R.color.transaparent_red));
        disableSnackbarSwipe(layout);
        // Tapping the bar restarts the location check chain.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFullLocation();
            }
        });
        mSnackbar.show();
        // A user still at 0,0 is rewritten to -999,-999 and saved; later calls see -999 and skip
        // this.
        if (FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().latitude == 0 && FirebaseManager.getUserApp().longitude == 0) {
            FirebaseManager.getUserApp().latitude = -999;
            FirebaseManager.getUserApp().longitude = -999;
            UserManager.updateUserApp(FirebaseManager.getUserApp());
        }
    }

    private void disableSnackbarSwipe(final Snackbar.SnackbarLayout layout) {
        // Waits for the first layout pass, when the shown bar sits in the coordinator with
        // CoordinatorLayout params, installs a behavior that refuses swipe dismissal, then removes
        // itself so it runs once.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        ViewGroup.LayoutParams lp = layout.getLayoutParams();
                        if (lp instanceof CoordinatorLayout.LayoutParams) {
                            ((CoordinatorLayout.LayoutParams) lp).setBehavior(new DisableSwipeBehavior());
                            layout.setLayoutParams(lp);
                        }
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    public void hideSnackBar() {
        try {
            // Does nothing when no bar is showing; a dismissed bar is dropped so it is not
            // dismissed twice.
            if (mSnackbar != null && mSnackbar.isShown())  {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void activateFabButtons() {
        if (FirebaseManager.getUserApp() != null) {
            // priv_profile 0 shows rank and messages, 1 hides rank only, and any other value, such
            // as the -1 set by the report listener, hides both.
            if (FirebaseManager.getUserApp().priv_profile == 1) {
                fabRank.setVisibility(View.GONE);
            } else if (FirebaseManager.getUserApp().priv_profile != 0) {
                fabRank.setVisibility(View.GONE);
                fabMessages.setVisibility(View.GONE);
            } else {
                fabRank.setVisibility(View.VISIBLE);
                fabMessages.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Signed-in users get picture migration and message setup on every resume.
        if (FirebaseManager.getUserApp() != null) {
            UserManager.migratePictures(FirebaseManager.getUserApp());
            UserManager.setMessages();
        }
        activateFabButtons();
        if (mAdView != null) mAdView.resume();
        // The location snackbar follows the activated flag each time the activity returns, such as
        // after the settings or permission screens.
        if (!LocationUtils.isLocationActivated()) showSnackBarLocation();
        else hideSnackBar();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) mAdView.pause();
        // Collapsing here means the menu is closed when the user comes back.
        if (fabMenu != null && fabMenu.isExpanded()) fabMenu.collapse();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate attached: the foreground listener, midnight timer, banner, the
        // three realtime listeners and location updates; the null checks cover a user who was
        // signed out at creation.
        Foreground.get(getApplication()).removeListener(mListener);
        if (msgsTimer != null) msgsTimer.cancel();
        if (mAdView != null) mAdView.destroy();
        if (messagesRef != null) messagesRef.removeEventListener(msgsListener);
        if (reportedRef != null) reportedRef.removeEventListener(reportedListener);
        if (maxMsgsRef != null) maxMsgsRef.removeEventListener(maxMsgsListener);
        SmartLocation.with(getApplicationContext()).location().stop();
        // Removes the fragment added under GLOBE_FRAGMENT, if there is one.
        Fragment f = getFragmentManager().findFragmentByTag("GLOBE_FRAGMENT");
        if (f != null) getFragmentManager().beginTransaction().remove(f).commit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open menu, then asks for confirmation; accepting sets close and
        // calls onBackPressed again, which now finishes and marks the user offline.
        if (fabMenu != null && fabMenu.isExpanded()) {
            fabMenu.collapse();
        }
        else if (close) {
            super.onBackPressed();
            UserManager.setUserOffLine();
        } else {
            DialogManager.showBasicDialog(instance, getString(R.string.stExitApp), getString(R.string.stExitAppDescription), true, R.drawable.pet_sad, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DialogManager.getDialogCommon() != null) DialogManager.getDialogCommon().dismiss();
                    if (v.getId() == R.id.btAccept) {
                        close = true;
                        onBackPressed();
                    }
                }
            });
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        // A new intent, such as one from a notification while this activity exists, replaces
        // extras and reruns the policy or chat handling.
        extras = intent.getExtras();
        getExtras();
    }

    /**
     * Behavior installed by disableSnackbarSwipe; by refusing every view it keeps the location bar
     * from being swiped away.
     */
    private class DisableSwipeBehavior extends SwipeDismissBehavior<Snackbar.SnackbarLayout> {
        @Override
        public boolean canSwipeDismissView(@NonNull View view) {
            return false;
        }
    }


}
