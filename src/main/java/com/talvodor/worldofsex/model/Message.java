/*
 * A chat message as stored in the database: sender, receiver, text and time, with public fields
 * and an empty constructor for the DataSnapshot mapper.
 */
package com.talvodor.worldofsex.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class Message {
    public String idSender;
    public String idReceiver;
    public String text;
    public long timestamp;

    @SuppressWarnings("unused")
    public Message() {
        // Default constructor required for calls to DataSnapshot.getValue(Message.class)
    }

    public Message(String idSender, String idReceiver, String text, long timestamp) {
        this.idSender = idSender;
        this.idReceiver = idReceiver;
        this.text = text;
        this.timestamp = timestamp;
    }

    /**
     * The timestamp is stamped with the current time, as Chat.toMap does.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("idSender", idSender);
        result.put("idReceiver", idReceiver);
        result.put("text", text);
        // The timestamp field is ignored here, so a value passed to the constructor never reaches
        // the map.
        result.put("timestamp", System.currentTimeMillis());
        return result;
    }
}
