/*
 * Holds the same country id and name pair as CountryProfile, set by its constructor.
 */
package com.talvodor.worldofsex.model;

public class CountryRank {
    public String countryId;
    public String countryName;

    public CountryRank(String countryId, String countryName) {
        this.countryId = countryId;
        this.countryName = countryName;
    }
}
