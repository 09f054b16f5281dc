/*
 * Reads and writes chat data in the Firebase Realtime Database for the signed-in user, whose uid
 * from FirebaseManager.getUserApp() keys most paths. Query getters expose the user's chats, the
 * chat-id lookup, messages and unread markers. sendMessage fans one message out to the message,
 * chat and unread trees of both participants, then requests a push notification for the receiver.
 * The iBlocked and amIBlocked flags written by blockingMessages decide whether those writes reach
 * both users or only the sender's copy, and reporting raises a shared per-user counter in a
 * transaction. Methods that read getUserApp().uid expect a signed-in user; blockingMessages alone
 * does nothing when there is none.
 */
package com.talvodor.worldofsex.manager;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.Message;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.tasks.PushAsyncTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class ChatManager {

    // ---------------------------- Getters to referencing the Firebase ----------------------------

    public static Query getChats() {
        // Lists only the current user's chats, ordered by each chat's ordering child, so listeners
        // receive them in that order.
        return FirebaseManager.getDatabase().child("chats").child(FirebaseManager.getUserApp().uid).orderByChild("ordering");
    }

    public static Query getIdChat(String senderId) {
        // The value at this node is the chat id itself, not a chat object.
        return FirebaseManager.getDatabase().child("users_chats").child(FirebaseManager.getUserApp().uid).child(senderId);
    }

    public static Query getSingleChat(String idChat) {
        return FirebaseManager.getDatabase().child("chats").child(FirebaseManager.getUserApp().uid).child(idChat);
    }

    public static String createIdChat(String senderId) {
        // push().getKey() only generates a unique, time-ordered key on the client and writes
        // nothing, so the caller must store it with saveNewIdChat.
        return FirebaseManager.getDatabase().child("users_chats").child(FirebaseManager.getUserApp().uid).child(senderId).push().getKey();
    }

    public static void saveNewIdChat(String senderId, String newIdChat) {
        // Writes the mapping in both directions, current user to other and other to current user,
        // so both participants resolve the same chat id.
        FirebaseManager.getDatabase().child("users_chats").child(FirebaseManager.getUserApp().uid).child(senderId).setValue(newIdChat);
        FirebaseManager.getDatabase().child("users_chats").child(senderId).child(FirebaseManager.getUserApp().uid).setValue(newIdChat);
    }

    public static void removeChatFromUnread(String idChat) {
        // Removing the chat's node drops every unread message key stored under it at once.
        FirebaseManager.getDatabase().child("unread_messages").child(FirebaseManager.getUserApp().uid).child(idChat).removeValue();
    }

    // Method to delete a chat and messages
    public static void deleteChatsAndMessages(final AppCompatActivity instance, String idChat) {
        // In updateChildren, a path mapped to null is deleted, and all three deletions apply in
        // one atomic multi-path update. Only the current user's copies are removed; the other
        // participant keeps theirs.
        Map<String, Object> dataToDelete = new HashMap<>();

        dataToDelete.put("unread_messages/" + FirebaseManager.getUserApp().uid + "/" + idChat, null);
        dataToDelete.put("messages/" + FirebaseManager.getUserApp().uid + "/" + idChat, null);
        dataToDelete.put("chats/" + FirebaseManager.getUserApp().uid + "/" + idChat, null);

        FirebaseManager.getDatabase().updateChildren(dataToDelete, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // A successful delete shows nothing; only a failure surfaces, as a long toast.
                if (databaseError != null) {
                    Toast.makeText(instance, R.string.stDeleteChatError, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    // ---------------------------- Messages ----------------------------

    public static Query getMessages(String idChat) {
        // Orders the current user's copy of the chat's messages by timestamp, so they arrive
        // oldest first.
        return FirebaseManager.getDatabase().child("messages").child(FirebaseManager.getUserApp().uid).child(idChat).orderByChild("timestamp");
    }

    public static Query getUnreadMessages() {
        // Each child is a chat id whose children are unread message keys, as written by
        // saveUnreadChat.
        return FirebaseManager.getDatabase().child("unread_messages").child(FirebaseManager.getUserApp().uid);
    }

    public static Query getUnreadMessagesForChat(String idChat) {
        return FirebaseManager.getDatabase().child("unread_messages").child(FirebaseManager.getUserApp().uid).child(idChat);
    }

    private static String createMessageKey(String idChat) {
        // The key is generated under the sender's tree but reused for both participants' copies
        // and for the unread marker, so one message has the same key everywhere.
        return FirebaseManager.getDatabase().child("messages").child(FirebaseManager.getUserApp().uid).child(idChat).push().getKey();
    }

    /**
     * Order matters here: the key and hasAnswers are settled before the maps are built, and
     * chat.lastMessage is set before chat.toMap(). That way the chat entry carries the new text,
     * which sendNotification later reads from the same object.
     */
    public static void sendMessage(Chat chat, String lastMessage) {
        String idChat = chat.idChat;
        String idSender = FirebaseManager.getUserApp().uid;
        String idReceiver;
        //Checking if the sender is "User 1"
        if (idSender.equals(chat.idUser1)) {
            idReceiver = chat.idUser2;
        } else {
            idReceiver = chat.idUser1;
        }
        // ptsSender is 1 for the first participant and 2 for the second, so adding it to
        // hasAnswers reaches 3 only when both have written.
        int ptsSender;
        if (idSender.equals(chat.idUser1)) {
            ptsSender = 1;
        } else {
            ptsSender = 2;
        }

        String messageKey = createMessageKey(idChat);

        // Track who has written in the room: 1 = user 1, 2 = user 2, 3 = both
        if (chat.hasAnswers < 3) {
            // Example: hasAnswers is 1 and user 2 sends, giving 1 + 2 = 3. A repeat message by
            // user 1 matches no branch and leaves 1. Once the value is 3, the outer check skips
            // all updates.
            if (chat.hasAnswers == 0) {
                // the answer is either 1 or 2
                chat.hasAnswers = ptsSender;
            } else if (chat.hasAnswers == 1 && ptsSender != 1) {
                // the answer was 1 and this user 2 == 3
                chat.hasAnswers += ptsSender;
            } else if (chat.hasAnswers == 2 && ptsSender != 2) {
                // the answer was 2 and this user 1 == 3
                chat.hasAnswers += ptsSender;
            }
        }

        Message message = new Message(idSender, idReceiver, lastMessage, 0);
        Map<String, Object> messageMap = message.toMap();
        chat.lastMessage = lastMessage;
        Map<String, Object> chatMap = chat.toMap();

        // The three writes are independent calls with no completion listeners, so a failure in one
        // does not stop the others and is not reported.
        saveMessage(chat, messageKey, messageMap);
        saveUserChats(chat, chatMap);
        saveUnreadChat(chat, idReceiver, messageKey);
    }

    private static void saveMessage(Chat chat, String key, Map<String, Object> messageMap) {
        String idChat = chat.idChat;

        // When the sender is blocked, the message goes only to the sender's own copy, so the
        // sender still sees it while the other user receives nothing.
        if (chat.amIBlocked) {
            FirebaseManager.getDatabase().child("messages").child(FirebaseManager.getUserApp().uid).child(idChat).child(key).updateChildren(messageMap);
        } else {
            // Save the message for the first participant of the chat
            FirebaseManager.getDatabase().child("messages").child(chat.idUser1).child(idChat).child(key).updateChildren(messageMap);
            // Save the message for the second participant of the chat
            FirebaseManager.getDatabase().child("messages").child(chat.idUser2).child(idChat).child(key).updateChildren(messageMap);
        }
    }

    private static void saveUserChats(Chat chat, Map<String, Object> chatMap) {
        String idChat = chat.idChat;
        // Uses the same block rule as saveMessage. updateChildren merges, so fields absent from
        // chatMap keep their stored values.
        if (chat.amIBlocked) {
            FirebaseManager.getDatabase().child("chats").child(FirebaseManager.getUserApp().uid).child(idChat).updateChildren(chatMap);
        } else {
            // Save the last message in the first participant's chat
            FirebaseManager.getDatabase().child("chats").child(chat.idUser1).child(idChat).updateChildren(chatMap);
            // Save the last message in the second participant's chat
            FirebaseManager.getDatabase().child("chats").child(chat.idUser2).child(idChat).updateChildren(chatMap);
        }
    }

    private static void saveUnreadChat(Chat chat, String idReceiver, String key) {
        String idChat = chat.idChat;
        // A blocked sender leaves no unread marker and triggers no notification.
        if (!chat.amIBlocked) {
            // The marker is keyed by message, so each unread message is a separate child and
            // removeChatFromUnread clears them together.
            FirebaseManager.getDatabase().child("unread_messages").child(idReceiver).child(idChat).child(key).setValue(key);

            sendNotification(chat, idReceiver);
        }
    }

    private static void sendNotification(final Chat chat, String idReceiver) {

        // Reads the receiver's profile once to get the device token. If the profile is missing
        // nothing is sent, and a cancelled read is ignored.
        FirebaseManager.getDatabase().child("userapp").child(idReceiver).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserApp ua = dataSnapshot.getValue(UserApp.class);
                // Call the push Async task
                if (ua != null) {
                    // Passes the chat id, the message text and the token to the task, in that
                    // order.
                    new PushAsyncTask().execute(chat.idChat, chat.lastMessage, ua.token);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    // ---------------------------- Miscellaneous ----------------------------

    // Report the other user of the chat
    public static void reportUser(final Context context, Chat chat, final int theReportedGender) {

        // Getting userId from the chat
        String otherUserId = (FirebaseManager.getUserApp().uid.equals(chat.idUser1)) ? chat.idUser2 : chat.idUser1;
        final String userId = otherUserId;
        // Write it in my chat
        Map<String, Object> chatUpdates = new HashMap<>();
        // Marks the report only in the current user's chat entry; the shared counter is raised
        // only after this write succeeds.
        chatUpdates.put("userReported", true);

        // Manual listener to update after reporting was done
        FirebaseManager.getDatabase().child("chats").child(FirebaseManager.getUserApp().uid).child(chat.idChat).updateChildren(chatUpdates,
                new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            updateUserReports(context, userId, theReportedGender);
                        }
                    }
                });
    }

    public static void updateUserReports(final Context context, final String userId, final int theReportedGender) {

        // Updating the counter that indicates how many times the user was reported
        final DatabaseReference reportCounterRef = FirebaseManager.getDatabase().child("reported_users").child(userId).child("counter");

        // A transaction makes concurrent reports from different users each count once.
        // doTransaction may run several times with fresh data, so it computes only from
        // mutableData.
        reportCounterRef.runTransaction(new Transaction.Handler() {
            //We tell the transaction what to exactly do
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    //If user was not reported before
                    mutableData.setValue(1);
                } else {
                    //Add one
                    mutableData.setValue(currentValue + 1);
                }
                //We return success with the updated data
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // b tells whether the transaction committed, but only databaseError is checked;
                // dataSnapshot holds the counter value after the transaction.
                if (databaseError == null) {
                    Toast.makeText(context, R.string.stUserReported, Toast.LENGTH_SHORT).show();

                    try {
                        Integer timesReported = dataSnapshot.getValue(Integer.class);
                        //If the counter of reports is 10 or bigger then we flag this user
                        if (timesReported != null) {
                            // Example: the tenth report reads 10 and flags the user. Each later
                            // report also reads 10 or more and calls UserManager.reportUser again.
                            if (timesReported >= 10) {
                                UserManager.reportUser(userId, theReportedGender);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });
    }

    // Update the database for that chat to prevent further messaging
    public static void blockingMessages(Chat chat, boolean toBlock) {
        if (FirebaseManager.getUserApp() != null) {
            String roomChat = chat.idChat;
            String otherUserId = (FirebaseManager.getUserApp().uid.equals(chat.idUser1)) ? chat.idUser2 : chat.idUser1;
            Map<String, Object> myRoomChatUpdates = new HashMap<>();
            Map<String, Object> userRoomChatUpdates = new HashMap<>();
            // The same chat gets a different flag on each side: iBlocked in the current user's
            // entry and amIBlocked in the other user's. The send path reads amIBlocked from the
            // sender's own Chat, so the blocked user's later messages stay in their own copy.
            myRoomChatUpdates.put("iBlocked", toBlock);
            userRoomChatUpdates.put("amIBlocked", toBlock);
            FirebaseManager.getDatabase().child("chats").child(FirebaseManager.getUserApp().uid).child(roomChat).updateChildren(myRoomChatUpdates);
            FirebaseManager.getDatabase().child("chats").child(otherUserId).child(roomChat).updateChildren(userRoomChatUpdates);
        }
    }
}
