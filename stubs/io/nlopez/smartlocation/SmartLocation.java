/* Stand-in for SmartLocation (io.nlopez.smartlocation, not served by any registry), built on
 * android.location.LocationManager. One update listener runs per process, as one provider does in
 * the library, so stop() from any instance ends it. */
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {

    private static LocationListener current;

    private final Context context;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl();
    }

    public class LocationControl {

        private final LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        private LocationParams params = new LocationParams.Builder().build();

        public LocationState state() {
            return new LocationState();
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        /** Requests updates from the GPS and network providers the device has. */
        public void start(final OnLocationUpdatedListener listener) {
            stop();
            current = listener::onLocationUpdated;
            try {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER}) {
                    if (manager.getAllProviders().contains(provider)) {
                        manager.requestLocationUpdates(provider, params.getInterval(), 0, current,
                                Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                Log.e("SmartLocation", "no location permission", e);
            }
        }

        public void stop() {
            if (current != null) {
                manager.removeUpdates(current);
                current = null;
            }
        }

        public class LocationState {

            /** True when the GPS or the network provider is on. */
            public boolean locationServicesEnabled() {
                return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }
    }
}
