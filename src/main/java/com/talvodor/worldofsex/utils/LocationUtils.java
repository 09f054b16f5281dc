/*
 * Static location helpers: the distance between two users' stored coordinates, reverse geocoding
 * of a fix to one Address, a dialog that sends the user to the system location settings, and two
 * process-wide flags. The flags are static, so every activity and task in the process shares one
 * value of each. A failed geocoder call returns an Address with locality "serviceexception", which
 * LocationAsyncTask checks before saving, and that task clears the Raruna flag when it finishes.
 */
package com.talvodor.worldofsex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.model.UserApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /** Request code whose result MainActivity.onActivityResult handles. */
    public static final int REQUEST_LOCATION_SETTINGS = 20001;

    private static boolean locationActivated;
    private static boolean isRarunaLocation;

    /**
     * Distance in metres between two users, -1 when either has no location (latitude and
     * longitude -999).
     */
    public static float getDistance(UserApp ua1, UserApp ua2) {
        // Any single coordinate equal to -999 is enough to give -1, so a user with only one marked
        // coordinate also has no distance.
        if (ua1.latitude == -999 || ua1.longitude == -999 || ua2.latitude == -999 || ua2.longitude == -999)
            return -1;
        // A one-element array asks distanceBetween only for the distance; a longer array would
        // also receive bearings.
        float[] results = new float[1];
        Location.distanceBetween(ua1.latitude, ua1.longitude, ua2.latitude, ua2.longitude, results);
        return results[0];
    }

    /**
     * Geocodes the location. Null when the geocoder finds nothing; an Address whose locality is
     * "serviceexception" when the geocoder service fails.
     */
    public static Address getAddressFromGPSLocation(Context context, Location location) {
        try {
            // Locale.ENGLISH makes names come back in English whatever the device language, and
            // only the first match is requested.
            List<Address> addresses = new Geocoder(context, Locale.ENGLISH)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            // Returning this marker instead of null lets callers tell a service failure from a
            // place with no match.
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("serviceexception");
            return address;
        }
    }

    /**
     * Asks the user to turn location on; the settings screen answers through
     * onActivityResult with REQUEST_LOCATION_SETTINGS.
     */
    public static void checkLocationService(final Activity activity) {
        // Cancel has no listener, so it only dismisses; neither button changes locationActivated
        // here.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.stNoLocationAvailable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                REQUEST_LOCATION_SETTINGS);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static boolean isLocationActivated() {
        return locationActivated;
    }

    public static void setLocationActivated(boolean locationActivated) {
        LocationUtils.locationActivated = locationActivated;
    }

    public static boolean isIsRarunaLocation() {
        return isRarunaLocation;
    }

    public static void setIsRarunaLocation(boolean isRarunaLocation) {
        LocationUtils.isRarunaLocation = isRarunaLocation;
    }
}
