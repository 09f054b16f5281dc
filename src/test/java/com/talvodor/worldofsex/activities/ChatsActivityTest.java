/*
 * Tests ChatsActivity against the database. Each test signs a user in, writes chats under
 * chats/<uid> and the other users' profiles under userapp/<other>, opens the activity and reads
 * the list rows. One test checks a row's name, last message, unread counter and the
 * MessageActivity intent it starts; the other uses the long-press menu to report one chat's user
 * and delete the other chat.
 */
package com.talvodor.worldofsex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatsActivityTest extends AppTestBase {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    /**
     * Writes both the chat and the other user's profile, since a row shows the other user's name
     * from userapp and the last message from the chat.
     */
    private Chat chat(UserApp me, String id, String other) {
        Chat c = new Chat(id, me.uid, other, "hi " + other, false, false, false, 1);
        db.child("chats/" + me.uid + "/" + id).setValue(c.toMap());
        UserApp o = new UserApp();
        o.uid = other;
        o.username = other;
        o.photoUrl = "";
        o.online = true;
        db.child("userapp/" + other).setValue(o.toMap());
        return c;
    }

    private ChatsActivity open() {
        ChatsActivity a = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        // Idles once more so the database answers the activity asked for reach the list before
        // rows are read.
        idle();
        return a;
    }

    private static View row(ChatsActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvChats);
        // Measuring with zero specs and laying out at 1000x2000 makes the RecyclerView bind its
        // rows; findViewByPosition gives null for a position that was not laid out.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        idle();
        return rv.getLayoutManager().findViewByPosition(i);
    }

    @Test
    public void rowShowsOtherUserLastMessageAndUnreadAndOpensTheChat() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        chat(me, "c1", "bob");
        // Two keys under the chat's unread node should make the counter read "2", so the counter
        // counts children.
        db.child("unread_messages/" + me.uid + "/c1/k1").setValue("k1");
        db.child("unread_messages/" + me.uid + "/c1/k2").setValue("k2");
        ChatsActivity a = open();
        View row = row(a, 0);
        assertEquals("bob", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("hi bob", ((TextView) row.findViewById(R.id.tvLastMsg)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tvCounter)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvCounter).getVisibility());
        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        // The chat travels as JSON in the selected_chat extra, so the id is checked as text.
        assertTrue(next.getStringExtra("selected_chat").contains("\"idChat\":\"c1\""));
    }

    @Test
    public void longPressDeletesTheChatOrReportsItsUser() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        chat(me, "c1", "bob");
        chat(me, "c2", "cid");
        db.child("messages/" + me.uid + "/c1/m1/text").setValue("hi bob");
        db.child("reported_users/cid/counter").setValue(9);
        ChatsActivity a = open();
        // Row order is not fixed here, so the test finds bob's position and uses 1 - bob for cid's
        // row.
        int bob = "bob".equals(((TextView) row(a, 0).findViewById(R.id.tvName)).getText().toString()) ? 0 : 1;
        row(a, 1 - bob).performLongClick();
        // Menu item 1 reports the chat's user: the chat gets userReported, the existing counter
        // rises by one (9 to 10) and the user's priv_profile becomes -1.
        pick(1);
        assertEquals(true, read("chats/" + me.uid + "/c2/userReported"));
        assertEquals(10L, ((Number) read("reported_users/cid/counter")).longValue());
        assertEquals(-1L, ((Number) read("userapp/cid/priv_profile")).longValue());
        row(a, bob).performLongClick();
        // Menu item 0 deletes the chat node and its messages, after which cid's chat is the only
        // row left at position 0.
        pick(0);
        assertEquals(null, read("chats/" + me.uid + "/c1"));
        assertEquals(null, read("messages/" + me.uid + "/c1"));
        assertEquals("cid", ((TextView) row(a, 0).findViewById(R.id.tvName)).getText().toString());
    }

    private static void pick(int item) {
        // Clicks the item on the newest dialog's list; performItemClick takes no view here, only
        // the position and id.
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getListView().performItemClick(null, item, item);
        idle();
    }
}
