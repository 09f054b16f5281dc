package com.talvodor.worldofsex.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.LocationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs Geo as the Geocoder for every test in this class, so geocoding answers come from its
 * two static fields.
 */
@Config(shadows = MainActivityLocationTest.Geo.class)
public class MainActivityLocationTest extends AppTestBase {

    /** The geocoder service: answers with one country, or fails the next `failures` calls. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static because each Geocoder gets its own shadow instance, while the tests set the
         * answer before each simulated fix.
         */
        static String country;
        static int failures;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            // Post-decrement: with failures 1 the first call throws and leaves 0, so the next call
            // succeeds; 0 drops to -1 and never throws.
            if (failures-- > 0) throw new IOException("service not available");
            Address a = new Address(Locale.ENGLISH);
            a.setCountryName(country);
            a.setLocality("Town");
            a.setLatitude(lat);
            a.setLongitude(lon);
            return Collections.singletonList(a);
        }
    }

    /**
     * The network provider is switched off, so only the GPS provider's state and fixes reach the
     * app.
     */
    ShadowLocationManager gps(boolean on) {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return lm;
    }

    /**
     * Time and elapsed time are given in hours, so each later call gives a later fix: 2 hours is
     * 7,200,000 ms and 7.2e12 ns.
     */
    static Location at(double lat, double lon, long hours) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(hours * 3600000L);
        l.setElapsedRealtimeNanos(hours * 3600000000000L);
        return l;
    }

    @Test
    public void locationUpdatesSaveTheGeocodedCountryAndServiceFailureRetriesInTheTask() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = gps(true);
        // The flag is static and can be left set by an earlier test, so it is cleared before the
        // activity starts.
        LocationUtils.setIsRarunaLocation(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(LocationUtils.isLocationActivated());
        Geo.country = "Afghanistan";
        Geo.failures = 0;
        lm.simulateLocation(at(34.5, 69.2, 1));
        idle();
        // location_country holds a value that is not the country name ("1" for Afghanistan here),
        // while locality and latitude are stored as geocoded.
        assertEquals("1", read("userapp/" + ua.uid + "/location_country"));
        assertEquals("Town", read("userapp/" + ua.uid + "/locality"));
        assertEquals(34.5, (Double) read("userapp/" + ua.uid + "/latitude"), 1e-9);

        Geo.country = "Czechia";
        // One failure makes the first geocode return the serviceexception marker; the retry in
        // LocationAsyncTask then succeeds on a background thread, so waitFor polls until the
        // country is saved and the task has cleared the Raruna flag.
        Geo.failures = 1;
        lm.simulateLocation(at(50.1, 14.4, 2));
        waitFor(() -> "42".equals(read("userapp/" + ua.uid + "/location_country")));
        waitFor(() -> !LocationUtils.isIsRarunaLocation());

        Geo.country = "Atlantis";
        Geo.failures = 0;
        // A country name the app cannot map leaves location_country at the user's own country
        // field, "9" here.
        FirebaseManager.getUserApp().country = "9";
        lm.simulateLocation(at(47.5, 14.6, 3));
        idle();
        assertEquals("9", read("userapp/" + ua.uid + "/location_country"));
    }

    @Test
    public void locationOffAsksForSettingsAndMarksTheUserWithoutLocation() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        // Starting from 0,0 makes the later -999 read prove that the activity wrote the
        // no-location marker.
        ua.latitude = 0;
        ua.longitude = 0;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(false);
        LocationUtils.setLocationActivated(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(-999.0, (Double) read("userapp/" + ua.uid + "/latitude"), 0);
        // Pressing OK on the location dialog starts the system settings screen for a result.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertFalse(LocationUtils.isLocationActivated());
        gps(true);
        // Returning from settings with GPS now on sets locationActivated back to true.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(LocationUtils.isLocationActivated());
    }
}
