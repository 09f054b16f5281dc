/*
 * Calls PushManager.sendPush off the main thread, logging any exception instead of throwing.
 */
package com.talvodor.worldofsex.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvodor.worldofsex.manager.PushManager;

public class PushAsyncTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... args) {
        try {
            // Arguments are positional as chat id, last message, then token, and are reordered
            // here for sendPush. Passing fewer than three throws inside the try and is only
            // logged.
            String idChat = args[0];
            String userToken = args[2];
            String lastMessage = args[1];
            PushManager.sendPush(userToken, idChat, lastMessage);
        } catch (Exception e) {
            Log.e("Push error", Log.getStackTraceString(e));
        }

        return "";
    }

    @Override
    protected void onPostExecute(String result) {}
}
