/*
 * Builds and shows the app's dialogs: a generic message box, a user report form, a country level
 * picker, email login and sign-up with password reset, editors for the profile name, birth date
 * and description, account deletion, a messages prompt and a private policy consent. Every show
 * method builds a fresh Dialog into the single static dialogCommon, wires its buttons, shows it
 * and then calls resizeDialog. Listeners read dialogCommon when they run, so a dismiss reaches
 * whichever dialog was shown last. Results go out as an OnDialogEventListener int code, as
 * UserManager, ChatManager or FirebaseManager calls, or as text written into a passed TextView. A
 * successful login runs dismiss, preference restore, checkInServer and launchMainActivity in that
 * order.
 */
package com.talvodor.worldofsex.manager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.BaseActivity;
import com.talvodor.worldofsex.activities.LoginActivity;
import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.activities.UsersActivity;
import com.talvodor.worldofsex.model.Country;
import com.talvodor.worldofsex.model.Report;
import com.talvodor.worldofsex.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DialogManager {

    /**
     * The one dialog that every show method writes to and every button listener dismisses.
     * Listeners read it when they fire rather than capturing it, so once one show method chains
     * into another (login to sign-up, or deletion to the error box), a later dismiss lands on the
     * newer dialog. Only one dialog is tracked at a time.
     */
    private static Dialog dialogCommon;

    /**
     * Returns the most recently built dialog, or null before any show call. It may already be
     * dismissed, so a caller cannot assume it is showing.
     */
    public static Dialog getDialogCommon() {
        return dialogCommon;
    }

    /**
     * Shows a title and message box whose accept and cancel buttons share one listener. Callers
     * tell the two apart by v.getId(), as checkInServer and the deletion error box do. An imageRes
     * of 0 hides the picture instead of loading it. With cancellable false, back cannot close the
     * box, so the listener has to dismiss dialogCommon itself.
     */
    public static void showBasicDialog(final Context context, String title, String message, boolean cancellable, int imageRes, final View.OnClickListener onClickListener) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.basic_dialog);
        ((TextView) dialogCommon.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) dialogCommon.findViewById(R.id.tvSubtitle)).setText(message);
        dialogCommon.findViewById(R.id.btAccept).setEnabled(true);
        dialogCommon.findViewById(R.id.btAccept).setOnClickListener(onClickListener);
        dialogCommon.findViewById(R.id.btCancel).setOnClickListener(onClickListener);
        ImageView ivPet = dialogCommon.findViewById(R.id.ivPet);
        // Image
        if (imageRes != 0) {
            ivPet.setVisibility(View.VISIBLE);
            ivPet.setImageResource(imageRes);
        } else {
            ivPet.setVisibility(View.GONE);
        }
        // If getWindow() returns null this throws, and the catch only logs it so the dialog still
        // shows. Making the decor background transparent leaves the layout's own background as the
        // visible shape; every show method repeats this step.
        try {
            dialogCommon.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogCommon.setCancelable(cancellable);
        dialogCommon.show();
        // Both sizes wrap their content here, while the other dialogs stretch to full width.
        resizeDialog(dialogCommon, false, false);
    }

    /**
     * Report form with five reasons, which store the codes 1 to 5 in type[0]. Picking one of the
     * first four enables accept, hides the free-text area and clears it. Picking Other (5) shows
     * the text area and keeps accept disabled until something is typed. Accept sends a Report
     * built from the code, the entered text, the reporter id and the reported id, then calls
     * ChatManager.updateUserReports for the reported id and gender.
     */
    public static void showReportDialog(final Context context, final String idUser, final String idReported, final int reportedGender) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_report);
        try {
            View v = dialogCommon.getWindow().getDecorView();
            v.setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One-element array so the anonymous listeners can write the chosen code. It holds 0 until
        // a reason is chosen.
        final int[] type = new int[1];
        final LinearLayout llText = dialogCommon.findViewById(R.id.llText);
        final Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        Button btCancel = dialogCommon.findViewById(R.id.btCancel);
        final RadioButton rbMsg = dialogCommon.findViewById(R.id.rbMsgs);
        final RadioButton rbPics = dialogCommon.findViewById(R.id.rbPics);
        final RadioButton rbSpam = dialogCommon.findViewById(R.id.rbSpam);
        final RadioButton rbLoser = dialogCommon.findViewById(R.id.rbLoser);
        final RadioButton rbOther = dialogCommon.findViewById(R.id.rbOthers);
        final EditText etReport = dialogCommon.findViewById(R.id.etReport);
        final TextView tvCounter = dialogCommon.findViewById(R.id.tvCounter);
        // Only a check (b true) does anything: it enables accept, stores code 1, hides the text
        // area, wipes any text from Other and resets the counter to the full 50. The listeners for
        // codes 2, 3 and 4 follow the same pattern.
        rbMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btAccept.setEnabled(true);
                    type[0] = 1;
                    llText.setVisibility(View.GONE);
                    etReport.setText("");
                    tvCounter.setText("50/50");
                }
            }
        });
        rbPics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btAccept.setEnabled(true);
                    type[0] = 2;
                    llText.setVisibility(View.GONE);
                    etReport.setText("");
                    tvCounter.setText("50/50");
                }
            }
        });
        rbSpam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btAccept.setEnabled(true);
                    type[0] = 3;
                    llText.setVisibility(View.GONE);
                    etReport.setText("");
                    tvCounter.setText("50/50");
                }
            }
        });
        rbLoser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btAccept.setEnabled(true);
                    type[0] = 4;
                    llText.setVisibility(View.GONE);
                    etReport.setText("");
                    tvCounter.setText("50/50");
                }
            }
        });
        // Checking Other stores 5, shows the text area and disables accept until text exists.
        // Unchecking it re-enables accept. That matters because every row handler unchecks Other
        // last, after the new reason's listener has cleared the text, which can make the watcher
        // disable the button.
        rbOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    type[0] = 5;
                    btAccept.setEnabled(false);
                    llText.setVisibility(View.VISIBLE);
                } else {
                    btAccept.setEnabled(true);
                }
            }
        });
        // MSGs
        dialogCommon.findViewById(R.id.llReportMsgs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row handler checks its own button and unchecks the other four, so one
                // reason stays selected whichever row is tapped. When Other was selected, rbMsg's
                // listener clears the text and the watcher fires while Other is still checked,
                // which disables accept. Unchecking Other last turns accept back on.
                rbMsg.setChecked(true);
                rbPics.setChecked(false);
                rbSpam.setChecked(false);
                rbLoser.setChecked(false);
                rbOther.setChecked(false);
            }
        });
        // Pics
        dialogCommon.findViewById(R.id.llReportPics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbMsg.setChecked(false);
                rbPics.setChecked(true);
                rbSpam.setChecked(false);
                rbLoser.setChecked(false);
                rbOther.setChecked(false);
            }
        });
        // Spam
        dialogCommon.findViewById(R.id.llReportSpam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbMsg.setChecked(false);
                rbPics.setChecked(false);
                rbSpam.setChecked(true);
                rbLoser.setChecked(false);
                rbOther.setChecked(false);
            }
        });
        // Loser
        dialogCommon.findViewById(R.id.llReportLoser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbMsg.setChecked(false);
                rbPics.setChecked(false);
                rbSpam.setChecked(false);
                rbLoser.setChecked(true);
                rbOther.setChecked(false);
            }
        });
        // Other
        dialogCommon.findViewById(R.id.llReportOthers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbMsg.setChecked(false);
                rbPics.setChecked(false);
                rbSpam.setChecked(false);
                rbLoser.setChecked(false);
                rbOther.setChecked(true);
            }
        });
        etReport.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows how many of 50 characters are left: "spam bot" has 8
                // characters, giving 42 and the text "42/50". Non-empty text always enables
                // accept. Empty text disables it only while Other is checked, so the first four
                // reasons never depend on this field.
                int remainingChars = 50 - charSequence.length();
                if (!TextUtils.isEmpty(charSequence)) {
                    btAccept.setEnabled(true);
                } else if (rbOther.isChecked()) {
                    btAccept.setEnabled(false);
                }
                tvCounter.setText(String.format("%1$d/%2$d", remainingChars, 50));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then sends the report and updates the reported user without
                // waiting, so no result is shown here. For codes 1 to 4 the text is empty, because
                // choosing those reasons cleared it.
                dialogCommon.dismiss();
                UserManager.sendReport(new Report(type[0], etReport.getText().toString(), idUser, idReported));
                ChatManager.updateUserReports(context, idReported, reportedGender);
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
            }
        });
        // Back or an outside tap closes the form and sends nothing.
        dialogCommon.setCancelable(true);
        dialogCommon.setCanceledOnTouchOutside(true);
        dialogCommon.show();
        resizeDialog(dialogCommon, false, true);
    }

    /**
     * Shows a country with its flag, name and code, and lets the user pick one of three levels:
     * Nothing (0), Kisses (100) or Sex (101). The current level preselects a button before any
     * listener is attached. The code enables accept only after the selection actually changes;
     * accept then dismisses and passes the chosen code to the listener. A search link can open
     * UsersActivity for this country, which needs context to be a MainActivity.
     */
    public static void showCountryDialog(final Context context, final Country country, final OnDialogEventListener onDialogEventListener) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_country2);
        try {
            dialogCommon.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // firstTime swallows the first check-change callback. type[0] starts at 0 and is not
        // seeded from the current level, because the preselection below runs before the listeners
        // exist.
        final boolean[] firstTime = {true};
        final int[] type = new int[1];
        Utils.loadBytesIntoGlide(context, country.getCountryName(), country.getCountryFlag(), (ImageView) dialogCommon.findViewById(R.id.ivCountryFlag), false);
        ((TextView) dialogCommon.findViewById(R.id.tvCountryName)).setText(country.getCountryName());
        ((TextView) dialogCommon.findViewById(R.id.tvCountryCode)).setText("("+country.getCountryCode()+")");
        final RadioButton rbSex = dialogCommon.findViewById(R.id.rbSex);
        final RadioButton rbKiss = dialogCommon.findViewById(R.id.rbKisses);
        final RadioButton rbNothing = dialogCommon.findViewById(R.id.rbNothing);
        LinearLayout llSex = dialogCommon.findViewById(R.id.llSex);
        LinearLayout llKiss = dialogCommon.findViewById(R.id.llKisses);
        LinearLayout llNothing = dialogCommon.findViewById(R.id.llNothing);
        final Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        Button btCancel = dialogCommon.findViewById(R.id.btCancel);
        // See users who has report
        final TextView tvCheckUsers = dialogCommon.findViewById(R.id.tvCheckUsers);
        // Puts the platform search icon at the start of the text and tints it blue_ocean with
        // SRC_IN, which keeps the icon's shape and replaces its colour. The null check skips the
        // three empty drawable slots.
        tvCheckUsers.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
        for (Drawable drawable : tvCheckUsers.getCompoundDrawables()) {
            if (drawable != null)
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.blue_ocean), PorterDuff.Mode.SRC_IN));
        }
        tvCheckUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the user list only when the app user is loaded and priv_profile is not -1,
                // passing the country id as the "country" extra. The cast assumes the dialog was
                // opened from MainActivity. Otherwise it shows the stReportedExplanation toast.
                if (FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().priv_profile != -1) {
                    MainActivity activity = (MainActivity) context;
                    Intent users = new Intent(activity, UsersActivity.class);
                    users.putExtra("country", country.getCountryId());
                    activity.startActivity(users);
                    dialogCommon.dismiss();
                } else {
                    Toast.makeText(view.getContext(), R.string.stReportedExplanation, Toast.LENGTH_LONG).show();
                }
            }
        });
        // The link is hidden only when a user is loaded and priv_profile is neither 0 nor 1. With
        // no user loaded it stays visible, and a tap falls to the toast branch above.
        if (FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().priv_profile != 0 && FirebaseManager.getUserApp().priv_profile != 1) {
            tvCheckUsers.setVisibility(View.GONE);
        } else {
            tvCheckUsers.setVisibility(View.VISIBLE);
        }
        // Get current level
        if (country.getLevelCompleted() == 100) {
            // 100 preselects Kisses, 101 Sex, and any other value Nothing. No listener is attached
            // yet, so this neither enables accept nor sets type[0].
            rbKiss.setChecked(true);
        } else if (country.getLevelCompleted() == 101) {
            rbSex.setChecked(true);
        } else {
            rbNothing.setChecked(true);
        }
        // Each level listener stores its code on a check and enables accept on every callback
        // after the first. A row tap that changes the selection fires two callbacks. Going from
        // Nothing to Sex runs rbSex first (stores 101, swallowed as the first), then rbNothing's
        // uncheck (enables accept). Tapping the row that is already selected fires none, because
        // setChecked with an unchanged value does not notify.
        rbSex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    type[0] = 101;
                }
                if (!firstTime[0]) {
                    btAccept.setEnabled(true);
                }
                firstTime[0] = false;
            }
        });
        rbKiss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    type[0] = 100;
                }
                if (!firstTime[0]) {
                    btAccept.setEnabled(true);
                }
                firstTime[0] = false;
            }
        });
        rbNothing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    type[0] = 0;
                }
                if (!firstTime[0]) {
                    btAccept.setEnabled(true);
                }
                firstTime[0] = false;
            }
        });
        // Layouts
        llSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows set all three buttons by hand to keep one selected. The new choice is
                // checked before the old one is unchecked, so type[0] is already set when the
                // uncheck enables accept.
                rbSex.setChecked(true);
                rbKiss.setChecked(false);
                rbNothing.setChecked(false);
            }
        });
        llKiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbSex.setChecked(false);
                rbKiss.setChecked(true);
                rbNothing.setChecked(false);
            }
        });
        llNothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbSex.setChecked(false);
                rbKiss.setChecked(false);
                rbNothing.setChecked(true);
            }
        });
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
                // Passes the level code 0, 100 or 101 to the caller; nothing is saved here.
                onDialogEventListener.dialogEvent(type[0]);
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
            }
        });
        dialogCommon.setCancelable(true);
        dialogCommon.setCanceledOnTouchOutside(true);
        dialogCommon.show();
        resizeDialog(dialogCommon, false, true);
    }

    /**
     * Email and password login with a recovery panel and a link to sign-up. The context must be a
     * BaseActivity for the progress dialog, and a successful login ends in launchMainActivity,
     * which casts it to LoginActivity. On success, if the signed-in uid differs from the stored
     * previous_user, nine preference keys are restored and a DBManager is created and closed with
     * its true flag. checkInServer runs after that.
     */
    public static void showLoginDialog(final Context context) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_login);
        try {
            View v = dialogCommon.getWindow().getDecorView();
            v.setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final BaseActivity activity = (BaseActivity) context;
        final TextInputLayout tilEmail = dialogCommon.findViewById(R.id.tilEmail);
        final TextInputLayout tilPass = dialogCommon.findViewById(R.id.tilPassword);
        final TextInputLayout tilRecoveryEmail = dialogCommon.findViewById(R.id.tilRecoveryEmail);
        final EditText etEmail = dialogCommon.findViewById(R.id.etEmail);
        final EditText etPass = dialogCommon.findViewById(R.id.etPassword);
        final EditText etRecoveryEmail = dialogCommon.findViewById(R.id.etRecoveryEmail);
        final TextView tvError = dialogCommon.findViewById(R.id.tvErrorLogin);
        TextView tvSignIn = dialogCommon.findViewById(R.id.tvSignIn);
        TextView tvForgotPassword = dialogCommon.findViewById(R.id.tvForgotPassword);
        final ProgressBar pbLoading = dialogCommon.findViewById(R.id.pbLoading);
        tvSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before showSignUpDialog replaces dialogCommon; the other order would
                // dismiss the new sign-up dialog instead.
                dialogCommon.dismiss();
                showSignUpDialog(context);
            }
        });
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the login panel for the recovery panel inside the same dialog, then
                // resizes again because the visible content changed. The null checks allow a
                // layout that lacks either panel.
                if (dialogCommon.findViewById(R.id.llLogin) != null) {
                    dialogCommon.findViewById(R.id.llLogin).setVisibility(View.GONE);
                }
                if (dialogCommon.findViewById(R.id.llForgotPass) != null) {
                    dialogCommon.findViewById(R.id.llForgotPass).setVisibility(View.VISIBLE);
                }
                resizeDialog(dialogCommon,false, true);
            }
        });
        final Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        btAccept.setEnabled(true);
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears old errors, shows both the inline spinner and the activity's progress
                // dialog, and hides the keyboard before validating. The progress dialog is hidden
                // again both in the invalid-input branch and in the completion callback.
                tvError.setVisibility(View.GONE);
                pbLoading.setVisibility(View.VISIBLE);
                activity.showProgressDialog();
                tilEmail.setError("");
                tilPass.setError("");
                View view = dialogCommon.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Email and password are checked exactly as typed, with no trimming, unlike
                // sign-up, which trims the email.
                String email = etEmail.getText().toString();
                String pass = etPass.getText().toString();
                boolean validEmail = Utils.isValidEmail(email);
                boolean validPass = Utils.isValidPassword(pass);
                if (validEmail && validPass) {
                    // Sign-in is asynchronous. The field errors below are set right after this
                    // call, before the result arrives, and only for fields that failed validation.
                    FirebaseManager.getFirebaseAuth().signInWithEmailAndPassword(email, pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            activity.hideProgressDialog();
                            if (!task.isSuccessful()) {
                                pbLoading.setVisibility(View.GONE);
                                // A FirebaseAuthException is turned into a message from its error
                                // code by Utils.getErrorMessage, which falls back to stUnknown if
                                // the lookup throws. Any other failure shows stUnknown. In both
                                // cases the text fills the stErrorLogin format.
                                if (task.getException() != null && task.getException() instanceof FirebaseAuthException) {
                                    task.getException().printStackTrace();
                                    String error = context.getString(R.string.stUnknown);
                                    try {
                                        error = Utils.getErrorMessage(context, ((FirebaseAuthException) task.getException()).getErrorCode());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    tvError.setText(String.format(context.getString(R.string.stErrorLogin), error));
                                } else {
                                    tvError.setText(String.format(context.getString(R.string.stErrorLogin), context.getString(R.string.stUnknown)));
                                }
                                tvError.setVisibility(View.VISIBLE);
                            } else {
                                // Dismisses first; checkInServer dismisses dialogCommon again and
                                // may show a new basic dialog in its place.
                                dialogCommon.dismiss();
                                /* Restores saved preferences when a different user logs in */
                                if (FirebaseManager.getFirebaseAuth().getCurrentUser() != null) {
                                    // Only a uid that differs from the stored previous_user
                                    // triggers the restore. The same user logging in again keeps
                                    // the current preferences and skips the DBManager step.
                                    String prevUser = Utils.getPreference(context.getApplicationContext(), "previous_user", "");
                                    if (!FirebaseManager.getFirebaseAuth().getCurrentUser().getUid().equals(prevUser)) {
                                        ArrayList<String> prefs = new ArrayList<>();
                                        prefs.add("gender_preference");
                                        prefs.add("distance_preference");
                                        prefs.add("no_location_filter");
                                        prefs.add("push_notifications");
                                        prefs.add("notification_sound");
                                        prefs.add("notification_vibration");
                                        prefs.add("max_age");
                                        prefs.add("min_age");
                                        prefs.add("max_msgs");
                                        Utils.restorePreferences(context, prefs);
                                        // The DBManager is built with the true flag and closed at
                                        // once, so its whole effect lies in construction and
                                        // close.
                                        new DBManager(context, true).close();
                                    }
                                    // Runs whether or not preferences were restored, but only when
                                    // a current user exists after sign-in.
                                    checkInServer(context);
                                }
                            }
                        }
                    });
                } else {
                    pbLoading.setVisibility(View.GONE);
                    activity.hideProgressDialog();
                }
                // The password message gets 6 as its format argument.
                if (!validEmail) {
                    tilEmail.setError(context.getString(R.string.stEmailError));
                }
                if (!validPass) {
                    tilPass.setError(String.format(context.getString(R.string.stPassError), 6));
                }
            }
        });
        dialogCommon.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
            }
        });
        dialogCommon.findViewById(R.id.btSendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid address is sent the reset email, and the dialog closes on either outcome
                // with a success or error toast. An invalid address marks the field and leaves the
                // dialog open. The address is not trimmed.
                String emailAddress = etRecoveryEmail.getText().toString();
                if (Utils.isValidEmail(emailAddress)) {
                    FirebaseManager.getFirebaseAuth().sendPasswordResetEmail(emailAddress).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d("Reset password", "Email sent.");
                                Toast.makeText(context, R.string.stRestorePass, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, R.string.stRestorePassError, Toast.LENGTH_LONG).show();
                            }
                            dialogCommon.dismiss();
                        }
                    });
                } else {
                    tilRecoveryEmail.setError(context.getString(R.string.stEmailError));
                }
            }
        });
        // Back closes the dialog but an outside touch does not. It is sized to full height and
        // full width.
        dialogCommon.setCancelable(true);
        dialogCommon.setCanceledOnTouchOutside(false);
        dialogCommon.show();
        resizeDialog(dialogCommon, true, true);
    }

    /**
     * Sign-up form, reached only from the login dialog. The code enables accept only while both
     * the over-18 and private policy boxes are checked. A successful account creation dismisses
     * the dialog, creates and closes a DBManager with the true flag on the application context,
     * and passes the name to UserManager.createUserApp.
     */
    private static void showSignUpDialog(final Context context) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_signup);
        try {
            View v = dialogCommon.getWindow().getDecorView();
            v.setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final BaseActivity activity = (BaseActivity) context;
        final LinearLayout llPriv = dialogCommon.findViewById(R.id.llPrivatePolicy);
        // The policy text starts collapsed; tvPlus toggles it.
        llPriv.setVisibility(View.GONE);
        final TextInputLayout tilName = dialogCommon.findViewById(R.id.tilName);
        final TextInputLayout tilEmail = dialogCommon.findViewById(R.id.tilEmail);
        final TextInputLayout tilPass = dialogCommon.findViewById(R.id.tilPassword);
        final TextInputLayout tilConf = dialogCommon.findViewById(R.id.tilConfirm);
        final EditText etName = dialogCommon.findViewById(R.id.etName);
        final EditText etEmail = dialogCommon.findViewById(R.id.etEmail);
        final EditText etPass = dialogCommon.findViewById(R.id.etPassword);
        final EditText etConf = dialogCommon.findViewById(R.id.etConfirm);
        final TextView tvError = dialogCommon.findViewById(R.id.tvErrorSignup);
        final ProgressBar pbLoading = dialogCommon.findViewById(R.id.pbLoading);
        final Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        CheckBox cbOver18 = dialogCommon.findViewById(R.id.cbOver18);
        // One-element flags let each checkbox listener see the other box's state. Both must be
        // true for accept to enable, and unchecking either one disables it again.
        final boolean[] overClicked = new boolean[]{false};
        CheckBox cbPrivate = dialogCommon.findViewById(R.id.cbPrivatePol);
        final boolean[] privateClicked = new boolean[]{false};
        final TextView tvPlus = dialogCommon.findViewById(R.id.tvPlus);
        TextView tvPrivatePolicy = dialogCommon.findViewById(R.id.tvPrivatePolicy);
        // Checkboxes
        cbOver18.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                overClicked[0] = isChecked;
                if (isChecked && privateClicked[0]) {
                    btAccept.setEnabled(true);
                } else {
                    btAccept.setEnabled(false);
                }
            }
        });
        cbPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privateClicked[0] = isChecked;
                if (isChecked && overClicked[0]) {
                    btAccept.setEnabled(true);
                } else {
                    btAccept.setEnabled(false);
                }
            }
        });
        tvPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the visibility before flipping it. While collapsed, the label becomes
                // stMinus and the panel opens; while open, the label goes back to stPlus and the
                // panel collapses.
                tvPlus.setText((llPriv.getVisibility() == View.GONE) ? context.getString(R.string.stMinus) : context.getString(R.string.stPlus));
                llPriv.setVisibility((llPriv.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
            }
        });
        tvPrivatePolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy address from the stPrivatePolicyURL string resource with an
                // ACTION_VIEW intent, started through the activity.
                String url = context.getString(R.string.stPrivatePolicyURL);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity(i);
            }
        });
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tilName.setError("");
                tilEmail.setError("");
                tilPass.setError("");
                tilConf.setError("");
                tvError.setText("");
                tvError.setVisibility(View.GONE);
                pbLoading.setVisibility(View.VISIBLE);
                activity.showProgressDialog();
                // Hides the keyboard by setting the window's soft input mode, where the login
                // dialog uses InputMethodManager.
                Window w = dialogCommon.getWindow();
                if (w != null) {
                    dialogCommon.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                final String name = etName.getText().toString();
                String email = etEmail.getText().toString();
                String pass = etPass.getText().toString();
                String conf = etConf.getText().toString();
                // The name must contain a non-space character. The email is validated and
                // submitted trimmed. The password is validated trimmed but submitted as typed, so
                // "secret1 " is checked as "secret1" while the account is created with the
                // trailing space.
                boolean validName = (!TextUtils.isEmpty(name.trim())) ? true : false;
                boolean validEmail = Utils.isValidEmail(email.trim());
                boolean validPass = Utils.isValidPassword(pass.trim());
                // The confirmation must equal the password as typed, spaces included.
                boolean validConf = (Utils.isValidPassword(conf.trim()) && pass.equals(conf)) ? true : false;
                if (validName && validEmail && validPass && validConf) {
                    // As in login, the field errors are set right after this asynchronous call
                    // starts. The name captured here is the untrimmed text.
                    FirebaseManager.getFirebaseAuth().createUserWithEmailAndPassword(email.trim(), pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            activity.hideProgressDialog();
                            if (!task.isSuccessful()) {
                                pbLoading.setVisibility(View.GONE);
                                if (task.getException() != null && task.getException() instanceof FirebaseAuthException) {
                                    task.getException().printStackTrace();
                                    String error = context.getString(R.string.stUnknown);
                                    try {
                                        error = Utils.getErrorMessage(context, ((FirebaseAuthException) task.getException()).getErrorCode());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    tvError.setText(String.format(context.getString(R.string.stErrorLogin), error));
                                } else {
                                    tvError.setText(String.format(context.getString(R.string.stErrorLogin), context.getString(R.string.stUnknown)));
                                }
                                tvError.setVisibility(View.VISIBLE);
                            } else {
                                // Dismisses, builds and closes the DBManager on the application
                                // context, then calls UserManager.createUserApp; all three run
                                // only after account creation succeeds.
                                dialogCommon.dismiss();
                                new DBManager(context.getApplicationContext(), true).close();
                                UserManager.createUserApp(context, name);
                            }
                        }
                    });
                } else {
                    pbLoading.setVisibility(View.GONE);
                    activity.hideProgressDialog();
                }
                if (!validName) {
                    tilName.setError(context.getString(R.string.stUsernameError));
                }
                if (!validEmail) {
                    tilEmail.setError(context.getString(R.string.stEmailError));
                }
                if (!validPass) {
                    tilPass.setError(String.format(context.getString(R.string.stPassError), 6));
                }
                if (!validConf) {
                    tilConf.setError(context.getString(R.string.stPassNotMatch));
                }
            }
        });
        dialogCommon.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
            }
        });
        dialogCommon.setCancelable(true);
        dialogCommon.setCanceledOnTouchOutside(false);
        dialogCommon.show();
        resizeDialog(dialogCommon, true, true);
    }

    /**
     * Decides after login whether saved account data should be fetched. It closes any current
     * dialog and asks DBManager.needToCheckServer(). If the answer is yes, a non-cancellable basic
     * dialog offers recovery: accept calls UserManager.getDataFromFB, and cancel goes straight to
     * launchMainActivity. Any exception is only logged, and finally closes the database on every
     * path.
     */
    private static void checkInServer(final Context context) {
        DBManager db = null;
        try {
            if (dialogCommon != null) {
                dialogCommon.dismiss();
            }
            db = new DBManager(context);
            if (db.needToCheckServer()) {
                showBasicDialog(context, context.getString(R.string.stDataRecovery),
                        context.getString(R.string.stDataRecoveryMessage), false, R.drawable.pet_super_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Here dialogCommon is the recovery box, since showBasicDialog
                                // replaced it. The shared listener checks the view id to tell
                                // accept from cancel.
                                if (dialogCommon != null) {
                                    dialogCommon.dismiss();
                                }
                                if (v.getId() == R.id.btAccept) {
                                    UserManager.getDataFromFB(context);
                                } else {
                                    launchMainActivity(context);
                                }
                            }
                        });
            } else {
                launchMainActivity(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Moves from LoginActivity to MainActivity once the app user profile is loaded and not
     * blockedPolicy. If the profile is still null, it keeps the progress dialog up, waits 3500 ms
     * on a Handler and checks once more. A profile that is still null, or is blocked, leads to
     * logOut and a short toast of stErrorLogin filled with stNoAvailableUser. The context must be
     * a LoginActivity.
     */
    private static void launchMainActivity(Context context) {
        if (dialogCommon != null) {
            dialogCommon.dismiss();
        }
        final LoginActivity activity = (LoginActivity) context;
        activity.showProgressDialog();
        // Waits some time to get the info
        if (FirebaseManager.getUserApp() == null) {
            // Handler() binds to the calling thread's looper. This runs from UI callbacks, so the
            // delayed check also runs on the main thread. There is one retry and no further
            // polling.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.hideProgressDialog();
                    if (FirebaseManager.getUserApp() != null && !FirebaseManager.getUserApp().blockedPolicy) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        // After MainActivity starts, finish() removes the login activity so back
                        // does not return to it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        activity.logOut();
                        Toast.makeText(activity, String.format(activity.getString(R.string.stErrorLogin), activity.getString(R.string.stNoAvailableUser)), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 3500);
        } else {
            activity.hideProgressDialog();
            if (!FirebaseManager.getUserApp().blockedPolicy) {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                activity.finish();
            } else {
                activity.logOut();
                Toast.makeText(activity, String.format(activity.getString(R.string.stErrorLogin), activity.getString(R.string.stNoAvailableUser)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Edits the profile name and birth date in memory. Non-blank fields overwrite username and age
     * on UserManager.getCurrentProfileUser(), and tvUser is redrawn as "name, age". The birth date
     * is entered as dd/MM/yyyy through a DatePickerDialog that stops at today. If both fields are
     * blank, nothing changes and the dialog just closes.
     */
    public static void showEditNameDialog(final Context context, String name, final String birthdate, final TextView tvUser) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_edit_name);
        try {
            dialogCommon.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Calendar myCalendar = Calendar.getInstance();
        // Locale.US fixes the digits and separators whatever the device language, so the text
        // stays parseable by this same format.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final EditText etName = dialogCommon.findViewById(R.id.etName);
        final EditText etBirthDate = dialogCommon.findViewById(R.id.etBirthdate);
        Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        btAccept.setEnabled(true);
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Age starts as Utils.getAge of myCalendar, which holds today unless a date was
                // picked. Non-blank birth date text replaces it with Utils.getAge of that string.
                // The profile's age field stores the date text, not the computed age.
                String age = Utils.getAge(myCalendar);
                String name = etName.getText().toString();
                String birthdate = etBirthDate.getText().toString();
                if (!TextUtils.isEmpty(name.trim()) || !TextUtils.isEmpty(birthdate.trim())) {
                    if (!TextUtils.isEmpty(name.trim())) {
                        UserManager.getCurrentProfileUser().username = name;
                    }
                    if (!TextUtils.isEmpty(birthdate.trim())) {
                        UserManager.getCurrentProfileUser().age = birthdate;
                        age = Utils.getAge(birthdate);
                    }
                    tvUser.setText(UserManager.getCurrentProfileUser().username + ", " + age);
                }
                dialogCommon.dismiss();
            }
        });
        Button btCancel = dialogCommon.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogCommon.dismiss();
            }
        });
        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months count from 0, like Calendar.MONTH, so they pass straight
                // through: choosing 5 March 1990 gives monthOfYear 2 and the text "05/03/1990".
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DATE, dayOfMonth);
                etBirthDate.setText(format.format(myCalendar.getTime()));
            }
        };
        etName.setText((TextUtils.isEmpty(name)) ? "" : name);
        etBirthDate.setText((!TextUtils.isEmpty(birthdate)) ? birthdate : "");
        etBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is seeded from the birthdate passed in, not from the field, so
                // reopening it after a pick starts again at the original date. If that date is
                // empty or does not parse, the calendar keeps its current value, which is today or
                // the last pick.
                Date date = null;
                if (!TextUtils.isEmpty(birthdate)) {
                    try {
                        date = format.parse(birthdate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (date != null) {
                    myCalendar.setTime(date);
                }
                DatePickerDialog dpd = new DatePickerDialog(context, listener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                // Dates after now cannot be picked.
                dpd.getDatePicker().setMaxDate(new Date().getTime());
                dpd.show();
            }
        });
        dialogCommon.setCancelable(true);
        dialogCommon.setCanceledOnTouchOutside(true);
        dialogCommon.show();
        resizeDialog(dialogCommon, false, true);
    }

    /**
     * Edits the profile description. A blank entry is stored as "" and tvDescription shows the
     * stEmptyDescription placeholder instead. Non-blank text is stored and shown untrimmed. The
     * profile is updated only when UserManager has a current profile user, but the label changes
     * in every case.
     */
    public static void showEditDescriptionDialog(final Context context, String description, final TextView tvDescription) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_edit_description);
        try {
            dialogCommon.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final EditText etDescription = dialogCommon.findViewById(R.id.etDescription);
        Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        btAccept.setEnabled(true);
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String description = etDescription.getText().toString();
                if (TextUtils.isEmpty(description.trim())) {
                    description = "";
                }
                tvDescription.setText((!TextUtils.isEmpty(description.trim())) ? description : context.getString(R.string.stEmptyDescription));
                if (UserManager.getCurrentProfileUser() != null) {
                    UserManager.getCurrentProfileUser().description = description;
                }
                dialogCommon.dismiss();
            }
        });
        Button btCancel = dialogCommon.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogCommon.dismiss();
            }
        });
        // A null or blank description prefills an empty field.
        etDescription.setText((description != null && !TextUtils.isEmpty(description.trim())) ? description : "");
        dialogCommon.setCancelable(true);
        dialogCommon.setCanceledOnTouchOutside(true);
        dialogCommon.show();
        resizeDialog(dialogCommon, false, true);
    }

    /**
     * Deletes the account after the user re-enters email and password. The current Firebase user
     * is reauthenticated with those credentials. On success the dialog closes and
     * UserManager.deleteUser runs; on failure error[0] is set and a message is shown. Back and
     * outside touches are disabled, so only the buttons close it. After a failed attempt, cancel
     * opens a basic error box whose accept logs out and exits.
     */
    public static void showDeleteUserDialog(final Context context) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_delete_user);
        try {
            dialogCommon.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Records that a reauthentication failed, so cancel can follow up with the logout box.
        // Later attempts do not reset it.
        final boolean[] error = new boolean[]{false};
        final TextInputLayout tilEmail = dialogCommon.findViewById(R.id.tilEmail);
        final TextInputLayout tilPass = dialogCommon.findViewById(R.id.tilPassword);
        final EditText etEmail = dialogCommon.findViewById(R.id.etEmail);
        final EditText etPass = dialogCommon.findViewById(R.id.etPassword);
        final TextView tvError = dialogCommon.findViewById(R.id.tvErrorLogin);
        final ProgressBar pbLoading = dialogCommon.findViewById(R.id.pbLoading);
        Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        btAccept.setEnabled(true);
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvError.setVisibility(View.GONE);
                pbLoading.setVisibility(View.VISIBLE);
                tilEmail.setError("");
                tilPass.setError("");
                View view = dialogCommon.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String email = etEmail.getText().toString();
                String pass = etPass.getText().toString();
                boolean validEmail = Utils.isValidEmail(email);
                boolean validPass = Utils.isValidPassword(pass);
                if (validEmail && validPass) {
                    // With no signed-in user there is nothing to reauthenticate, so the generic
                    // stErrorDeletingUser text is shown.
                    FirebaseUser user = FirebaseManager.getFirebaseAuth().getCurrentUser();
                    if (user != null) {
                        AuthCredential credential = EmailAuthProvider.getCredential(email, pass);
                        // Reauthenticates with the entered email and password. Credentials that do
                        // not match the account fail the task and land in the error branch.
                        user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    error[0] = true;
                                    pbLoading.setVisibility(View.GONE);
                                    // Same error-code mapping as login, formatted into
                                    // stErrorDeletion. Other exceptions show stErrorDeletingUser.
                                    if (task.getException() != null && task.getException() instanceof FirebaseAuthException) {
                                        task.getException().printStackTrace();
                                        String error = context.getString(R.string.stUnknown);
                                        try {
                                            error = Utils.getErrorMessage(context, ((FirebaseAuthException) task.getException()).getErrorCode());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        tvError.setText(String.format(context.getString(R.string.stErrorDeletion), error));
                                    } else {
                                        tvError.setText(R.string.stErrorDeletingUser);
                                    }
                                    tvError.setVisibility(View.VISIBLE);
                                } else {
                                    dialogCommon.dismiss();
                                    UserManager.deleteUser(context);
                                }
                            }
                        });
                    } else {
                        pbLoading.setVisibility(View.GONE);
                        tvError.setText(R.string.stErrorDeletingUser);
                        tvError.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Invalid input only hides the spinner; the field errors follow below.
                    pbLoading.setVisibility(View.GONE);
                }
                if (!validEmail) {
                    tilEmail.setError(context.getString(R.string.stEmailError));
                }
                if (!validPass) {
                    tilPass.setError(String.format(context.getString(R.string.stPassError), 6));
                }
            }
        });
        dialogCommon.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before showBasicDialog replaces dialogCommon. The error box cannot be
                // cancelled, and its listener acts only on accept, where it dismisses and calls
                // logOutAndExit on the BaseActivity.
                dialogCommon.dismiss();
                if (error[0]) {
                    showBasicDialog(context, context.getString(R.string.stError), context.getString(R.string.stErrorDeletingUser),
                            false, R.drawable.pet_scared, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (view.getId() == R.id.btAccept) {
                                        if (dialogCommon != null) {
                                            dialogCommon.dismiss();
                                        }
                                        BaseActivity activity = (BaseActivity) context;
                                        activity.logOutAndExit();
                                    }
                                }
                            });
                }
            }
        });
        dialogCommon.setCancelable(false);
        dialogCommon.setCanceledOnTouchOutside(false);
        dialogCommon.show();
        resizeDialog(dialogCommon, false, true);
    }

    /**
     * Messages prompt with a share button and, when muchUsers is true, a video button. hasMessages
     * picks the icon and title; muchUsers picks the subtitle and hides the explanation. For
     * example, hasMessages true and muchUsers false shows pet_dab, stMoreMsgs,
     * stRunOutOfMessages1, the explanation and only the share button.
     */
    public static void showInvitesVideoDialog(Context context, boolean hasMessages, boolean muchUsers,
                                              final OnDialogEventListener onDialogEventListener) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_invites_video);
        try {
            dialogCommon.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int icon = (hasMessages) ? R.drawable.pet_dab : R.drawable.pet_scared;
        final int title = (hasMessages) ? R.string.stMoreMsgs : R.string.stNoMessages;
        final int subtitle = (muchUsers) ? R.string.stRunOutOfMessages2 : R.string.stRunOutOfMessages1;
        final int explanation = R.string.stReceiveMessagesExplanation;
        ((ImageView) dialogCommon.findViewById(R.id.ivPet)).setImageResource(icon);
        ((TextView) dialogCommon.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) dialogCommon.findViewById(R.id.tvSubtitle)).setText(subtitle);
        ((TextView) dialogCommon.findViewById(R.id.tvExplanation)).setText(explanation);
        if (muchUsers) {
            dialogCommon.findViewById(R.id.tvExplanation).setVisibility(View.GONE);
        }
        Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        Button btCancel = dialogCommon.findViewById(R.id.btCancel);
        // Share
        btAccept.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_share, 0, 0, 0);
        // Share reports 1 to the listener and the video button below reports 0; both dismiss
        // first.
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
                onDialogEventListener.dialogEvent(1);
            }
        });
        // Watch video
        btCancel.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_camera, 0, 0, 0);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
                onDialogEventListener.dialogEvent(0);
            }
        });
        // The video button appears only when muchUsers is true.
        if (muchUsers) {
            btCancel.setVisibility(View.VISIBLE);
        } else {
            btCancel.setVisibility(View.GONE);
        }
        dialogCommon.setCancelable(true);
        dialogCommon.setCanceledOnTouchOutside(true);
        dialogCommon.show();
        resizeDialog(dialogCommon, false, true);
    }

    /**
     * Consent dialog with the same checkbox rule and policy toggle as sign-up. Accept reports 0
     * and cancel reports 1, the reverse of the messages prompt. Back and outside touches are
     * disabled, so closing it goes through one of the two buttons.
     */
    public static void showPrivatePolicyDialog(final Context context, final OnDialogEventListener onDialogEventListener) {
        dialogCommon = new Dialog(context);
        dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCommon.setContentView(R.layout.dialog_priv_pol);
        try {
            dialogCommon.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast requires a BaseActivity context; it is used to open the policy link.
        final BaseActivity activity = (BaseActivity) context;
        final LinearLayout llPriv = dialogCommon.findViewById(R.id.llPrivatePolicy);
        final Button btAccept = dialogCommon.findViewById(R.id.btAccept);
        CheckBox cbOver18 = dialogCommon.findViewById(R.id.cbOver18);
        final boolean[] overClicked = new boolean[]{false};
        CheckBox cbPrivate = dialogCommon.findViewById(R.id.cbPrivatePol);
        final boolean[] privateClicked = new boolean[]{false};
        final TextView tvPlus = dialogCommon.findViewById(R.id.tvPlus);
        TextView tvPrivatePolicy = dialogCommon.findViewById(R.id.tvPrivatePolicy);
        // Checkboxes
        cbOver18.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                overClicked[0] = isChecked;
                // Same rule as sign-up: accept enables only while both boxes are checked, and
                // unchecking either disables it.
                if (isChecked && privateClicked[0]) {
                    btAccept.setEnabled(true);
                } else {
                    btAccept.setEnabled(false);
                }
            }
        });
        cbPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privateClicked[0] = isChecked;
                if (isChecked && overClicked[0]) {
                    btAccept.setEnabled(true);
                } else {
                    btAccept.setEnabled(false);
                }
            }
        });
        tvPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvPlus.setText((llPriv.getVisibility() == View.GONE) ? context.getString(R.string.stMinus) : context.getString(R.string.stPlus));
                llPriv.setVisibility((llPriv.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
            }
        });
        tvPrivatePolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = context.getString(R.string.stPrivatePolicyURL);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity(i);
            }
        });
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
                onDialogEventListener.dialogEvent(0);
            }
        });
        dialogCommon.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCommon.dismiss();
                onDialogEventListener.dialogEvent(1);
            }
        });
        dialogCommon.setCancelable(false);
        dialogCommon.setCanceledOnTouchOutside(false);
        dialogCommon.show();
        resizeDialog(dialogCommon, false, true);
    }

    /**
     * Sets the window size: each flag picks MATCH_PARENT when true and WRAP_CONTENT when false.
     * Starting from a copy of the current attributes keeps every other window setting. Without a
     * window, nothing is applied. Callers run it after show(), so it changes the live window.
     */
    private static void resizeDialog(Dialog dialog, boolean resizeHeight, boolean resizeWidth) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null && window.getAttributes() != null) {
            lp.copyFrom(window.getAttributes());
        }
        if (resizeHeight) {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        if (resizeWidth) {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        if (window != null) {
            window.setAttributes(lp);
        }
    }

    /**
     * Callback for dialogs that report a choice as an int. The country dialog sends 0, 100 or 101;
     * the messages prompt sends 1 for share and 0 for video; the private policy dialog sends 0 for
     * accept and 1 for cancel.
     */
    public interface OnDialogEventListener {
        void dialogEvent(int result);
    }
}
