/*
 * Tests LoginActivity's email dialogs end to end: sign-up with its two required checkboxes,
 * sign-in with the data-recovery prompt, a mapped wrong-password error, logout of a blocked
 * account and the password-reset email. openLogin keeps the activity in a field so each test can
 * later read which activity it started. Tests that sign in use an account made first by
 * signedInUser and then signed out again by the code path under test or by the test.
 */
package com.talvodor.worldofsex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.model.FBCountry;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {
    private LoginActivity login;

    private Dialog openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login_email button opens the email dialog, which is then the newest dialog shown.
        login.findViewById(R.id.login_email).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signUpCreatesProfileAndOpensMain() {
        Dialog d = openLogin();
        d.findViewById(R.id.tvSignIn).performClick();
        Dialog s = ShadowDialog.getLatestDialog();
        fillSignUp(s, "Bob", "bob@example.com", "secret1", "secret1");
        View accept = s.findViewById(R.id.btAccept);
        // Accept stays disabled with only the over-18 box checked and is enabled once the
        // privacy-policy box is checked as well.
        s.findViewById(R.id.cbOver18).performClick();
        assertFalse(accept.isEnabled());
        s.findViewById(R.id.cbPrivatePol).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        idle();
        // Sign-up leaves the new account signed in, and its profile holds the username and
        // privatePolicy true.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Bob", read("userapp/" + uid + "/username"));
        assertEquals(true, read("userapp/" + uid + "/privatePolicy"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginOfAnotherUserResetsPrefsAndRecoversCountries() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        FBCountry c = new FBCountry();
        c.countryId = "10";
        c.level = 101;
        FirebaseDatabase.getInstance().getReference().child("countries/" + ua.uid + "/10").setValue(c.toMap());
        // Signs out so the dialog has to sign the account in again, with a stored max_age
        // preference and a saved country on the server.
        FirebaseAuth.getInstance().signOut();
        Utils.savePreference(app, "max_age", 30);
        submit(openLogin(), "ann@example.com", "secret1");
        // Reading the default -1 back shows the max_age preference was removed during sign-in.
        assertEquals(-1, Utils.getIntPreference(app, "max_age", -1));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.stDataRecovery), ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
        // Accepting the recovery prompt copies the saved country into the local database with its
        // level 101.
        prompt.findViewById(R.id.btAccept).performClick();
        idle();
        DBManager db = new DBManager(app);
        assertEquals(101, db.getCountryLevel("10"));
        db.close();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsMappedError() throws Exception {
        signedInUser("ann@example.com", "Ann");
        Dialog d = submit(openLogin(), "ann@example.com", "wrong12");
        TextView error = d.findViewById(R.id.tvErrorLogin);
        assertEquals(View.VISIBLE, error.getVisibility());
        // A wrong password leaves no user signed in and shows the error text in the dialog's own
        // error view.
        assertEquals("Login error: Wrong email or password", error.getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void blockedUserIsLoggedOut() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        FirebaseDatabase.getInstance().getReference().child("userapp/" + ua.uid + "/blockedPolicy").setValue(true);
        submit(openLogin(), "ann@example.com", "secret1");
        // With blockedPolicy true the sign-in shows a dialog; Cancel signs the user out, starts no
        // activity and shows a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Login error: no user available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordSendsResetEmail() throws Exception {
        signedInUser("ann@example.com", "Ann");
        Dialog d = openLogin();
        d.findViewById(R.id.tvForgotPassword).performClick();
        // Forgot-password reveals a panel inside the same dialog; sending the reset email shows a
        // toast and dismisses the dialog.
        assertEquals(View.VISIBLE, d.findViewById(R.id.llForgotPass).getVisibility());
        type(d, R.id.etRecoveryEmail, "ann@example.com");
        d.findViewById(R.id.btSendEmail).performClick();
        idle();
        assertEquals(app.getString(R.string.stRestorePass), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
    }
}
