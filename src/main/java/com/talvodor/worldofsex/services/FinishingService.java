/*
 * An unbindable service (onBind returns null) that stops itself when the user removes the app's
 * task.
 */
package com.talvodor.worldofsex.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class FinishingService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {        
        stopSelf();
    }
}
