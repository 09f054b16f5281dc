/* Stand-in for Firebase Realtime Database's MutableData (not served by any registry): the value a
 * transaction reads and replaces. */
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return DataSnapshot.convert(value, type);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
