/*
 * Covers the profile screen for the signed-in user and for someone else. It tests editing name and
 * birth date through a dialog and saving only real changes, surviving recreation, and handing the
 * picture pager's page to a full-screen fragment and back. It also tests a report that tips the
 * counter and opening a chat. Tests pick the shown profile with UserManager's current profile
 * user, and read results from database paths, the latest dialog and the latest toast.
 */
package com.talvodor.worldofsex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.fragments.FullImageFragment;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTestBase {

    /**
     * Builds and resumes the screen, then idles so its loads finish.
     */
    ProfileActivity open() {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        return p;
    }

    @Test
    public void ownProfileEditNameAndSave() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Robolectric only records the started intent, so the test checks its class and then
        // builds ProfileActivity itself.
        main.findViewById(R.id.fabProfile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ProfileActivity p = open();
        // Accepting the edit dialog updates the shown "name, ..." line at once; the database
        // changes only on Save.
        p.findViewById(R.id.ivEditName).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etName)).setText("Annie");
        ((EditText) d.findViewById(R.id.etBirthdate)).setText("01/02/1990");
        d.findViewById(R.id.btAccept).performClick();
        assertTrue(((TextView) p.findViewById(R.id.tvUserInfo)).getText().toString().startsWith("Annie, "));
        p.findViewById(R.id.btSave).performClick();
        idle();
        assertEquals("Annie", read("userapp/" + ua.uid + "/username"));
        assertEquals("01/02/1990", read("userapp/" + ua.uid + "/age"));
        // A second Save with nothing changed shows the no-changes toast.
        p.findViewById(R.id.btSave).performClick();
        assertEquals(p.getString(R.string.stProfileNoChanges), ShadowToast.getTextOfLatestToast());

        // a rotation recreates the screen, which keeps showing the profile
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        // recreate() rebuilds the activity as a configuration change does; the new instance must
        // stay open and still show the saved name.
        c.recreate();
        assertFalse(c.get().isFinishing());
        assertTrue(((TextView) c.get().findViewById(R.id.tvUserInfo)).getText().toString().startsWith("Annie, "));
    }

    /**
     * Returns the first attached FullImageFragment, or null once close has removed it.
     */
    static FullImageFragment full(ProfileActivity p) {
        for (Object f : p.getSupportFragmentManager().getFragments()) if (f instanceof FullImageFragment) return (FullImageFragment) f;
        return null;
    }

    @Test
    public void pictureTapOpensFullScreenThatHandsBackItsPage() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        ua.pictures = new ArrayList<>(Arrays.asList("file:///a.png", "file:///b.png"));
        UserManager.setCurrentProfileUser(ua);
        ProfileActivity p = open();
        ViewPager vp = p.findViewById(R.id.pager);
        // Child 0 is tapped while page 1 is current, and the full view must open at page 1. This
        // shows it starts from the pager's current item.
        vp.setCurrentItem(1);
        ((ViewGroup) vp.getChildAt(0)).findViewById(R.id.imageView).performClick();
        idle();
        FullImageFragment full = full(p);
        ViewPager fvp = full.getView().findViewById(R.id.vpFullImage);
        assertEquals(1, fvp.getCurrentItem());
        // Switching the full view to page 0 and closing it must detach the fragment and move the
        // profile pager to page 0 as well.
        fvp.setCurrentItem(0);
        full.getView().findViewById(R.id.ivClose).performClick();
        idle();
        assertNull(full(p));
        assertEquals(0, vp.getCurrentItem());
    }

    @Test
    public void anotherProfileReportOnceTenthFlagsItAndMessageOpensChat() throws Exception {
        UserApp ann = signedInUser("ann@example.com", "Ann");
        UserApp bob = UsersActivityTest.user("userapp", "bob", 30, "1", -999, -999);
        // Bob's counter starts at 9, so this report makes it 10.
        FirebaseDatabase.getInstance().getReference().child("reported_users/bob/counter").setValue(9);
        UserManager.setCurrentProfileUser(bob);
        ProfileActivity p = open();
        // On another user's profile, settings leads through a confirmation to the report dialog;
        // choosing spam stores 3 under Ann's entry.
        p.findViewById(R.id.btSettings).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btAccept).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.llReportSpam).performClick();
        report.findViewById(R.id.btAccept).performClick();
        idle();
        assertEquals(3L, read("reported_users_list/bob/" + ann.uid));
        // The tenth report sets Bob's priv_profile to -1, and Ann's second attempt only shows a
        // toast saying she already reported him.
        assertEquals(10L, read("reported_users/bob/counter"));
        assertEquals(-1L, read("userapp/bob/priv_profile"));
        p.findViewById(R.id.btSettings).performClick();
        idle();
        assertEquals(p.getString(R.string.stAlreadyReportedUser), ShadowToast.getTextOfLatestToast());

        // The message button stores one chat id under users_chats for both users and passes it to
        // MessageActivity inside the serialized chat.
        p.findViewById(R.id.fab).performClick();
        idle();
        Intent msg = shadowOf(p).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), msg.getComponent().getClassName());
        String idChat = (String) read("users_chats/" + ann.uid + "/bob");
        assertEquals(idChat, read("users_chats/bob/" + ann.uid));
        assertTrue(msg.getStringExtra("selected_chat").contains(idChat));
    }
}
