/*
 * Holds a user's profile as public fields that Firebase's DataSnapshot.getValue fills through the
 * no-arg constructor, and toMap turns them back into a map for writes. toMap writes every field
 * under its own name except orderRank, which it derives from rank. distanceComparator sorts lists
 * of users by LocationUtils.getDistance from the user that FirebaseManager.getUserApp() returns.
 */
package com.talvodor.worldofsex.model;

import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.utils.LocationUtils;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class UserApp {
    //Basics
    public String uid;
    public String fbid;
    public String token;

    //Profile
    public String username;
    public String photoUrl;
    public String age;
    public int rank;
    /**
     * toMap never writes this field's own value but -rank under its key, so change rank rather
     * than this field.
     */
    public int orderRank;
    public String country;
    public int gender;
    public String location_country;
    public String locality;
    public double latitude;
    public double longitude;
    public ArrayList<String> pictures;
    public int priv_profile;
    public String description;
    public boolean online;
    public long lastOnline;

    //Messages control
    public int maxMessages;
    public int remainingMessages;

    //Policies
    public boolean privatePolicy;
    public boolean blockedPolicy;

    @SuppressWarnings("unused")
    public UserApp() {
        // Default constructor required for calls to DataSnapshot.getValue(UserApp.class)
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("username", username);
        result.put("uid", uid);
        result.put("fbid", fbid);
        result.put("token", token);
        result.put("rank", rank);
        // Negated so an ascending sort on orderRank puts higher ranks first: rank 42 stores -42,
        // which sorts before rank 7's -7.
        result.put("orderRank", -rank);
        result.put("photoUrl", photoUrl);
        result.put("age", age);
        result.put("country", country);
        result.put("gender", gender);
        result.put("location_country", location_country);
        result.put("locality", locality);
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        result.put("pictures", pictures);
        result.put("priv_profile", priv_profile);
        result.put("description", description);
        result.put("online", online);
        result.put("lastOnline", lastOnline);
        result.put("maxMessages", maxMessages);
        result.put("remainingMessages", remainingMessages);
        result.put("privatePolicy", privatePolicy);
        result.put("blockedPolicy", blockedPolicy);

        return result;
    }

    /**
     * Lists every field in declaration order; string values are wrapped in single quotes so an
     * empty one shows as ''.
     */
    @Override
    public String toString() {
        return "UserApp{" +
                "uid='" + uid + '\'' +
                ", fbid='" + fbid + '\'' +
                ", token='" + token + '\'' +
                ", username='" + username + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", age='" + age + '\'' +
                ", rank=" + rank +
                ", orderRank=" + orderRank +
                ", country='" + country + '\'' +
                ", gender=" + gender +
                ", location_country='" + location_country + '\'' +
                ", locality='" + locality + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", pictures=" + pictures +
                ", priv_profile=" + priv_profile +
                ", description='" + description + '\'' +
                ", online=" + online +
                ", lastOnline=" + lastOnline +
                ", maxMessages=" + maxMessages +
                ", remainingMessages=" + remainingMessages +
                ", privatePolicy=" + privatePolicy +
                ", blockedPolicy=" + blockedPolicy +
                '}';
    }

    /**
     * Orders users by distance from the signed-in user, nearest first. That user is fetched from
     * FirebaseManager.getUserApp() again on every comparison.
     */
    public static Comparator<UserApp> distanceComparator = new Comparator<UserApp>() {
        @Override
        public int compare(UserApp ua1, UserApp ua2) {
            float ua1Distance = LocationUtils.getDistance(FirebaseManager.getUserApp(), ua1);
            float ua2Distance = LocationUtils.getDistance(FirebaseManager.getUserApp(), ua2);
            // Float.compare gives a total order and returns a negative value when ua1 is nearer;
            // any NaN distance sorts after all others.
            return Float.compare(ua1Distance, ua2Distance);
        }
    };
}
