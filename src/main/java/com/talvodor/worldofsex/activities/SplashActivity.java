/*
 * Shows a splash screen while it decides where to send the user. onCreate sets up the views and,
 * when the status check returns ConnectionResult.SUCCESS, reads the signed-in Firebase user, any
 * dynamic link, the notification extras and the app version, and starts a Remote Config fetch.
 * onResume reloads that user: a reload failure whose text mentions deletion or a network error
 * logs out; otherwise it either jumps straight to MainActivity for a pending chat id or runs
 * LoadLocalDatabase. That task's result picks MainActivity or LoginActivity before the splash
 * finishes, while other status values show a dialog that ends the activity.
 */
package com.talvodor.worldofsex.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.interfaces.AsyncResponse;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.manager.DialogManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.services.FinishingService;
import com.talvodor.worldofsex.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {
    /**
     * Static so the static nested LoadLocalDatabase can read it from its background thread. It is
     * set in onCreate and cleared in onResume after logOut, and it outlives a single activity
     * instance.
     */
    private static FirebaseUser user;

    private TextView tvInfo;
    /**
     * Only a failed reload in onResume sets these two flags. Their starting values let a
     * successful reload take the normal path.
     */
    private boolean isUserDeleted = false;
    private boolean weHaveNetwork = true;
    private AsyncTask task;
    /**
     * Chat id taken from the notification extra. getExtras nulls it for a repeated timestamp, and
     * it is forwarded to MainActivity.
     */
    private String idChat;

    //FIREBASE
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Started on every create, before the status check and whether or not that check passes.
        startService(new Intent(this, FinishingService.class));

        TextView tvTitle = findViewById(R.id.tvTitle);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Aller_BdIt.ttf");
        tvTitle.setTypeface(font);

        tvInfo = findViewById( R.id.tvCreated );
        // This text stays until LoadLocalDatabase publishes its first progress state, which only
        // happens after onResume passes the status check.
        tvInfo.setText(R.string.stNoNet);

        ImageView imageView = findViewById(R.id.ivGIF);
        Glide.with(this).asGif().load(R.raw.world).into(imageView);

        // All Firebase setup depends on this check. onResume repeats it and handles the other
        // results with dialogs.
        if( Utils.getgStatus(this) == ConnectionResult.SUCCESS) {
            user = FirebaseManager.getFirebaseAuth().getCurrentUser();
            getDynamicLinks();
            getExtras();
            setVersionApp();
            fetchRemoteConfig();
        }
    }

    private void fetchRemoteConfig() {
        try {
            // The try only catches exceptions thrown while starting the fetch. A failed fetch
            // arrives as an unsuccessful task and is ignored, so the previously activated values
            // stay in use. Because the listener is bound to the activity, it is dropped when the
            // activity stops.
            FirebaseManager.getFirebaseRemoteConfig().fetch()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                FirebaseManager.getFirebaseRemoteConfig().activateFetched();
                            }
                        }
                    });
        } catch (Exception ex) {
            Log.e("Remote Config", "Error retrieving remote config");
        }
    }

    /**
     * Drops a notification that was already handled. For example, a first intent with timestamp
     * 1500 finds 0 stored, keeps idChat and saves 1500; a redelivered intent with 1500 clears
     * idChat. Extras without timestamp_intent read 0, which matches the default, so idChat is also
     * dropped when nothing has been saved yet.
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();

        if( extras != null ) {
            idChat = extras.getString( "notification_intent" );

            long msgTstmp = extras.getLong("timestamp_intent");
            long previousTstmp = Utils.getLongPreference(this, "prev_timestamp",0);
            if( msgTstmp == previousTstmp ) {
                idChat = null;
            }
            // Saved even when it matches, so the preference always holds the latest timestamp
            // seen.
            Utils.savePreference(this, "prev_timestamp", msgTstmp );
        }
    }

    /**
     * Reads the "userid" query parameter of a pending dynamic link and hands it to UserManager
     * only when it is non-empty. A missing link, a missing parameter or a failure leaves
     * everything unchanged.
     */
    private void getDynamicLinks() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if( pendingDynamicLinkData != null ) {
                            Uri deepLink = pendingDynamicLinkData.getLink();

                            if (deepLink != null) {
                                userId = deepLink.getQueryParameter("userid");
                                if( !TextUtils.isEmpty( userId ) ) {
                                    UserManager.setmInvitedUserId(userId);
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
    }

    private void setVersionApp() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            // For example, a versionName of "1.2" is shown as "v1.2". A lookup failure leaves
            // tvVersion as it is.
            String version = info.versionName;
            TextView tvVersion = findViewById( R.id.tvVersion );
            tvVersion.setText("v" + version);
        }
        catch( PackageManager.NameNotFoundException e ) {
            Log.e("Version Error","Error retrieving version code");
        }
    }

    private void showSplashImage() {
        loadOrCreateDatabase();
    }

    private void loadOrCreateDatabase() {
        // Kept in a field so onDestroy, or the next resume, can cancel it. The callback runs from
        // onPostExecute on the main thread.
        if( task != null ) task.cancel(true);
        // MainActivity is chosen only when the database loaded and both the Firebase user and the
        // app user exist; every other outcome goes to LoginActivity. THREAD_POOL_EXECUTOR lets the
        // task run alongside other AsyncTasks instead of queuing on the serial default. The 0L
        // argument is never read by doInBackground.
        task = new LoadLocalDatabase( this , tvInfo, new AsyncResponse() {
            @Override
            public void onResult(boolean dbloaded) {
                Intent i;
                if( dbloaded ) {
                    if( user != null && FirebaseManager.getUserApp() != null ) {
                        i = new Intent(SplashActivity.this, MainActivity.class);
                        // The trim check keeps an id made only of whitespace from being forwarded.
                        if( idChat != null && !TextUtils.isEmpty(idChat.trim() ) ) {
                            i.putExtra( "notification_intent" , idChat );
                        }
                    }
                    else {
                        //If DBManager is Ok and User is Ok but we don't have a User
                        //in FirebaseManager, we should show login too.
                        i = new Intent(SplashActivity.this, LoginActivity.class);
                    }
                }
                else {
                    i = new Intent(SplashActivity.this, LoginActivity.class);
                }

                startActivity(i);
                overridePendingTransition(R.anim.intrans, R.anim.outtrans);
                // Finishing after starting the next screen keeps Back from returning to the
                // splash.
                finish();
            }
        } ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Clears the selected profile on every resume; any exception is printed and otherwise
            // ignored.
            UserManager.setCurrentProfileUser(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if( Utils.getgStatus(this) == ConnectionResult.SUCCESS ) {
            if( user != null  ) {
                user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // Failures are classified by text. toString (which
                                                            // includes the exception class) is searched for
                                                            // "deleted", and getMessage is searched for "network
                                                            // error".
                                                            if (!task.isSuccessful() && task.getException() != null) {
                                                                    isUserDeleted = task.getException().toString().contains("deleted");
                                                                    weHaveNetwork = !task.getException().getMessage().contains("network error");
                                                            }
                                                            if (isUserDeleted || !weHaveNetwork) {
                                                                //User has been deleted in the FireBase (or no network)
                                                                //We have to log him out of our APP too.
                                                                logOut();
                                                                // With user cleared, later resumes skip the reload
                                                                // and go straight to showSplashImage.
                                                                user = null;
                                                            } else {
                                                                // A pending chat id together with an already loaded
                                                                // app user skips the database task entirely.
                                                                if( !TextUtils.isEmpty(idChat) && FirebaseManager.getUserApp() != null )
                                                                    launchMainDirectly();
                                                                else
                                                                    showSplashImage();
                                                            }
                                                        }
                                                    });
            }
            else {
                showSplashImage();
            }
        }
        else if( Utils.getgStatus(this) == 999 ) {
            DialogManager.showBasicDialog(this,
                    getString(R.string.stGooglePlayServices),
                    getString(R.string.stGooglePlayServicesExp),
                    false,
                    R.drawable.pet_sad,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if( DialogManager.getDialogCommon() != null )
                                DialogManager.getDialogCommon().dismiss();

                            finish();
                        }
                    });
        }
        else {
            // 2404 is the request code given to the Play services error dialog. When
            // getErrorDialog returns null, nothing is shown and the splash stays open.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, Utils.getgStatus(this), 2404);
            if( dialog != null ) {
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }
    }

    private void launchMainDirectly() {
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        // Forwards idChat without checking it; the only caller has already confirmed it is
        // non-empty.
        i.putExtra("notification_intent", idChat);

        startActivity(i);
        overridePendingTransition(R.anim.intrans, R.anim.outtrans);
        finish();
    }

    @Override
    protected void onDestroy() {
        if( task != null) {
            // cancel(true) interrupts the worker thread, so a sleeping doInBackground throws, is
            // caught and returns false. A cancelled AsyncTask does not call onPostExecute, so the
            // navigation callback never runs after destroy.
            task.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Static, with weak references to the activity and the text view, so the task itself holds no
     * strong link to either view object.
     */
    private static class LoadLocalDatabase extends AsyncTask<Long, Integer, Boolean > {
        private WeakReference<SplashActivity> activityRef;
        private WeakReference<TextView> tvInfoRef;
        /**
         * Progress codes published by doInBackground and mapped to status texts in
         * onProgressUpdate.
         */
        private static final int STATE_INIT = 1;
        private static final int STATE_LOADING_DB = 2;
        private static final int STATE_CHECKING_DB = 3;
        private AsyncResponse delegate;

        LoadLocalDatabase(SplashActivity cont, TextView info, AsyncResponse delegate) {
            activityRef = new WeakReference<>(cont);
            tvInfoRef = new WeakReference<>(info);
            this.delegate = delegate;
        }

        /**
         * Timeline: 500 ms, open the database, 500 ms, then, only for a signed-in user, poll for
         * up to five more seconds, so the worst case is about six seconds. The result is true only
         * when the database handle exists, and the finally block closes it on every path.
         */
        @Override
        protected Boolean doInBackground(Long... longs) {
            DBManager db = null;
            try {
                publishProgress(STATE_INIT);
                Thread.sleep(500);

                // If the activity has already been collected, the task returns false before
                // opening anything.
                if (activityRef.get() != null) {
                    db = new DBManager(activityRef.get());
                } else {
                    //The activity is gone, the listener gets false.
                    return false;
                }
                publishProgress(STATE_LOADING_DB);
                Thread.sleep(500);
                //Now we do a new separate check for FirebaseDB status
                publishProgress(STATE_CHECKING_DB);
                //If we are actually logged in
                if (user != null) {
                    //If we still don't have a user in FirebaseDBManager
                    //let's give the DB a chance to load.
                    int count = 5;
                    // Checks once per second, at most five times. For example, if the app user
                    // appears after 2.3 s, the checks at 0, 1 and 2 s fail, the one at 3 s
                    // succeeds, and the loop ends after three sleeps.
                    while( FirebaseManager.getUserApp() == null && count > 0 ) {
                        //We will wait 1 sec. for firebaseDB data to load
                        Thread.sleep(1000);
                        count--;
                    }
                }
                // Only the database handle decides the result; whether the app user arrived is
                // checked again by the callback.
                return db.getSqldb() != null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if( db != null ) {
                    db.close();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean dbloaded) {
            // Runs on the main thread, so the delegate can start activities directly.
            delegate.onResult( dbloaded );
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            TextView view = tvInfoRef.get();
            if (view != null) {
                switch (values[0]) {
                    case STATE_INIT:
                        view.setText(R.string.stStartingApp);
                        break;
                    case STATE_LOADING_DB:
                        view.setText(R.string.stLoadingDB);
                        break;
                    case STATE_CHECKING_DB:
                        view.setText(R.string.stCheckingSavedData);
                        break;
                    // Only the three state codes are ever published here, so this branch is just a
                    // fallback.
                    default:
                        view.setText(R.string.stCreatedBy);
                        break;
                }
            }
        }
    }
}
