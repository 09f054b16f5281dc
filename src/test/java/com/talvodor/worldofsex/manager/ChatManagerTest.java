package com.talvodor.worldofsex.manager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatManagerTest extends AppTestBase {

    /** hasAnswers after the signed-in user, as user 1 or 2 of a chat at {@code before}, writes. */
    private static int answersAfter(String me, boolean iAmUser1, int before) {
        Chat chat = iAmUser1 ? new Chat("c", me, "bob", null, false, false, false, before)
                : new Chat("c", "bob", me, null, false, false, false, before);
        ChatManager.sendMessage(chat, "m");
        idle();
        return chat.hasAnswers;
    }

    private static DataSnapshot read(String path) {
        DataSnapshot[] v = {null};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { v[0] = s; }
            @Override public void onCancelled(DatabaseError e) {}
        });
        idle();
        return v[0];
    }

    @Test
    public void hasAnswersMarksWhoWroteAndBecomesThreeWhenBothDid() throws Exception {
        String me = signedInUser("ann@example.com", "Ann").uid;
        assertEquals(1, answersAfter(me, true, 0));
        assertEquals(2, answersAfter(me, false, 0));
        assertEquals(1, answersAfter(me, true, 1));
        assertEquals(2, answersAfter(me, false, 2));
        assertEquals(3, answersAfter(me, false, 1));
        assertEquals(3, answersAfter(me, true, 2));
        assertEquals(3, answersAfter(me, true, 3));
        assertEquals(3L, (long) read("chats/bob/c/hasAnswers").getValue(Long.class));
    }

    @Test
    public void blockedSenderKeepsTheMessageToHimself() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        ChatManager.sendMessage(new Chat("c", me.uid, "bob", null, false, true, false, 0), "m");
        idle();
        assertTrue(read("messages/" + me.uid + "/c").exists());
        assertEquals("m", read("chats/" + me.uid + "/c/lastMessage").getValue());
        assertFalse(read("messages/bob").exists());
        assertFalse(read("chats/bob").exists());
        assertFalse(read("unread_messages/bob").exists());
    }
}
