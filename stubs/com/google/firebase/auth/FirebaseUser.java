/* Stand-in for Firebase Authentication's FirebaseUser (not served by any registry): an account of the
   in-memory FirebaseAuth stand-in. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    final String email;
    final String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    /** Deletes the account and signs it out. */
    public Task<Void> delete() {
        return FirebaseAuth.later(() -> FirebaseAuth.check(this, true));
    }

    /** Fails with a message saying the user may have been deleted once the account is gone. */
    public Task<Void> reload() {
        return FirebaseAuth.later(() -> FirebaseAuth.check(this, false));
    }

    /** Succeeds when the credential names this account with its password. */
    public Task<Void> reauthenticate(final AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            if (FirebaseAuth.account(credential.email, credential.password) != this)
                throw new FirebaseAuthException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.");
            return null;
        });
    }
}
