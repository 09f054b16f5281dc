/*
 * Drives the main screen under Robolectric and checks what it persists: presence flags, the
 * privacy-policy consent and its reject counter, store and update prompts, logout and exit, token
 * provisioning, and how a reported profile hides features. Each test signs a user in, builds the
 * activity with setup() and then calls idle(), so the database writes the screen queues have
 * landed before the test reads them back by path. Prompts are reached through DialogManager's
 * common dialog, which holds whichever dialog the screen showed last.
 */
package com.talvodor.worldofsex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.services.DeleteTokenService;
import com.talvodor.worldofsex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.talvodor.worldofsex.manager.DialogManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    private UserApp ua;

    /**
     * Builds and resumes a fresh MainActivity and idles; tests call it again to simulate
     * relaunching the screen.
     */
    private MainActivity startMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c.get();
    }

    private DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void presenceFollowsForegroundAndBackground() throws Exception {
        ua = signedInUser("ann@example.com", "Ann");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(true, read("userapp/" + ua.uid + "/online"));
        c.pause();
        // The offline write is checked only after the main looper advances 600 ms, so it is
        // expected to be posted with a delay rather than written during pause.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(false, read("userapp/" + ua.uid + "/online"));
        assertNotNull(read("userapp/" + ua.uid + "/lastOnline"));
    }

    @Test
    public void acceptingPrivacyPolicySavesIt() throws Exception {
        ua = signedInUser("ann@example.com", "Ann");
        // Both the cached user and the stored record say the policy is not accepted, so the policy
        // dialog opens on start.
        FirebaseManager.getUserApp().privatePolicy = false;
        db("userapp/" + ua.uid + "/privatePolicy").setValue(false);
        startMain();
        Dialog d = DialogManager.getDialogCommon();
        d.findViewById(R.id.cbOver18).performClick();
        d.findViewById(R.id.cbPrivatePol).performClick();
        d.findViewById(R.id.btAccept).performClick();
        idle();
        assertEquals(true, read("userapp/" + ua.uid + "/privatePolicy"));
    }

    @Test
    public void refusingPrivacyPolicyClosesAndFifthTimeBlocks() throws Exception {
        ua = signedInUser("ann@example.com", "Ann");
        FirebaseManager.getUserApp().privatePolicy = false;
        MainActivity main = startMain();
        // The first refusal finishes the screen and raises the reject counter from its default of
        // 1 to 2, but keeps the user signed in.
        DialogManager.getDialogCommon().findViewById(R.id.btCancel).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertEquals(2, Utils.getIntPreference(app, "priv_plc_reject", 1));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // With the counter at 5, the next refusal blocks: the uid goes under blocked/,
        // blockedPolicy is set and the user is signed out.
        Utils.savePreference(app, "priv_plc_reject", 5);
        main = startMain();
        DialogManager.getDialogCommon().findViewById(R.id.btCancel).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertEquals(true, read("blocked/" + ua.uid));
        assertEquals(true, read("userapp/" + ua.uid + "/blockedPolicy"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void rateButtonOpensStore() throws Exception {
        signedInUser("ann@example.com", "Ann");
        MainActivity main = startMain();
        main.findViewById(R.id.fabRate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void newVersionDialogOnlyWhenRemoteVersionIsHigher() throws Exception {
        signedInUser("ann@example.com", "Ann");
        // With the default remote config and the real versionCode, starting main must leave the
        // very same dialog instance in place. The reference comparison shows that no update prompt
        // appeared.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        Dialog before = DialogManager.getDialogCommon();
        startMain();
        assertTrue(before == DialogManager.getDialogCommon());
        // A versionCode of 0 makes the remote version higher, so the next start shows the
        // new-version dialog, whose Accept opens the market URI.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        MainActivity main = startMain();
        Dialog d = DialogManager.getDialogCommon();
        assertEquals(app.getString(R.string.stNewVersion), title(d));
        d.findViewById(R.id.btAccept).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        // no store app on the device: the store's web page opens in a browser instead
        main = startMain();
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "com.example.browser", "Browser");
        DialogManager.getDialogCommon().findViewById(R.id.btAccept).performClick();
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutButtonSignsOutAndCloses() throws Exception {
        ua = signedInUser("ann@example.com", "Ann");
        MainActivity main = startMain();
        // Logout signs out, keeps the uid as previous_user, marks the user offline and finishes.
        main.findViewById(R.id.fabLogout).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ua.uid, Utils.getPreference(app, "previous_user", ""));
        assertEquals(false, read("userapp/" + ua.uid + "/online"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        ua = signedInUser("ann@example.com", "Ann");
        MainActivity main = startMain();
        // Back first shows the exit confirmation and leaves the screen running; Accept then
        // finishes it and marks the user offline.
        main.onBackPressed();
        Dialog d = DialogManager.getDialogCommon();
        assertEquals(app.getString(R.string.stExitApp), title(d));
        assertTrue(!main.isFinishing());
        d.findViewById(R.id.btAccept).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertEquals(false, read("userapp/" + ua.uid + "/online"));
    }

    @Test
    public void userWithoutTokenGetsOneFromDeleteTokenService() throws Exception {
        ua = signedInUser("ann@example.com", "Ann");
        startMain();
        // Starting main without a stored token starts DeleteTokenService. Robolectric only records
        // that start, so the test runs the service itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DeleteTokenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DeleteTokenService.class, service).create().startCommand(0, 1);
        // The token is written asynchronously, so the test waits until the path is non-null before
        // comparing it with the instance-id token.
        waitFor(() -> read("userapp/" + ua.uid + "/token") != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("userapp/" + ua.uid + "/token"));
    }

    @Test
    public void reportedProfileHidesRankMessagesAndBadge() throws Exception {
        ua = signedInUser("ann@example.com", "Ann");
        db("unread_messages/" + ua.uid + "/chat1/m1").setValue(true);
        MainActivity main = startMain();
        TextView badge = main.findViewById(R.id.tvMessagesCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // A priv_profile of -1 set while the screen runs hides the rank and messages buttons. A
        // later unread message then leaves the badge hidden instead of showing 2.
        db("userapp/" + ua.uid + "/priv_profile").setValue(-1);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.fabRank).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fabMessages).getVisibility());
        db("unread_messages/" + ua.uid + "/chat1/m2").setValue(true);
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
