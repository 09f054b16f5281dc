package com.talvodor.worldofsex.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Started by UserManager.checkToken for a user without a push token: drops the old instance id,
 * takes a new token and saves it on the signed-in user's record, off the main thread.
 */
public class DeleteTokenService extends IntentService {

    public DeleteTokenService() {
        super("DeleteTokenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
            UserApp userApp = FirebaseManager.getUserApp();
            if (userApp != null) {
                userApp.token = FirebaseInstanceId.getInstance().getToken();
                UserManager.updateUserApp(userApp);
            }
        } catch (Exception e) {
            Log.e("Delete Token", Log.getStackTraceString(e));
        }
    }
}
