/*
 * Checks ChatManager.sendMessage through the hasAnswers value it leaves on a Chat and the nodes it
 * writes under messages, chats and unread_messages. answersAfter puts the signed-in user in either
 * seat of a fresh chat and returns the flag after one send.
 */
package com.talvodor.worldofsex.manager;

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
        // The test sets the sender's seat by placing me first (user 1) or second (user 2) in the
        // Chat constructor.
        Chat chat = iAmUser1 ? new Chat("c", me, "bob", null, false, false, false, before)
                : new Chat("c", "bob", me, null, false, false, false, before);
        ChatManager.sendMessage(chat, "m");
        idle();
        return chat.hasAnswers;
    }

    @Test
    public void hasAnswersMarksWhoWroteAndBecomesThreeWhenBothDid() throws Exception {
        String me = signedInUser("ann@example.com", "Ann").uid;
        // The expected values match a bitwise OR of 1 for a send as user 1 and 2 for a send as
        // user 2 onto before. For example, before 1 with a send as user 2 gives 1|2 = 3, and
        // before 3 stays 3.
        assertEquals(1, answersAfter(me, true, 0));
        assertEquals(2, answersAfter(me, false, 0));
        assertEquals(1, answersAfter(me, true, 1));
        assertEquals(2, answersAfter(me, false, 2));
        assertEquals(3, answersAfter(me, false, 1));
        assertEquals(3, answersAfter(me, true, 2));
        assertEquals(3, answersAfter(me, true, 3));
        // The last send also updates bob's copy of chat c, read back as a Long.
        assertEquals(3L, (long) snapshot("chats/bob/c/hasAnswers").getValue(Long.class));
    }

    @Test
    public void blockedSenderKeepsTheMessageToHimself() throws Exception {
        UserApp me = signedInUser("ann@example.com", "Ann");
        // With the sixth constructor argument true, the message and lastMessage are expected only
        // under the sender's own nodes, with nothing written for bob.
        ChatManager.sendMessage(new Chat("c", me.uid, "bob", null, false, true, false, 0), "m");
        idle();
        assertTrue(snapshot("messages/" + me.uid + "/c").exists());
        assertEquals("m", snapshot("chats/" + me.uid + "/c/lastMessage").getValue());
        assertFalse(snapshot("messages/bob").exists());
        assertFalse(snapshot("chats/bob").exists());
        assertFalse(snapshot("unread_messages/bob").exists());
    }
}
