/*
 * Drives the chat screen by passing a Gson-serialized Chat as the selected_chat extra, typing into
 * the message box and tapping send. It then checks the writes that follow: a message copy for each
 * user, the receiver's chat summary and unread list, and the sender's remaining message count.
 * Other cases cover blocking from the menu, free answers versus paid turns, what follows when no
 * messages remain, and refusals for blocked chats, incomplete or reported senders and private
 * receivers. Seeded records are edited between opens, so each check runs on a freshly opened
 * screen.
 */
package com.talvodor.worldofsex.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.DialogManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageActivityTest extends AppTestBase {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    /** Signs in Ann with a complete profile and the given remaining messages; stores Bob. Screens reload Ann. */
    private UserApp users(int remaining, int bobPrivacy) throws Exception {
        // Birth date, country and gender complete Ann's profile, so sends pass the completeness
        // check until a test removes age.
        UserApp me = signedInUser("ann@example.com", "Ann");
        me.age = "01/01/1990";
        me.country = "ES";
        me.gender = 1;
        me.remainingMessages = remaining;
        db.child("userapp/" + me.uid).setValue(me.toMap());
        UserApp bob = new UserApp();
        bob.uid = "bob";
        bob.username = "Bob";
        bob.photoUrl = "";
        bob.online = true;
        bob.priv_profile = bobPrivacy;
        db.child("userapp/bob").setValue(bob.toMap());
        idle();
        return me;
    }

    /**
     * The chat travels as JSON in the intent, and idle() lets the screen finish loading both
     * users.
     */
    private MessageActivity open(Chat chat) {
        Intent i = new Intent(app, MessageActivity.class).putExtra("selected_chat", new Gson().toJson(chat));
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static void send(MessageActivity a, String text) {
        ((EditText) a.findViewById(R.id.messageEditText)).setText(text);
        // Idling after the tap lets the send's writes finish before the assertions read them.
        a.findViewById(R.id.sendButton).performClick();
        idle();
    }

    private static String dialogTitle() {
        return ((TextView) DialogManager.getDialogCommon().findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void conversationShowsTheUserSendsAPaidMessageAndBlocks() throws Exception {
        UserApp me = users(1, 0);
        // This unread entry must be gone once Ann opens c1.
        db.child("unread_messages/" + me.uid + "/c1/k0").setValue("k0");
        MessageActivity a = open(new Chat("c1", me.uid, "bob", null, false, false, false, 0));
        assertEquals("Bob", ((TextView) a.findViewById(R.id.tvToolBarTitle)).getText().toString());
        assertEquals(R.drawable.ic_online,
                shadowOf(((ImageView) a.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
        assertTrue(!snapshot("unread_messages/" + me.uid + "/c1").exists());

        // One send writes "hola" to both message lists, sets Bob's lastMessage and hasAnswers to
        // 1, and adds one unread entry for Bob. It also lowers remainingMessages from 1 to 0 and
        // clears the box.
        send(a, "hola");
        DataSnapshot bobs = snapshot("messages/bob/c1");
        assertEquals(1, bobs.getChildrenCount());
        assertEquals("hola", bobs.getChildren().iterator().next().child("text").getValue());
        assertEquals(1, snapshot("messages/" + me.uid + "/c1").getChildrenCount());
        assertEquals("hola", snapshot("chats/bob/c1/lastMessage").getValue());
        assertEquals(1L, snapshot("chats/bob/c1/hasAnswers").getValue(Long.class).longValue());
        assertEquals(1, snapshot("unread_messages/bob/c1").getChildrenCount());
        assertEquals(0L, snapshot("userapp/" + me.uid + "/remainingMessages").getValue(Long.class).longValue());
        assertEquals("", ((EditText) a.findViewById(R.id.messageEditText)).getText().toString());

        // The block menu item sets iBlocked on Ann's chat copy and amIBlocked on Bob's, then
        // finishes the screen.
        shadowOf(a).clickMenuItem(R.id.action_block_message);
        idle();
        assertEquals(true, snapshot("chats/" + me.uid + "/c1/iBlocked").getValue());
        assertEquals(true, snapshot("chats/bob/c1/amIBlocked").getValue());
        assertTrue(a.isFinishing());
    }

    @Test
    public void answerIsFreeOwnTurnCostsAndNoMessagesOffersTheVideo() throws Exception {
        UserApp me = users(0, 0);
        // With zero messages left this chat still sends, keeps the count at 0 and sets hasAnswers
        // on Bob's copy to 3, so it counts as a free answer.
        MessageActivity free = open(new Chat("c1", "bob", me.uid, null, false, false, false, 1));
        send(free, "free");
        assertEquals(1, snapshot("messages/bob/c1").getChildrenCount());
        assertEquals(3L, snapshot("chats/bob/c1/hasAnswers").getValue(Long.class).longValue());
        assertEquals(0, FirebaseManager.getUserApp().remainingMessages);

        // The same send in c2 is refused: nothing reaches Bob and the no-messages dialog opens.
        MessageActivity mine = open(new Chat("c2", "bob", me.uid, "x", false, false, false, 2));
        send(mine, "again");
        assertTrue(!snapshot("messages/bob/c2").exists());
        assertEquals(app.getString(R.string.stNoMessages), dialogTitle());
        // Cancelling that dialog raises remainingMessages from 0 to 1, so the resend goes through
        // and spends it back to 0.
        DialogManager.getDialogCommon().findViewById(R.id.btCancel).performClick();
        idle();
        assertEquals(1L, snapshot("userapp/" + me.uid + "/remainingMessages").getValue(Long.class).longValue());
        send(mine, "again");
        assertEquals(1, snapshot("messages/bob/c2").getChildrenCount());
        assertEquals(0, FirebaseManager.getUserApp().remainingMessages);
    }

    @Test
    public void blockedPrivateIncompleteOrReportedSendsNothing() throws Exception {
        UserApp me = users(1, 0);
        // Four refusals follow, each on a new screen. A blocked chat shows a toast, missing age
        // opens the incomplete-profile dialog, priv_profile -1 toasts the reported explanation,
        // and Bob's priv_profile 2 toasts the private-profile message.
        send(open(new Chat("c1", me.uid, "bob", "x", true, false, false, 3)), "blocked");
        assertEquals(app.getString(R.string.stMessagesBlocked), ShadowToast.getTextOfLatestToast());

        db.child("userapp/" + me.uid + "/age").setValue(null);
        send(open(new Chat("c1", me.uid, "bob", "x", false, false, false, 3)), "incomplete");
        assertEquals(app.getString(R.string.stIncompleteProfile), dialogTitle());

        db.child("userapp/" + me.uid + "/age").setValue("01/01/1990");
        db.child("userapp/" + me.uid + "/priv_profile").setValue(-1);
        send(open(new Chat("c1", me.uid, "bob", "x", false, false, false, 3)), "reported");
        assertEquals(app.getString(R.string.stReportedExplanation), ShadowToast.getTextOfLatestToast());

        db.child("userapp/" + me.uid + "/priv_profile").setValue(0);
        db.child("userapp/bob/priv_profile").setValue(2);
        send(open(new Chat("c1", me.uid, "bob", "x", false, false, false, 3)), "private");
        assertEquals(app.getString(R.string.stMessagesPrivateProfile), ShadowToast.getTextOfLatestToast());
        // After all four attempts, Bob still has no messages in c1.
        assertTrue(!snapshot("messages/bob/c1").exists());
    }
}
