package com.talvodor.worldofsex.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's level of one country, stored under countries/<uid>/<countryId>.
 */
public class FBCountry {
    public String countryId;
    public int level;

    @SuppressWarnings("unused")
    public FBCountry() {
        // Default constructor required for calls to DataSnapshot.getValue(FBCountry.class)
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("countryId", countryId);
        result.put("level", level);
        return result;
    }
}
