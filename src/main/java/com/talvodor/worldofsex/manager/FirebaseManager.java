/*
 * Lazily builds one shared set of Firebase handles: authentication, the database root reference,
 * storage and remote config. Each public getter for those handles first calls getInstance, which
 * fills the static fields on the first call, so callers never see them unset. The current user is
 * held apart and is not set during initialization.
 */
package com.talvodor.worldofsex.manager;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.model.UserApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;

/**
 * Clase utilizada para recolección de instancia única de los objetos de Firebase más usados.
 */

public class FirebaseManager {
    /**
     * Stays null until the first getter runs; a non-null value marks the static fields as already
     * filled.
     */
    private static FirebaseManager instance = null;
    private static DatabaseReference mDatabase;
    private static FirebaseAuth mFirebaseAuth;
    private static FirebaseStorage storage;
    private static FirebaseRemoteConfig mRemoteConfig;
    /**
     * Volatile so a user set on one thread is visible to others without locking.
     */
    private static volatile UserApp mUserApp;

    private FirebaseManager() {}

    /**
     * Synchronized so two threads making the first call cannot both initialize; later calls only
     * return the existing instance.
     */
    private static synchronized FirebaseManager getInstance() {
        if (instance == null) {
            setFirebaseAuth(FirebaseAuth.getInstance());
            setDatabase(FirebaseDatabase.getInstance().getReference());
            setStorage(FirebaseStorage.getInstance());
            mRemoteConfig = FirebaseRemoteConfig.getInstance();
            mRemoteConfig.setDefaults(R.xml.remote_config_defaults);
            instance = new FirebaseManager();
        }
        return instance;

    }

    public static DatabaseReference getDatabase() {
        getInstance();
        return mDatabase;
    }

    private static void setDatabase(DatabaseReference mDatabase) {
        FirebaseManager.mDatabase = mDatabase;
    }

    public static FirebaseAuth getFirebaseAuth() {
        getInstance();
        return mFirebaseAuth;
    }

    private static void setFirebaseAuth(FirebaseAuth mFirebaseAuth) {
        FirebaseManager.mFirebaseAuth = mFirebaseAuth;
    }

    public static FirebaseRemoteConfig getFirebaseRemoteConfig() {
        getInstance();
        return mRemoteConfig;
    }

    public static FirebaseStorage getStorage() {
        getInstance();
        return storage;
    }

    private static void setStorage(FirebaseStorage storage) {
        FirebaseManager.storage = storage;
    }

    /**
     * Does not trigger initialization and returns null until setUserApp has been called.
     */
    public static UserApp getUserApp() {
        return mUserApp;
    }

    public static void setUserApp(UserApp userApp) {
        mUserApp = userApp;
    }
}
