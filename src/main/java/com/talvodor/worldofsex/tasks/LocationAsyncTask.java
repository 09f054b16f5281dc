package com.talvodor.worldofsex.tasks;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.utils.LocationUtils;

import java.lang.ref.WeakReference;

/**
 * Geocodes a location again away from the main thread after the geocoder service failed, saves
 * a found address as the user's location and clears the Raruna flag.
 */
public class LocationAsyncTask extends AsyncTask<Location, Void, Address> {
    private final WeakReference<MainActivity> activityRef;

    public LocationAsyncTask(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Address doInBackground(Location... locations) {
        MainActivity activity = activityRef.get();
        if (activity == null) return null;
        return LocationUtils.getAddressFromGPSLocation(activity.getApplicationContext(), locations[0]);
    }

    @Override
    protected void onPostExecute(Address address) {
        MainActivity activity = activityRef.get();
        if (activity != null && address != null
                && !"serviceexception".equalsIgnoreCase(address.getLocality())) {
            UserManager.updateUserLocation(activity, address);
        }
        LocationUtils.setIsRarunaLocation(false);
    }
}
