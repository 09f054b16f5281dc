package com.talvodor.worldofsex.activities;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.utils.Utils;
import com.talvodor.worldofsex.views.LoadingWindow;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Base of every screen: the loading window, log out, and the signed-in user's profile load.
 */
public class BaseActivity extends AppCompatActivity {

    private LoadingWindow mLoadingWindow;

    /**
     * Called when added (the screen starts) and on every sign-in or sign-out; loads the profile
     * of a signed-in user into FirebaseManager.
     */
    private final FirebaseAuth.AuthStateListener mAuthListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            if (firebaseAuth.getCurrentUser() != null) {
                UserManager.loadUserapp();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseManager.getFirebaseAuth().addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onStop() {
        FirebaseManager.getFirebaseAuth().removeAuthStateListener(mAuthListener);
        super.onStop();
    }

    public void showProgressDialog() {
        if (mLoadingWindow == null) {
            mLoadingWindow = new LoadingWindow(this);
        }
        mLoadingWindow.show();
    }

    public void hideProgressDialog() {
        if (mLoadingWindow != null) {
            mLoadingWindow.dismiss();
        }
    }

    /**
     * Sets a still signed-in user offline, keeps the uid under "previous_user" for the next
     * login, signs out and forgets the current UserApp.
     */
    public void logOut() {
        FirebaseUser user = FirebaseManager.getFirebaseAuth().getCurrentUser();
        if (user != null) {
            UserManager.setUserOffLine();
            Utils.savePreference(getApplicationContext(), "previous_user", user.getUid());
        }
        FirebaseManager.getFirebaseAuth().signOut();
        FirebaseManager.setUserApp(null);
    }

    /**
     * Logs out and closes every screen of the app.
     */
    public void logOutAndExit() {
        logOut();
        finishAffinity();
    }
}
