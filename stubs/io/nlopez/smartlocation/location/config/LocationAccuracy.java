/* Stand-in for SmartLocation's LocationAccuracy (not served by any registry). */
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy {
    MEDIUM
}
