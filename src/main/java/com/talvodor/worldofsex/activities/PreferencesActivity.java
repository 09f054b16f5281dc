/*
 * Lets the signed-in user view and change profile privacy, search filters and notification
 * settings. Privacy is the priv_profile integer of the user record held by FirebaseManager and is
 * written back through UserManager. The other settings are local preferences read and saved
 * through Utils. onCreate needs a loaded user record. It then registers a live database listener
 * on that user's priv_profile before building the controls. That listener and the switch handlers
 * share the isReported flag and the two privacy switch fields, so a reported state can lock both
 * switches at any time. onDestroy removes the listener.
 */
package com.talvodor.worldofsex.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.utils.Utils;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class PreferencesActivity extends BaseActivity {
    /**
     * Refers to this activity so the anonymous listeners can pass it as a Context.
     */
    private PreferencesActivity instance;


    /**
     * The database listener and the query it is attached to. Both stay null when onCreate returns
     * early, and onDestroy checks for that before removing the listener.
     */
    @Nullable
    private ValueEventListener reportedListener;
    @Nullable
    private Query reportedRef;

    /**
     * Becomes true once priv_profile is -1, either at setup or from the live listener. While it is
     * true, the privacy switch handlers write nothing back to the user record.
     */
    private boolean isReported = false;

    /**
     * These are fields rather than locals so the report listener can lock them. The listener
     * null-checks them because it is registered before initializeComponents assigns them.
     */
    private Switch swPrivateProfile;
    private Switch swPrivateRank;

    private TextView tvProfile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        instance = this;
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Without a user record there is no uid to listen on and no priv_profile to show, so the
        // screen shows a message and closes. The return stops initializeComponents, which
        // dereferences the record, from running.
        if(FirebaseManager.getUserApp() == null) {
            Toast.makeText(instance, R.string.stPreferencesNotLoaded, Toast.LENGTH_SHORT).show();
            this.onBackPressed();
            return;
        }
        beginReportListening();
        initializeComponents();
    }

    private void beginReportListening() {
        if(FirebaseManager.getUserApp() != null) {
            // Watches only the priv_profile child at userapp/<uid>/priv_profile, not the whole
            // user node.
            reportedRef = FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).child("priv_profile");
            reportedListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node gives null, and a value that cannot convert to Integer
                    // throws. In both cases the screen is left unchanged.
                    Integer reported = null;
                    try {
                        reported = dataSnapshot.getValue(Integer.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(reported == null) return;
                    // -1 marks a reported profile: both privacy switches are forced on and locked
                    if(reported == -1) {
                        isReported = true;
                        if (swPrivateProfile != null) {
                            swPrivateProfile.setChecked(true);
                            swPrivateProfile.setEnabled(false);
                        }
                        if (swPrivateRank != null) {
                            swPrivateRank.setChecked(true);
                            swPrivateRank.setEnabled(false);
                        }
                        // No branch ever unlocks the switches or resets the label. Once reported,
                        // the screen stays locked until it is reopened.
                        redrawPrivate();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // The listener fires once with the current value and again on every later change until
            // onDestroy removes it.
            reportedRef.addValueEventListener(reportedListener);
        }
    }

    private void initializeComponents() {
        tvProfile = findViewById(R.id.tvProfile);
        // tvProfile is assigned just above, so the reported label can be drawn before the switches
        // are looked up.
        if(FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().priv_profile == -1) {
            redrawPrivate();
        }
        swPrivateProfile = findViewById(R.id.swPrivateProfile);
        swPrivateRank = findViewById(R.id.swPrivateRank);
        final Switch swAllUsers = findViewById(R.id.swAllUsers);
        final Switch swNotification = findViewById(R.id.swNotification);
        final Switch swSound = findViewById(R.id.swSound);
        final Switch swVibration = findViewById(R.id.swVibration);
        final TextView tvDistance = findViewById(R.id.tvDistance);
        final TextView tvAge = findViewById(R.id.tvAge);
        final CrystalSeekbar sbDistance = findViewById(R.id.sbDistance);
        RadioGroup rgGender = findViewById(R.id.rgGender);
        final CrystalRangeSeekbar ageSeekbar = findViewById(R.id.ageSeekBar);
        // priv_profile: 0 public, 1 private rank, 2 private profile, -1 reported
        int profile_type = FirebaseManager.getUserApp().priv_profile;
        // privProf is true for 2 and also for -1, and privRank is true only for 1. For a reported
        // user (-1), the profile switch starts checked and the rank switch starts unchecked, and
        // both end up disabled.
        boolean privProf = profile_type != 0 && profile_type != 1;
        boolean privRank = profile_type == 1;
        // Defaults apply when nothing is stored: location filter on, and notifications, sound and
        // vibration all on.
        boolean allUsers = Utils.getBooleanPreference(instance, "no_location_filter", false);
        boolean notif = Utils.getBooleanPreference(instance, "push_notifications", true);
        boolean sound = Utils.getBooleanPreference(instance, "notification_sound", true);
        boolean vibra = Utils.getBooleanPreference(instance, "notification_vibration", true);
        int gender = Utils.getIntPreference(instance, "gender_preference", 0);
        // Stored codes are 0 for both, 1 for male and 2 for female, matching the values the radio
        // handler saves below. Any other value leaves no button checked.
        switch(gender) {
            case 1:
                rgGender.check(R.id.rbMale);
                break;
            case 2:
                rgGender.check(R.id.rbFemale);
                break;
            case 0:
                rgGender.check(R.id.rbBoth);
                break;
        }
        isReported = FirebaseManager.getUserApp().priv_profile == -1;
        // Each control gets its initial state before its listener is attached, so loading the
        // saved values does not fire the handlers or write anything back.
        swPrivateProfile.setChecked(privProf);
        swPrivateProfile.setEnabled(!isReported);
        swPrivateProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isReported) {
                    // Example: turning the profile switch off while the rank switch is on stores
                    // 1, with it off stores 0, and turning the profile switch on stores 2. The
                    // whole user record is then pushed through UserManager.
                    FirebaseManager.getUserApp().priv_profile = isChecked ? 2 : (swPrivateRank.isChecked() ? 1 : 0);
                    UserManager.updateUserApp(FirebaseManager.getUserApp());
                    // Rank privacy (1) cannot be combined with profile privacy (2), because
                    // priv_profile holds a single value. The rank switch is therefore locked while
                    // the profile is private, and its value comes back when the profile is public
                    // again.
                    swPrivateRank.setEnabled(!isChecked);
                }
            }
        });
        // The rank switch only accepts input when the profile is neither private nor reported.
        swPrivateRank.setEnabled(!privProf && !isReported);

        swPrivateRank.setChecked(privRank);
        swPrivateRank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(!isReported) {
                    // The report listener sets isReported before calling setChecked, so its forced
                    // changes pass through these handlers without writing.
                    FirebaseManager.getUserApp().priv_profile = isChecked ? 1 : 0;
                    UserManager.updateUserApp(FirebaseManager.getUserApp());
                }
            }
        });

        swAllUsers.setChecked(allUsers);
        swAllUsers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.savePreference(instance, "no_location_filter", isChecked);
                // With no location filter, the distance bar is disabled. It is then recoloured,
                // because setSeekBDistanceColor reads the enabled state that was just set.
                sbDistance.setEnabled(!isChecked);
                setSeekBDistanceColor(sbDistance);
            }
        });

        swNotification.setChecked(notif);
        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.savePreference(instance, "push_notifications", isChecked);
                // Sound and vibration follow the master switch only in whether they are enabled.
                // Their own saved values are kept.
                swSound.setEnabled(isChecked);
                swVibration.setEnabled(isChecked);
            }
        });

        swSound.setEnabled(notif);
        swVibration.setEnabled(notif);
        swSound.setChecked(sound);
        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.savePreference(instance, "notification_sound", isChecked);
            }
        });

        swVibration.setChecked(vibra);
        swVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.savePreference(instance, "notification_vibration", isChecked);
            }
        });

        // The default is 20 when nothing is stored. The label string takes the distance as its
        // single argument.
        int distance = Utils.getIntPreference(instance, "distance_preference", 20);
        tvDistance.setText(String.format(getString(R.string.stKilometers), String.valueOf(distance)));
        sbDistance.setMinStartValue(distance).apply();
        sbDistance.setEnabled(!allUsers);
        setSeekBDistanceColor(sbDistance);

        // This listener only updates the label while the thumb moves. The value is saved once, in
        // the final-value listener below.
        sbDistance.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue) {
                tvDistance.setText(String.format(getString(R.string.stKilometers),
                        String.valueOf(minValue)));
            }
        });

        sbDistance.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number value) {
                // The value is truncated to an int before it is saved.
                Utils.savePreference(instance, "distance_preference", value.intValue());
            }
        });

        rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rbMale:
                        Utils.savePreference(instance, "gender_preference", 1);
                        break;
                    case R.id.rbFemale:
                        Utils.savePreference(instance, "gender_preference", 2);
                        break;
                    case R.id.rbBoth:
                        Utils.savePreference(instance, "gender_preference", 0);
                        break;
                }
            }
        });

        // The default range is 18 to 60 when nothing is stored.
        int minAge = Utils.getIntPreference(instance, "min_age", 18);
        int maxAge = Utils.getIntPreference(instance, "max_age", 60);
        ageSeekbar.setMinStartValue(minAge).setMaxStartValue(maxAge).apply();
        setAgeBarColor(ageSeekbar);

        ageSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                String min = String.valueOf(minValue);
                // A maximum of 60 or more is shown as the stOver60 text instead of a number.
                // Example: a range of 25 to 60 is formatted with "25" and that text.
                String max = (maxValue.intValue() < 60) ? String.valueOf(maxValue) : getString(R.string.stOver60);
                tvAge.setText(String.format(getString(R.string.stMaxMinAge), min, max));
            }
        });

        ageSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                Utils.savePreference(instance, "min_age", minValue.intValue());
                Utils.savePreference(instance, "max_age", maxValue.intValue());
            }
        });

    }

    /**
     * Appends the reported marker to the profile label and turns it red. Nothing here restores the
     * plain label.
     */
    private void redrawPrivate() {
        if(this.tvProfile != null) {
            String text = String.format("%1$s (%2$s)", getString(R.string.stProfile), getString(R.string.stReportedProfile));
            this.tvProfile.setText(text);
            this.tvProfile.setTextColor(ContextCompat.getColor(instance, R.color.red_error));
        }
    }

    private void setAgeBarColor(CrystalRangeSeekbar ageSeekbar) {
        ageSeekbar.setBarColor(ContextCompat.getColor(instance, R.color.colorAccentLight));
        ageSeekbar.setBarHighlightColor(ContextCompat.getColor(instance, R.color.colorAccent));
        ageSeekbar.setLeftThumbColor(ContextCompat.getColor(instance, R.color.colorAccent));
        ageSeekbar.setLeftThumbHighlightColor(ContextCompat.getColor(instance, R.color.colorAccent));
        ageSeekbar.setRightThumbColor(ContextCompat.getColor(instance, R.color.colorAccent));
        ageSeekbar.setRightThumbHighlightColor(ContextCompat.getColor(instance, R.color.colorAccent));
    }

    /**
     * Chooses the accent or the greyed subtitle colours from the bar's current enabled state, so
     * it must run after each setEnabled on the bar.
     */
    private void setSeekBDistanceColor(CrystalSeekbar sbDistance) {
        if(sbDistance.isEnabled()) {
            sbDistance.setBarColor(ContextCompat.getColor(instance, R.color.colorAccentLight));
            sbDistance.setBarHighlightColor(ContextCompat.getColor(instance, R.color.colorAccent));
            sbDistance.setLeftThumbColor(ContextCompat.getColor(instance, R.color.colorAccent));
            sbDistance.setLeftThumbHighlightColor(ContextCompat.getColor(instance, R.color.colorAccent));
        } else {
            sbDistance.setBarColor(ContextCompat.getColor(instance, R.color.subtitle));
            sbDistance.setBarHighlightColor(ContextCompat.getColor(instance, R.color.subtitle));
            sbDistance.setLeftThumbColor(ContextCompat.getColor(instance, R.color.subtitle));
            sbDistance.setLeftThumbHighlightColor(ContextCompat.getColor(instance, R.color.subtitle));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow closes the screen through onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // reportedRef is null when onCreate returned before the listener was registered. Removing
        // the listener stops callbacks from touching the views of a destroyed activity.
        if(reportedRef != null)
            reportedRef.removeEventListener(reportedListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly with finish rather than through the default back handling.
        finish();
    }
}
