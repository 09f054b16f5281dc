/*
 * Holds one chat between two users as public fields that Firebase's DataSnapshot.getValue fills by
 * name, and toMap turns it back into a map for writes. The map keys match the field names, so a
 * written chat reads back into this class.
 */
package com.talvodor.worldofsex.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class Chat {
    public String idChat;
    public String idUser1;
    public String idUser2;
    public String lastMessage;
    public boolean iBlocked;
    public boolean amIBlocked;
    public boolean userReported;
    public int hasAnswers;
    public long timestamp;
    public long ordering;

    @SuppressWarnings("unused")
    public Chat() {
        // Default constructor required for calls to DataSnapshot.getValue(Chat.class)
    }

    public Chat(String idChat, String idUser1, String idUser2, String lastMessage,
                boolean iBlocked, boolean amIBlocked, boolean userReported, int hasAnswers) {
        this.idChat = idChat;
        this.idUser1 = idUser1;
        this.idUser2 = idUser2;
        this.lastMessage = lastMessage;
        this.iBlocked = iBlocked;
        this.amIBlocked = amIBlocked;
        this.userReported = userReported;
        this.hasAnswers = hasAnswers;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("idChat", idChat);
        result.put("idUser1", idUser1);
        result.put("idUser2", idUser2);
        result.put("lastMessage", lastMessage);
        result.put("iBlocked", iBlocked);
        result.put("amIBlocked", amIBlocked);
        result.put("userReported", userReported);
        result.put("hasAnswers", hasAnswers);
        // Both values come from the clock when toMap is called, not from the timestamp and
        // ordering fields. Ordering is negated so an ascending sort lists the newest chat first:
        // times 1000 and 2000 give -1000 and -2000, which puts 2000 first.
        result.put("timestamp", System.currentTimeMillis());
        result.put("ordering", -System.currentTimeMillis());

        return result;
    }
}
