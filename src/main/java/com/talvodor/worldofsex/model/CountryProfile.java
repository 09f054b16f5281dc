/*
 * Pairs a country id with a country name, both public and set by the constructor.
 */
package com.talvodor.worldofsex.model;

public class CountryProfile {
    public String countryId;
    public String countryName;

    public CountryProfile(String countryId, String countryName) {
        this.countryId = countryId;
        this.countryName = countryName;
    }
}
