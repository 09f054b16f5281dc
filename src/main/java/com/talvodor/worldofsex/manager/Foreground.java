package com.talvodor.worldofsex.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app comes to the foreground (its first activity resumes) and
 * goes to the background (its last resumed activity pauses and, CHECK_DELAY ms later, no other
 * one has resumed, so a switch between two activities does not flap).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public static final long CHECK_DELAY = 500;

    private static Foreground instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int resumed;
    private boolean foreground;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (resumed == 0 && foreground) {
                foreground = false;
                for (Listener l : listeners) l.onBecameBackground();
            }
        }
    };

    /**
     * The single instance, registered on the application the first time.
     */
    public static synchronized Foreground get(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        if (!foreground) {
            foreground = true;
            for (Listener l : listeners) l.onBecameForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumed > 0) resumed--;
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
