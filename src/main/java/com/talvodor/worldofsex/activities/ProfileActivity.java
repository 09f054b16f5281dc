/*
 * Shows one user's profile, taken from UserManager's current profile user, and lets the owner edit
 * it while other viewers can report the user or open a chat. onCreate snapshots the profile's
 * name, birth value, description, country and gender into the previous* fields. It then either
 * shows the public layout and runs initComponents, or shows only the private layout. Country and
 * gender spinner picks write into the shared current profile user. saveChanges compares that
 * object with the snapshot and calls UserManager.updateUserApp when something differs; it runs on
 * the save button and on every onPause. The owner may also get a rewarded video whose reward adds
 * messages.
 */
package com.talvodor.worldofsex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.adapters.CustomPageAdapter2;
import com.talvodor.worldofsex.adapters.SpinnerImageAdapterCountry;
import com.talvodor.worldofsex.adapters.SpinnerImageAdapterGender;
import com.talvodor.worldofsex.fragments.FullImageFragment;
import com.talvodor.worldofsex.manager.ChatManager;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.manager.DialogManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.CountryProfile;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.ShareUtils;
import com.talvodor.worldofsex.utils.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Implements FullImageFragment.ISelectedData so a full-image view can move the pager to a chosen
 * picture through onSelectedData.
 */
public class ProfileActivity extends BaseActivity implements FullImageFragment.ISelectedData{

    private TextView tvUserInfo, tvDescription, tvLocation, tvCountry, tvGender;
    private ImageView ivCountry, ivGender;
    /**
     * Pager adapter over the profile's images; onActivityResult refreshes it after the picture
     * editor returns OK.
     */
    private CustomPageAdapter2 adapter;
    private ViewPager vp;

    /**
     * Holds this activity so anonymous listeners and ad callbacks can pass it as a Context and
     * check isFinishing on it.
     */
    private ProfileActivity instance;
    /**
     * Profile read from UserManager in onCreate; when it is null, onCreate finishes at once.
     */
    private UserApp userProfile;
    /**
     * Created only for the owner's own profile when the rewarded condition in onCreate holds,
     * otherwise left null, so the lifecycle methods check it before use.
     */
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * The first-time flags swallow the selection a spinner reports after getting a new adapter, so
     * only a real pick changes the profile; muchUsers caches the remote config flag
     * app_much_users.
     */
    private boolean isFirstTimeCountry = true, isFirstTimeGender = true, muchUsers;
    /**
     * The previous* fields hold the last saved values, which saveChanges compares against and
     * advances; userCountry holds the latest country picked in the spinner.
     */
    private String userCountry, previousCountry, previousName, previousDescription, previousBDate;
    /**
     * userGender is the latest gender picked; previousGender is the last saved gender and is
     * passed to the update as the old value.
     */
    private int userGender, previousGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        instance = this;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Read once here; it decides whether the owner gets a rewarded video and widens when the
        // video option is offered.
        muchUsers = FirebaseManager.getFirebaseRemoteConfig().getBoolean("app_much_users");
        userProfile = UserManager.getCurrentProfileUser();
        // Both layouts are looked up before the null check, but with no profile the activity
        // finishes without changing either.
        View publ = findViewById(R.id.layout_public);
        View priv = findViewById(R.id.layout_private);
        if (userProfile == null) {
            finish();
        } else {
            // Snapshot taken before any edit so saveChanges can tell which fields changed.
            previousGender = userProfile.gender;
            previousCountry = userProfile.country;
            previousName = userProfile.username;
            previousBDate = userProfile.age;
            previousDescription = userProfile.description;
            // The public layout is shown for one's own profile or when priv_profile is 0 or 1. Any
            // other value on someone else's profile shows only the private layout, and
            // initComponents never runs, so no buttons get listeners and vp stays null.
            if (userProfile.uid.equals(FirebaseManager.getUserApp().uid)
                    || userProfile.priv_profile == 0 || userProfile.priv_profile == 1) {
                publ.setVisibility(View.VISIBLE);
                priv.setVisibility(View.GONE);
                // Only the owner gets an ad loaded, and only when the flag is on or maxMessages is
                // above 4; for example maxMessages 5 loads it even with the flag off.
                if ((muchUsers || userProfile.maxMessages > 4) &&
                        userProfile.uid.equals(FirebaseManager.getUserApp().uid)) {
                    getRewardedVideo();
                }
                initComponents();
            } else {
                publ.setVisibility(View.GONE);
                priv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gets the rewarded ad instance, sets a listener that requests a new ad after each close or
     * load failure so one is ready for the next tap, and starts the first load. A reward calls
     * UserManager.addMessages and shows a toast at the top of the screen.
     */
    private void getRewardedVideo() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(instance);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override public void onRewardedVideoAdLoaded() {}
            @Override public void onRewardedVideoAdOpened() {}
            @Override public void onRewardedVideoStarted() {}
            // A shown rewarded ad cannot be shown again, so closing it starts a new request.
            @Override public void onRewardedVideoAdClosed() {
                loadRewardedVideo();
            }

            @Override public void onRewarded(RewardItem rewardItem) {
                UserManager.addMessages();
                Toast toast = Toast.makeText(instance, R.string.stMessageRewarded, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }

            @Override public void onRewardedVideoAdLeftApplication() {}

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                loadRewardedVideo();
            }

            @Override  public void onRewardedVideoCompleted() {}
        });
        loadRewardedVideo();
    }

    /**
     * Uses the ad unit id from the rewarded_prof string resource with a default request.
     */
    private void loadRewardedVideo() {
        AdRequest.Builder builder = new AdRequest.Builder();
        mRewardedVideoAd.loadAd(getString(R.string.rewarded_prof), builder.build());
    }

    /**
     * Binds the public layout. It wires every button, then either shows the owner's controls or
     * turns the settings and picture buttons into report and message actions for other viewers.
     * Finally it fills the texts, flag, gender icon, image pager and message counter from
     * userProfile.
     */
    private void initComponents() {
        ivCountry = findViewById(R.id.ivCountry);
        ivGender = findViewById(R.id.ivGender);
        tvCountry = findViewById(R.id.tvCountry);
        tvGender = findViewById(R.id.tvGender);
        tvUserInfo = findViewById(R.id.tvUserInfo);
        tvDescription = findViewById(R.id.tvUserDescription);
        tvLocation = findViewById(R.id.tvLocation);
        final TextView tvRemMsgs = findViewById(R.id.tvRemMsgs);
        tvRemMsgs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userProfile != null) {
                    // The video option is offered when the flag is on and messages are below the
                    // maximum, or whenever maxMessages exceeds 4; e.g. flag on with 2 of 4
                    // remaining gives true, flag off with 2 of 4 gives false.
                    boolean allowVideo = (muchUsers && userProfile.remainingMessages < userProfile.maxMessages)
                            || userProfile.maxMessages > 4;
                    // The second argument tells the dialog whether any messages remain.
                    DialogManager.showInvitesVideoDialog(view.getContext(), userProfile.remainingMessages > 0,
                            allowVideo,
                            new DialogManager.OnDialogEventListener() {
                        @Override
                        public void dialogEvent(int type) {
                            // Type 0 asks for the video; any other type prepares a share link
                            // built from the viewer's uid, or an empty string when
                            // FirebaseManager.getUserApp returns null.
                            if (type == 0) {
                                if (mRewardedVideoAd.isLoaded()) {
                                    mRewardedVideoAd.show();
                                } else {
                                    Toast.makeText(instance, R.string.stVideoNotLoaded, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A progress dialog covers the wait while the dynamic link is
                                // prepared.
                                showProgressDialog();
                                ShareUtils.prepareDynamicLink(instance,
                                        FirebaseManager.getUserApp() != null ? FirebaseManager.getUserApp().uid : "");
                            }
                        }
                    });
                }
            }
        });
        FloatingActionButton btSets = findViewById(R.id.btSettings);
        btSets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent prefs = new Intent(instance, PreferencesActivity.class);
                startActivity(prefs);
            }
        });
        FloatingActionButton btSave = findViewById(R.id.btSave);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveChanges returns false when nothing differs from the snapshot, and the toast
                // reports that.
                if (!saveChanges()) {
                    Toast.makeText(view.getContext(), R.string.stProfileNoChanges, Toast.LENGTH_SHORT).show();
                }
            }
        });
        FloatingActionButton btDelete = findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.showDeleteUserDialog(instance);
            }
        });
        ImageView ivEditName = findViewById(R.id.ivEditName);
        ivEditName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the current name, birth value and the TextView in which to show
                // the result.
                DialogManager.showEditNameDialog(view.getContext(), userProfile.username, userProfile.age, tvUserInfo);
            }
        });
        ImageView ivEditDescription = findViewById(R.id.ivEditDescription);
        ivEditDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.showEditDescriptionDialog(view.getContext(), userProfile.description, tvDescription);
            }
        });
        ImageView ivEditCountry = findViewById(R.id.ivEditCountry);
        ivEditCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 opens the country spinner; mode 1, used by the gender icon, opens the
                // gender spinner.
                loadSpinners(view, 0);
            }
        });
        ImageView ivEditGender = findViewById(R.id.ivEditGender);
        ivEditGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSpinners(view, 1);
            }
        });
        android.support.design.widget.FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent edit = new Intent(ProfileActivity.this, EditPictureActivity.class);
                // Request code 321 is matched in onActivityResult to refresh the pager.
                startActivityForResult(edit, 321);
            }
        });

        // Ownership means the profile uid equals the signed-in app user's uid, the same test as in
        // onCreate.
        if (userProfile.uid.equals(FirebaseManager.getUserApp().uid)) {
            ivEditName.setVisibility(View.VISIBLE);
            ivEditDescription.setVisibility(View.VISIBLE);
            ivEditCountry.setVisibility(View.VISIBLE);
            ivEditGender.setVisibility(View.VISIBLE);
            btSets.setVisibility(View.VISIBLE);
            btSave.setVisibility(View.VISIBLE);
            btDelete.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            tvRemMsgs.setVisibility(View.VISIBLE);
        } else {
            ivEditName.setVisibility(View.INVISIBLE);
            ivEditDescription.setVisibility(View.INVISIBLE);
            ivEditCountry.setVisibility(View.INVISIBLE);
            ivEditGender.setVisibility(View.INVISIBLE);
            // For other viewers the settings button becomes a report button, and this listener
            // replaces the one set above.
            btSets.setIcon(R.drawable.ic_report);
            btSets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Reporting needs a profile, a signed-in app user, and that user's
                    // priv_profile not equal to -1; otherwise an explanation toast is shown.
                    if (userProfile != null && FirebaseManager.getUserApp() != null &&
                            FirebaseManager.getUserApp().priv_profile != -1) {
                        showProgressDialog();
                        // Reads reported_users_list, then the reported uid, then the reporter uid,
                        // once; any value there means this viewer already reported this profile.
                        FirebaseManager.getDatabase().child("reported_users_list").child(userProfile.uid)
                                .child(FirebaseManager.getUserApp().uid).
                                addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                hideProgressDialog();
                                if (dataSnapshot.getValue() != null) {
                                    Toast.makeText(view.getContext(), R.string.stAlreadyReportedUser, Toast.LENGTH_LONG).show();
                                } else {
                                    showTheReportDialog(view.getContext());
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // A cancelled read only hides the progress dialog, so the user
                                // sees no message.
                                hideProgressDialog();
                            }
                        });
                    } else {
                        Toast.makeText(view.getContext(), R.string.stReportedExplanation, Toast.LENGTH_LONG).show();
                    }
                }
            });
            btSave.setVisibility(View.INVISIBLE);
            btDelete.setVisibility(View.INVISIBLE);
            // For other viewers the picture button becomes a send-message button with its own
            // listener.
            fab.setImageResource(android.R.drawable.ic_menu_send);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same priv_profile -1 check that gates reporting also gates messaging.
                    if (FirebaseManager.getUserApp() != null &&
                            FirebaseManager.getUserApp().priv_profile != -1) {
                        getIdChat();
                    } else {
                        Toast.makeText(view.getContext(), R.string.stReportedExplanation, Toast.LENGTH_LONG).show();
                    }
                }
            });
            tvRemMsgs.setVisibility(View.INVISIBLE);
        }
        // Shows first name, a comma, then the age, both produced by Utils from the stored username
        // and age fields.
        tvUserInfo.setText(String.format("%1$s, %2$s", Utils.getFirstName(userProfile.username),
                Utils.getAge(userProfile.age)));
        // A null or whitespace-only description shows the stEmptyDescription text instead.
        tvDescription.setText(userProfile.description != null && !TextUtils.isEmpty(userProfile.description.trim())
                ? userProfile.description : getString(R.string.stEmptyDescription));
        String countryName, locationCountry, locality;
        // One DBManager serves the country name, flag and location lookups and is closed before
        // the views are filled.
        DBManager db = new DBManager(instance);
        countryName = db.getCountryName(userProfile.country);
        byte[] flag = db.getCountryFlag(userProfile.country);
        locationCountry = "";
        locality = "";
        // An exception from the location lookup leaves both location parts empty, and the checks
        // below then turn them into stUnknown.
        try {
            locationCountry = db.getCountryName(userProfile.location_country);
            locality = userProfile.locality;
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        if (locationCountry == null || TextUtils.isEmpty(locationCountry.trim())) {
            locationCountry = getString(R.string.stUnknown);
        }
        if (locality == null || TextUtils.isEmpty(locality.trim())) {
            locality = getString(R.string.stUnknown);
        }
        // Location appears as locality followed by the country in brackets; with both missing it
        // reads stUnknown (stUnknown).
        tvLocation.setText(String.format("%1$s (%2$s)", locality, locationCountry));
        tvCountry.setText(countryName != null && !TextUtils.isEmpty(countryName.trim()) ? countryName : getString(R.string.stUnknown));
        Utils.loadBytesIntoGlide(instance, countryName, flag, ivCountry, false);
        tvGender.setText(UserManager.getGenderName(userProfile.gender));
        Utils.loadDrawableIntoGlide(instance, getString(UserManager.getGenderName(userProfile.gender)),
                UserManager.getGenderImage(userProfile.gender), ivGender);
        vp = findViewById(R.id.pager);
        CircleIndicator indicator = findViewById(R.id.indicator);
        // Pages come from UserManager.getProfileImages. The circle indicator observes the adapter,
        // so its dots follow later refreshes such as the one in onActivityResult.
        adapter = new CustomPageAdapter2(vp, this,
                UserManager.getProfileImages(userProfile));
        vp.setAdapter(adapter);
        indicator.setViewPager(vp);
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        // A maximum above 4 shows infinity over infinity using the locale's infinity symbol;
        // otherwise it shows remaining over maximum, e.g. 3 and 4 display as 3/4.
        String inf = DecimalFormatSymbols.getInstance().getInfinity();
        tvRemMsgs.setText(userProfile.maxMessages <= 4 ? String.format("%1$s/%2$s", userProfile.remainingMessages,
                userProfile.maxMessages) : String.format("%1$s/%2$s", inf, inf));
        tvRemMsgs.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_send, 0, 0, 0);
    }

    /**
     * Returns early when the activity is finishing, since the Firebase answer can arrive after the
     * user has left. Any button dismisses the shared common dialog. Only accept, with a signed-in
     * user and a profile present, opens the detailed report dialog with reporter uid, reported uid
     * and gender.
     */
    private void showTheReportDialog(final Context context) {
        if(instance == null || instance.isFinishing()){
            return;
        }
        DialogManager.showBasicDialog(context, getString(R.string.stReportUser),
                getString(R.string.stReportUserQuestion),
                true, R.drawable.pet_reported, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (DialogManager.getDialogCommon() != null) {
                            DialogManager.getDialogCommon().dismiss();
                        }
                        if (view.getId() == R.id.btAccept && FirebaseManager.getUserApp() != null &&
                                userProfile != null) {
                            DialogManager.showReportDialog(view.getContext(), FirebaseManager.getUserApp().uid,
                                    userProfile.uid, userProfile.gender);
                        }
                    }
                });
    }

    /**
     * Looks up the chat id stored for this profile's uid; a missing or blank id leads to creating
     * and saving a new one, and getChat fetches the chat either way. The progress dialog stays up
     * until startMessageActivity or a cancelled read hides it.
     */
    private void getIdChat() {
        showProgressDialog();
        ChatManager.getIdChat(userProfile.uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String idChat = dataSnapshot.getValue(String.class);
                if (idChat != null && !TextUtils.isEmpty(idChat.trim())) {
                    getChat(idChat);
                } else {
                    // The new id is saved for later lookups and also used immediately.
                    String newIdChat = ChatManager.createIdChat(userProfile.uid);
                    ChatManager.saveNewIdChat(userProfile.uid, newIdChat);
                    getChat(newIdChat);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Reads the chat stored under idChat. When nothing is stored yet, it builds a fresh Chat
     * between the signed-in user and this profile, with null, three false values and 0 for its
     * remaining fields.
     */
    private void getChat(final String idChat) {
        ChatManager.getSingleChat(idChat).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Chat chat = dataSnapshot.getValue(Chat.class);
                if (chat == null) {
                    chat = new Chat(idChat, FirebaseManager.getUserApp().uid, userProfile.uid,
                            null, false, false, false, 0);
                }
                startMessageActivity(chat);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Hides the progress dialog and passes the chat to MessageActivity as a Gson JSON string under
     * the selected_chat extra.
     */
    private void startMessageActivity(Chat chat) {
        hideProgressDialog();
        Intent messageIntent = new Intent(this, MessageActivity.class);
        messageIntent.putExtra("selected_chat", new Gson().toJson(chat));
        startActivity(messageIntent);
    }

    /**
     * Fills a spinner on demand and opens it with performClick. Setting the adapter makes the
     * spinner report its initial selection once, and the first-time flag consumes that report.
     * Later picks update the label and icon and write into UserManager's current profile user,
     * where saveChanges finds them.
     */
    private void loadSpinners(View view, int mode) {
        if (mode == 0) {
            Spinner spCountry = findViewById(R.id.spCountry);
            // Reset on every open because the adapter is set again, which again triggers one
            // initial selection.
            isFirstTimeCountry = true;
            DBManager db = new DBManager(instance);
            List<CountryProfile> countries = db.getAllCountriesForProfile();
            // Position 0 is a prompt entry with id "0", so the list is shifted by one and picking
            // the prompt changes nothing.
            CountryProfile prompt = new CountryProfile("0", getString(R.string.stSelectYourCountry));
            countries.add(0, prompt);
            db.close();
            SpinnerImageAdapterCountry countriesAdap = new SpinnerImageAdapterCountry(instance, countries);
            spCountry.setAdapter(countriesAdap);
            spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (isFirstTimeCountry) {
                        isFirstTimeCountry = false;
                    } else {
                        if (position != 0) {
                            userCountry = ((CountryProfile) adapterView.getSelectedItem()).countryId;
                            DBManager db = new DBManager(view.getContext());
                            String countryName = db.getCountryName(userCountry);
                            byte[] flag = db.getCountryFlag(userCountry);
                            db.close();
                            tvCountry.setText(countryName);
                            Utils.loadBytesIntoGlide(view.getContext(), countryName, flag, ivCountry, false);
                            // Writing to the shared current profile is what saveChanges later
                            // compares with previousCountry.
                            UserManager.getCurrentProfileUser().country = userCountry;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spCountry.performClick();
        } else {
            Spinner spGender = findViewById(R.id.spGender);
            isFirstTimeGender = true;
            // Gender codes 0, 1 and 2 sit at positions 0 to 2 with no prompt, so every pick after
            // the first report counts, including position 0.
            List<Integer> genders = new ArrayList<>();
            genders.add(0);
            genders.add(1);
            genders.add(2);
            SpinnerImageAdapterGender genderAdap = new SpinnerImageAdapterGender(instance, R.layout.type_row, genders);
            spGender.setAdapter(genderAdap);
            spGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (isFirstTimeGender) {
                        isFirstTimeGender = false;
                    } else {
                        // The selected item is the boxed Integer code, which the cast unboxes.
                        userGender = (int) adapterView.getSelectedItem();
                        tvGender.setText(UserManager.getGenderName(userGender));
                        Utils.loadDrawableIntoGlide(instance, getString(UserManager.getGenderName(userGender)),
                                UserManager.getGenderImage(userGender), ivGender);
                        // Stored on the shared profile so saveChanges sees it differ from
                        // previousGender.
                        UserManager.getCurrentProfileUser().gender = userGender;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spGender.performClick();
        }
    }

    /**
     * Compares the shared current profile with the snapshot and returns whether anything changed,
     * but only for the owner's own profile. Name, description, birth value and country count only
     * when non-blank and different, so a blank value alone never triggers an update; each changed
     * one advances its previous* value at once.
     */
    private boolean saveChanges() {
        boolean needToUpdate = false;
        if (FirebaseManager.getUserApp() != null && UserManager.getCurrentProfileUser() != null &&
                UserManager.getCurrentProfileUser().uid.equals(FirebaseManager.getUserApp().uid)) {
            if (UserManager.getCurrentProfileUser().username != null &&
                    !TextUtils.isEmpty(UserManager.getCurrentProfileUser().username.trim()) &&
                    !UserManager.getCurrentProfileUser().username.equals(previousName)) {
                needToUpdate = true;
                previousName = UserManager.getCurrentProfileUser().username;
            }
            if (UserManager.getCurrentProfileUser().description != null &&
                    !TextUtils.isEmpty(UserManager.getCurrentProfileUser().description.trim()) &&
                    !UserManager.getCurrentProfileUser().description.equals(previousDescription)) {
                needToUpdate = true;
                previousDescription = UserManager.getCurrentProfileUser().description;
            }
            if (UserManager.getCurrentProfileUser().age != null &&
                    !TextUtils.isEmpty(UserManager.getCurrentProfileUser().age.trim()) &&
                    !UserManager.getCurrentProfileUser().age.equals(previousBDate)) {
                needToUpdate = true;
                previousBDate = UserManager.getCurrentProfileUser().age;
            }
            if (UserManager.getCurrentProfileUser().country != null &&
                    !TextUtils.isEmpty(UserManager.getCurrentProfileUser().country.trim()) &&
                    !UserManager.getCurrentProfileUser().country.equals(previousCountry)) {
                needToUpdate = true;
                previousCountry = UserManager.getCurrentProfileUser().country;
            }
            // Gender is compared here but not advanced, because the update call needs the old
            // value.
            if (UserManager.getCurrentProfileUser().gender != previousGender) {
                needToUpdate = true;
            }
            if (needToUpdate) {
                // Sends the whole profile with two zeros and the old gender, then advances
                // previousGender. For example, previous 0 and picked 1 sends 0 and stores 1, so a
                // second save without further edits returns false.
                UserManager.updateUserApp(instance, UserManager.getCurrentProfileUser(), 0,
                        0, previousGender);
                previousGender = UserManager.getCurrentProfileUser().gender;
            }
        }
        return needToUpdate;
    }

    @Override
    public void onBackPressed() {
        // Finishing here makes isFinishing true in onDestroy, which then clears the shared
        // profile.
        finish();
    }

    @Override
    public void onSelectedData(int position) {
        if (vp != null) {
            vp.setCurrentItem(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including leaving the editor with back, shows the
        // loading-error toast.
        if (requestCode == 321) {
            if (resultCode == Activity.RESULT_OK) {
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(instance, R.string.stPicturesLoadingError,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Resumes the ad only when it was created for the owner.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(instance);
        }
        // If the shared profile was cleared while this screen was away, it shows an error toast
        // and finishes.
        if (UserManager.getCurrentProfileUser() == null) {
            Toast.makeText(instance, R.string.stProfileLoadingError,
                    Toast.LENGTH_LONG).show();
            onBackPressed();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving on every pause also stores spinner edits when the user leaves without pressing
        // save.
        saveChanges();
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(instance);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the ad instance before the activity goes away.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(instance);
        }
        // Clearing the shared profile comes after onPause has already saved it. Any later reader
        // of getCurrentProfileUser() gets null until someone sets it again. A screen recreated
        // after a rotation keeps it.
        if (isFinishing()) UserManager.setCurrentProfileUser(null);
        super.onDestroy();
    }
}
