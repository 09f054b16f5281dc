package com.talvodor.worldofsex;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.Foreground;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts from empty stand-ins (the process keeps their static state between tests), on a
 * device that has Play services, as a phone has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        FirebaseAuth.getInstance().signOut();
        clear(FirebaseAuth.class, "ACCOUNTS", null);
        clear(FirebaseAuth.class, "listeners", FirebaseAuth.getInstance());
        clear(FirebaseDatabase.class, "registrations", null);
        clear(FirebaseDatabase.class, "root", null);
        clear(Utils.class, "gStatus", null);
        clear(Foreground.class, "instance", null);
        FirebaseManager.setUserApp(null);
        UserManager.setCurrentProfileUser(null);
        UserManager.setmInvitedUserId(null);
        idle();
    }

    /** Empties a collection or map field, sets an int field to -1 and any other field to null. */
    private static void clear(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(owner);
        if (v instanceof Collection) ((Collection<?>) v).clear();
        else if (v instanceof Map) ((Map<?, ?>) v).clear();
        else if (f.getType() == int.class) f.setInt(owner, -1);
        else f.set(owner, null);
    }

    /** Runs what the main thread has queued, including what that work queues. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main thread until the condition holds (background work may be running), for up to 15 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not reached in 15 s", condition.getAsBoolean());
    }

    /** What the database holds at the path, once its answer has arrived. */
    protected static DataSnapshot snapshot(String path) {
        DataSnapshot[] v = {null};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { v[0] = s; }
            @Override public void onCancelled(DatabaseError e) {}
        });
        idle();
        return v[0];
    }

    protected static Object read(String path) {
        return snapshot(path).getValue();
    }

    /** Installs an app whose activity answers the intent. */
    protected void installActivityFor(Intent intent, String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    protected static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Fills the sign-up dialog's name, email, password and confirmation fields. */
    protected static void fillSignUp(Dialog s, String name, String email, String pass, String confirm) {
        type(s, R.id.etName, name);
        type(s, R.id.etEmail, email);
        type(s, R.id.etPassword, pass);
        type(s, R.id.etConfirm, confirm);
    }

    /** Fills a dialog's email and password fields and presses its Accept button. */
    protected static Dialog submit(Dialog d, String email, String pass) {
        type(d, R.id.etEmail, email);
        type(d, R.id.etPassword, pass);
        d.findViewById(R.id.btAccept).performClick();
        idle();
        return d;
    }

    /** Creates an account and signs it in; sign-up's own UserManager.createUserApp stores its profile. */
    protected UserApp signedInUser(String email, String username) throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        Method create = UserManager.class.getDeclaredMethod("createUserApp", Context.class, String.class);
        create.setAccessible(true);
        create.invoke(null, app, username);
        idle();
        shadowOf(app).clearStartedServices(); // its token service start; tests look at the later ones
        return FirebaseManager.getUserApp();
    }
}
