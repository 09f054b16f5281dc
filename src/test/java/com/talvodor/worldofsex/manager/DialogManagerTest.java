/*
 * Drives the dialogs that DialogManager shows for account deletion, login and sign-up, fetching
 * each current one through DialogManager.getDialogCommon. ownProfile opens the signed-in user's
 * own ProfileActivity and presses delete, and the base class helpers submit, type and fillSignUp
 * enter the fields. The tests check field errors on the TextInputLayouts. They also check that a
 * deletion removes the userapp and gender nodes, records deleted/uid and signs out, and that a
 * deletion failing after reauthentication puts the data back. The last checks how a sign-up error
 * is shown.
 */
package com.talvodor.worldofsex.manager;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.LoginActivity;
import com.talvodor.worldofsex.activities.ProfileActivity;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DialogManagerTest extends AppTestBase {
    /**
     * Expected on the password field of both the delete and the login dialogs, for 12345 and for "
     * ab12  ".
     */
    private static final String PASS_ERROR = "The password needs at least 6 characters";

    private static String error(Dialog d, int id) {
        CharSequence e = ((TextInputLayout) d.findViewById(id)).getError();
        // getError is null when no error is set, so "" here means no error.
        return e == null ? "" : e.toString();
    }

    private ProfileActivity ownProfile(UserApp ua) {
        // The profile shown is the signed-in user's own, and btDelete is clicked to open the
        // deletion dialog.
        UserManager.setCurrentProfileUser(ua);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        p.findViewById(R.id.btDelete).performClick();
        return p;
    }

    @Test
    public void deleteAccountRemovesUserAndExits() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        ua.gender = 2;
        // Stores the user under both userapp and gender/2, so the test can see that deletion
        // removes both.
        FirebaseDatabase.getInstance().getReference().child("userapp/" + ua.uid).setValue(ua.toMap());
        FirebaseDatabase.getInstance().getReference().child("gender/2/" + ua.uid).setValue(ua.toMap());
        ProfileActivity p = ownProfile(ua);
        submit(DialogManager.getDialogCommon(), "ann@example.com", "secret1");
        assertNull(read("userapp/" + ua.uid));
        assertNull(read("gender/2/" + ua.uid));
        assertEquals(ua.uid, read("deleted/" + ua.uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(p.isFinishing());
        // Signing in again with the same credentials leaves no current user, so the auth account
        // itself is gone.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1");
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void failedDeletionRestoresTheData() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        ProfileActivity p = ownProfile(ua);
        Dialog d = DialogManager.getDialogCommon();
        type(d, R.id.etEmail, "ann@example.com");
        type(d, R.id.etPassword, "secret1");
        d.findViewById(R.id.btAccept).performClick();
        // the account goes away (another device) between reauthentication and deletion
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Posting rather than calling directly makes the delete run inside the idle below,
        // alongside the pending reauthentication work.
        new Handler(Looper.getMainLooper()).post(user::delete);
        idle();
        // After the failure, the user's data is expected to be written back and deleted/uid left
        // empty. The test also expects the stErrorDeletingUser toast, and the profile stays open.
        assertEquals("Ann", read("userapp/" + ua.uid + "/username"));
        assertNull(read("deleted/" + ua.uid));
        assertEquals(app.getString(R.string.stErrorDeletingUser), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
    }

    @Test
    public void deleteDialogFieldErrorsAndFailedReauthentication() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        ProfileActivity p = ownProfile(ua);
        // ann@ and a five-character password each produce a field error.
        Dialog d = submit(DialogManager.getDialogCommon(), "ann@", "12345");
        assertEquals(app.getString(R.string.stEmailError), error(d, R.id.tilEmail));
        assertEquals(PASS_ERROR, error(d, R.id.tilPassword));
        // Input that passes the field checks clears both errors. The wrong password then fails
        // reauthentication, reported in tvErrorLogin, and the user data stays in place.
        submit(DialogManager.getDialogCommon(), "ann@example.com", "wrong12");
        assertEquals("", error(d, R.id.tilEmail));
        assertEquals("", error(d, R.id.tilPassword));
        assertEquals("The account could not be deleted: Wrong email or password",
                ((TextView) d.findViewById(R.id.tvErrorLogin)).getText().toString());
        assertNotNull(read("userapp/" + ua.uid));
        // Cancelling after the failure leads to a different dialog whose accept signs the user out
        // and finishes the profile.
        d.findViewById(R.id.btCancel).performClick();
        Dialog err = DialogManager.getDialogCommon();
        assertFalse(err == d);
        err.findViewById(R.id.btAccept).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(p.isFinishing());
    }

    @Test
    public void loginAndSignUpFieldErrors() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_email).performClick();
        Dialog d = DialogManager.getDialogCommon();
        type(d, R.id.etEmail, "ann.example.com");
        // "  ab12  " has eight characters but four after trimming. The expected password error
        // shows the length rule applies to the trimmed text.
        type(d, R.id.etPassword, "  ab12  ");
        d.findViewById(R.id.btAccept).performClick();
        idle();
        assertEquals(app.getString(R.string.stEmailError), error(d, R.id.tilEmail));
        assertEquals(PASS_ERROR, error(d, R.id.tilPassword));
        d.findViewById(R.id.tvForgotPassword).performClick();
        // A recovery address without @ is rejected in place, and the same dialog stays open.
        type(d, R.id.etRecoveryEmail, "nobody");
        d.findViewById(R.id.btSendEmail).performClick();
        assertEquals(app.getString(R.string.stEmailError), error(d, R.id.tilRecoveryEmail));
        assertTrue(d.isShowing());

        d.findViewById(R.id.tvSignIn).performClick();
        Dialog s = DialogManager.getDialogCommon();
        // A name of only spaces, an incomplete email, a three-character password and a mismatched
        // confirmation each get their own field error.
        fillSignUp(s, "   ", "bob@", "abc", "abd");
        s.findViewById(R.id.cbOver18).performClick();
        s.findViewById(R.id.cbPrivatePol).performClick();
        s.findViewById(R.id.btAccept).performClick();
        idle();
        assertEquals(app.getString(R.string.stUsernameError), error(s, R.id.tilName));
        assertEquals(app.getString(R.string.stEmailError), error(s, R.id.tilEmail));
        assertEquals(PASS_ERROR, error(s, R.id.tilPassword));
        assertEquals(app.getString(R.string.stPassNotMatch), error(s, R.id.tilConfirm));
        // Fixing all but the confirmation clears three errors and keeps the mismatch, and no
        // account is signed in.
        fillSignUp(s, "Bob", "bob@example.com", "secret1", "secret2");
        s.findViewById(R.id.btAccept).performClick();
        idle();
        assertEquals("", error(s, R.id.tilName) + error(s, R.id.tilEmail) + error(s, R.id.tilPassword));
        assertEquals(app.getString(R.string.stPassNotMatch), error(s, R.id.tilConfirm));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Unticking the age checkbox is expected to disable accept.
        s.findViewById(R.id.cbOver18).performClick();
        assertFalse(s.findViewById(R.id.btAccept).isEnabled());
    }

    @Test
    public void signUpWithUsedEmailShowsMappedError() throws Exception {
        signedInUser("ann@example.com", "Ann");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_email).performClick();
        DialogManager.getDialogCommon().findViewById(R.id.tvSignIn).performClick();
        Dialog s = DialogManager.getDialogCommon();
        fillSignUp(s, "Ann", "ann@example.com", "secret1", "secret1");
        s.findViewById(R.id.cbOver18).performClick();
        s.findViewById(R.id.cbPrivatePol).performClick();
        s.findViewById(R.id.btAccept).performClick();
        idle();
        assertEquals("Login error: " + app.getString(R.string.stAccountAlreadyInUse),
                ((TextView) s.findViewById(R.id.tvErrorSignup)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
