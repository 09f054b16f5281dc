/* Stand-in for SmartLocation's LocationParams (not served by any registry). */
package io.nlopez.smartlocation.location.config;

public class LocationParams {

    private long interval;

    /** Time between updates, in milliseconds. */
    public long getInterval() { return interval; }

    public static class Builder {
        private final LocationParams params = new LocationParams();

        public Builder setAccuracy(LocationAccuracy accuracy) { return this; }

        public Builder setInterval(long interval) {
            params.interval = interval;
            return this;
        }

        public LocationParams build() { return params; }
    }
}
