/* Stand-in for Firebase Authentication (a sign-in service, not served by any registry): email and
   password accounts kept in memory for the process; tasks complete on the main thread. */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /** Accounts by lower-cased email. */
    private static final Map<String, FirebaseUser> ACCOUNTS = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    /** Told on the main thread when it is added and whenever a user signs in or out. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            checkEmail(email);
            if (ACCOUNTS.containsKey(key(email)))
                throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            if (password.length() < 6)
                throw new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
            FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
            ACCOUNTS.put(key(email), user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> signIn(account(email, password)));
    }

    /** Succeeds for a known account (no mail leaves this machine). */
    public Task<Void> sendPasswordResetEmail(final String email) {
        return later(() -> {
            checkEmail(email);
            if (!ACCOUNTS.containsKey(key(email))) throw userNotFound();
            return null;
        });
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private AuthResult signIn(final FirebaseUser user) {
        setCurrentUser(user);
        return () -> user;
    }

    private void setCurrentUser(FirebaseUser user) {
        if (user == currentUser) return;
        currentUser = user;
        for (AuthStateListener listener : listeners) tell(listener);
    }

    /** Calls listener later on the main thread unless it is removed meanwhile. */
    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    /** The account of email when password is its password. */
    static FirebaseUser account(String email, String password) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser user = ACCOUNTS.get(key(email));
        if (user == null) throw userNotFound();
        if (!user.password.equals(password))
            throw new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        return user;
    }

    /** Fails unless user's account still exists; with delete, removes it and signs it out. */
    static Void check(FirebaseUser user, boolean delete) throws FirebaseAuthException {
        if (ACCOUNTS.get(key(user.email)) != user) throw userNotFound();
        if (delete && ACCOUNTS.remove(key(user.email)) == INSTANCE.currentUser) INSTANCE.signOut();
        return null;
    }

    static FirebaseAuthException userNotFound() {
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    /** A task that runs work on the main thread after the current call returns. */
    static <T> Task<T> later(Callable<T> work) {
        return Tasks.call(new Handler(Looper.getMainLooper())::post, work);
    }

    private static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            throw new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }
}
