/*
 * Tests the profile-picture editor from the first tap to reordering. A first tap on a slot only
 * shows a consent dialog; after accepting, a tap starts CropImageActivity and the cropped file
 * returns under the crop_uri extra. Uploads finish off the main thread, so the test polls the
 * database until userapp/<uid>/photoUrl and the pictures list change, then moves an item in the
 * adapter and reads the saved order.
 */
package com.talvodor.worldofsex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.adapters.ItemAdapter;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditPictureActivityTest extends AppTestBase {

    /** Taps a free slot and hands back a cropped picture, as the cropper does. */
    void addPicture(EditPictureActivity edit, int slot) throws Exception {
        edit.findViewById(slot).performClick();
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The file only has to exist with some bytes; its content is never decoded here.
        File f = File.createTempFile("crop", ".png");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop_uri", Uri.fromFile(f)));
    }

    @Test
    public void consentCropUploadAndDragToReorder() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        UserManager.migratePictures(ua);
        // The editor works on the current profile user, so that user is set before the activity is
        // built.
        UserManager.setCurrentProfileUser(FirebaseManager.getUserApp());
        EditPictureActivity edit = Robolectric.buildActivity(EditPictureActivity.class).setup().get();
        edit.findViewById(R.id.ivImage2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btAccept).performClick();
        addPicture(edit, R.id.ivImage2);
        // The first picture is stored as profile.png, becomes photoUrl and is the only entry of
        // pictures.
        waitFor(() -> String.valueOf(read("userapp/" + ua.uid + "/photoUrl")).startsWith("file:"));
        String first = (String) read("userapp/" + ua.uid + "/photoUrl");
        assertTrue(first.contains("images/userapp/" + ua.uid + "/profile.png"));
        assertEquals(Arrays.asList(first), read("userapp/" + ua.uid + "/pictures"));

        // The same slot takes the next picture, stored as profile1.png and appended at index 1.
        addPicture(edit, R.id.ivImage2);
        waitFor(() -> ((List<?>) read("userapp/" + ua.uid + "/pictures")).size() == 2);
        String second = (String) ((List<?>) read("userapp/" + ua.uid + "/pictures")).get(1);
        assertTrue(second.contains("/profile1.png"));
        ((ItemAdapter) ((RecyclerView) edit.findViewById(R.id.rvImages)).getAdapter()).onItemMove(0, 1);
        idle();
        assertEquals(Arrays.asList(second, first), read("userapp/" + ua.uid + "/pictures"));
    }
}
