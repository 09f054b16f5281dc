/*
 * Holds one country's data from the database together with the Maply ComponentObject drawn for it.
 * Only the completed level can change after construction, so progress can be updated without
 * recreating the component or the other fields.
 */
package com.talvodor.worldofsex.model;

import com.mousebird.maply.ComponentObject;

/**
 * A country drawn on the globe: its database data plus the vector component showing it
 * (vectorType 0 the border, 1 the fill).
 */
public class Country {
    private String countryId;
    private String countryName;
    private String countryCode;
    private int levelCompleted;
    private ComponentObject componentObject;
    private int vectorType;
    private byte[] countryFlag;

    public Country(String countryId, String countryName, String countryCode, int levelCompleted,
                   ComponentObject componentObject, int vectorType, byte[] countryFlag) {
        this.countryId = countryId;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.levelCompleted = levelCompleted;
        this.componentObject = componentObject;
        this.vectorType = vectorType;
        this.countryFlag = countryFlag;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getLevelCompleted() {
        return levelCompleted;
    }

    /**
     * The only setter, so the level is the one field updated in place.
     */
    public void setLevelCompleted(int levelCompleted) {
        this.levelCompleted = levelCompleted;
    }

    public ComponentObject getComponentObject() {
        return componentObject;
    }

    public int getVectorType() {
        return vectorType;
    }

    /**
     * Returns the held array, not a copy.
     */
    public byte[] getCountryFlag() {
        return countryFlag;
    }
}
