/*
 * Keeps the signed-in user's profile record in step between the app, a Firebase Realtime Database
 * and Firebase Storage, and loads the user's country levels into the local DBManager store. Most
 * writes go to userapp/<uid> and, when gender is nonzero, are repeated under gender/<gender>/<uid>
 * so both copies hold the same fields; afterwards the modified cached record is stored back
 * through FirebaseManager.setUserApp. Static fields hold the profile being viewed or edited, an
 * invited user id and the current picture list, shared by every caller. At login, getDataFromFB
 * copies remote country levels into the local store and then opens MainActivity; updateCountries
 * does the same from MainActivity and then shows the globe. Account deletion removes the data
 * first and puts it back from the cache if deleting the auth user fails.
 */
package com.talvodor.worldofsex.manager;

import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.BaseActivity;
import com.talvodor.worldofsex.activities.LoginActivity;
import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.adapters.ItemAdapter;
import com.talvodor.worldofsex.fragments.GlobeFragment;
import com.talvodor.worldofsex.model.Country;
import com.talvodor.worldofsex.model.FBCountry;
import com.talvodor.worldofsex.model.Report;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.services.DeleteTokenService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager {

    /**
     * Profile that the picture methods work on; setImages, saveImageInCloud and
     * getRealCloudPosition dereference it, so it must be set before they are called.
     */
    private static UserApp sCurrentProfileUser;
    /**
     * Only read and written through the getter and setter below.
     */
    private static String mInvitedUserId;

    /**
     * Picture URL list last built by getProfileImages or passed to setImages. It can be the same
     * list object as UserApp.pictures, so adding to one shows up in the other.
     */
    private static List<String> sImages;

    public static String getmInvitedUserId() {
        return mInvitedUserId;
    }

    public static void setmInvitedUserId(String mInvitedUserId) {
        UserManager.mInvitedUserId = mInvitedUserId;
    }

    public static UserApp getCurrentProfileUser() {
        return sCurrentProfileUser;
    }

    public static void setCurrentProfileUser(UserApp currentProfileUser) {
        UserManager.sCurrentProfileUser = currentProfileUser;
    }

    /**
     * If the record has no token, the DeleteTokenService is started through a PendingIntent;
     * otherwise the token is replaced by the current instance id token and the whole record is
     * saved with no context, so no toast appears. Any exception, including one from a null
     * userApp, is only logged.
     */
    public static void checkToken(Context ctx, UserApp userApp) {

        try {
            if (userApp.token == null || userApp.token.isEmpty()) {
                Log.e("Get Token", "Trying to get token");
                Intent intent = new Intent(ctx, DeleteTokenService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 and flags 0; the PendingIntent is sent at once rather than kept.
                PendingIntent pi = PendingIntent.getService(ctx, 0, intent, 0);
                pi.send();
            } else {
                userApp.token = FirebaseInstanceId.getInstance().getToken();
                Log.i("Get Token", "Token ::: " + userApp.token);
                updateUserApp(userApp);
            }
        } catch (Exception e) {
            Log.e("Get Token", Log.getStackTraceString(e));
        }
    }

    public static void loadUserapp() {

        // With nobody signed in the uid falls back to an empty string instead of failing here.
        String uid = FirebaseManager.getFirebaseAuth().getCurrentUser() != null ? FirebaseManager.getFirebaseAuth().getCurrentUser().getUid() : "";

        FirebaseManager.getDatabase().child("userapp").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    // A missing node maps to null, which leaves the cached record unchanged rather
                    // than clearing it.
                    UserApp ua = dataSnapshot.getValue(UserApp.class);
                    if (ua != null)
                        FirebaseManager.setUserApp(ua);
                } catch (Exception e) {
                    Log.e("Loading User App", Log.getStackTraceString(e));
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Loading User App", databaseError.getMessage());
            }
        });
    }

    /**
     * Builds a default record for a newly signed-up user, writes it, caches it and, only when
     * called from LoginActivity, moves on to MainActivity. Nothing happens when there is no
     * signed-in user.
     */
    static void createUserApp(final Context ctx, String username) {

        UserApp ua = null;
        FirebaseUser fbu = FirebaseManager.getFirebaseAuth().getCurrentUser();

        if (fbu != null) {
            ua = new UserApp();
            ua.uid = fbu.getUid();
            ua.fbid = "";
            ua.username = username;
            ua.rank = 0;
            ua.photoUrl = "";
            // -999 lies outside the valid range of both latitude and longitude, so it cannot be
            // mistaken for a real position before updateUserLocation fills these in.
            ua.longitude = -999.0;
            ua.latitude = -999.0;
            // One message allowed and one remaining, the same starting values setMessages gives a
            // record whose maximum is 0.
            ua.maxMessages = 1;
            ua.remainingMessages = 1;
            ua.privatePolicy = true;
            Map<String, Object> uaMap = ua.toMap();
            // setValue replaces the whole node rather than merging, and the code goes on without
            // waiting for the write to finish.
            FirebaseManager.getDatabase().child("userapp/" + ua.uid).setValue(uaMap);

        }

        if (ua != null) {
            checkToken(ctx, ua);
            FirebaseManager.setUserApp(ua);

            if (ctx instanceof LoginActivity) {
                LoginActivity activity = (LoginActivity) ctx;
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Returns the reference as a Query so callers can attach their own listeners to the user's
     * node.
     */
    public static Query retrieveUserApp(String uid) {
        return FirebaseManager.getDatabase().child("userapp").child(uid);
    }

    public static void updateUserApp(UserApp newUa) {
        // Null context means no toasts; ranks 0 and 0 leave the rank as it is; passing the current
        // gender as the old one means no gender entry is removed.
        UserManager.updateUserApp(null, newUa, 0, 0, newUa.gender);
    }

    /**
     * Applies the rank change, merges the record into userapp/<uid>, and only after that write
     * succeeds refreshes the gender copy and the cache. Example: rank 3 with newRank 101 becomes
     * 4; a later call with newRank 0 and oldRank 101 brings it back to 3, and a rank of 0 stays 0.
     */
    public static void updateUserApp(final Context ctx, final UserApp ua, int newRank, int oldRank, final int oldGender) {

        if (ua != null) {

            if (newRank == 101)
                ua.rank++;

            if ((newRank == 0 || newRank == 100) && oldRank == 101)
                ua.rank = ua.rank > 0 ? ua.rank - 1 : 0;

            Map<String, Object> umap = ua.toMap();

            // updateChildren merges the map, so fields missing from toMap are kept on the server.
            FirebaseManager.getDatabase().child("userapp").child(ua.uid).updateChildren(umap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        updateGenderList(ctx, ua, oldGender);
                        FirebaseManager.setUserApp(ua);
                    } else {
                        // Updates without a context fail silently apart from the unchanged cache.
                        if (ctx != null)
                            Toast.makeText(ctx, R.string.stProfileUpdateError, Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }
    }

    /**
     * Moves the user between gender buckets. Example: old gender 1, new gender 2 removes
     * gender/1/<uid> and writes the full map to gender/2/<uid>; equal genders skip the removal. A
     * gender of 0 means no bucket, so nothing is written and no success toast is shown.
     */
    private static void updateGenderList(final Context ctx, UserApp ua, int oldGenderId) {

        Map<String, Object> umap = ua.toMap();

        if (oldGenderId != 0 && oldGenderId != ua.gender)
            FirebaseManager.getDatabase().child("gender").child(String.valueOf(oldGenderId)).child(ua.uid).removeValue();

        if (ua.gender != 0) {

            FirebaseManager.getDatabase().child("gender").child(String.valueOf(ua.gender)).child(ua.uid).updateChildren(umap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    // The success toast for a profile save comes from this second write, not from
                    // the userapp write.
                    if (ctx != null) {
                        if (task.isSuccessful())
                            Toast.makeText(ctx, R.string.stProfileUpdate, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(ctx, R.string.stProfileUpdateError, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

    }

    /**
     * Level 0 removes countries/<uid>/<countryId>; any other level merges the id and level. A null
     * cached user throws inside the try and ends in the error toast.
     */
    public static void updateCountryInFB(Context ctx, Country country) {

        FBCountry fbCountry = new FBCountry();
        fbCountry.countryId = country.getCountryId();
        fbCountry.level = country.getLevelCompleted();
        Map<String, Object> countryMap = fbCountry.toMap();

        try {
            if (country.getLevelCompleted() == 0)
                FirebaseManager.getDatabase().child("countries").child(FirebaseManager.getUserApp().uid).child(country.getCountryId()).removeValue();
            else
                FirebaseManager.getDatabase().child("countries").child(FirebaseManager.getUserApp().uid).child(country.getCountryId()).updateChildren(countryMap);
        } catch (Exception e) {
            Toast.makeText(ctx, R.string.stCountryUpdateError, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * ctx must be a LoginActivity because of the cast. The progress dialog shown here is hidden on
     * every path below.
     */
    static void getDataFromFB(Context ctx) {

        final LoginActivity activity = (LoginActivity) ctx;
        activity.showProgressDialog();

        final String userId = FirebaseManager.getUserApp() != null ? FirebaseManager.getUserApp().uid : "";

        // A missing cached user counts as not blocked, but the empty uid above still sends that
        // case to the logout branch.
        final boolean blockedPol = FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().blockedPolicy;

        if (!TextUtils.isEmpty(userId) && !blockedPol) {
            FirebaseManager.getDatabase().child("countries").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot countriesSnapshot) {

                    DBManager dbManager = null;

                    try {
                        dbManager = new DBManager(ctx);

                        // Each child of countries/<uid> is one FBCountry; entries that do not map
                        // are skipped.
                        for (DataSnapshot countrySnapshot : countriesSnapshot.getChildren()) {
                            FBCountry fbCountry = countrySnapshot.getValue(FBCountry.class);
                            if (fbCountry != null)
                                dbManager.updateCountryLevel(fbCountry.countryId, fbCountry.level);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dbManager != null) {
                            dbManager.close();
                        }
                        activity.hideProgressDialog();
                        launchActivity(activity);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    activity.hideProgressDialog();
                    Toast.makeText(activity, String.format(activity.getString(R.string.stErrorLogin), databaseError.getMessage()), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // No user id or the user is blocked: log out
            activity.hideProgressDialog();
            activity.logOut();
            Toast.makeText(activity, String.format(activity.getString(R.string.stErrorLogin), activity.getString(R.string.stNoAvailableUser)), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * ctx must be a MainActivity because of the cast. userId is used as given, with no empty
     * check.
     */
    public static void updateCountries(Context ctx, String userId) {

        final MainActivity activity = (MainActivity) ctx;

        FirebaseManager.getDatabase().child("countries").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot countriesSnapshot) {

                DBManager dbManager = null;

                try {
                    dbManager = new DBManager(activity.getApplicationContext());

                    for (DataSnapshot countrySnapshot : countriesSnapshot.getChildren()) {
                        FBCountry fbCountry = countrySnapshot.getValue(FBCountry.class);
                        // Only levels that differ from the local value are written, so unchanged
                        // countries cost no update.
                        if (fbCountry != null && dbManager.getCountryLevel(fbCountry.countryId) != fbCountry.level)
                            dbManager.updateCountryLevel(fbCountry.countryId, fbCountry.level);
                    }

                    // When the server has no countries for the user but the local store still has
                    // marked ones, a DBManager is opened with the second argument true and closed
                    // at once; this constructor call is the only work done for that case.
                    if (countriesSnapshot.getChildrenCount() == 0 && dbManager.getAllMarkedCountries() > 0) {
                        DBManager reset = new DBManager(activity.getApplicationContext(), true);
                        reset.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dbManager != null) {
                        dbManager.close();
                    }

                    // The globe fragment is added whether or not the sync worked;
                    // executePendingTransactions attaches it before the dialog is hidden.
                    try {
                        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.fViewer, new GlobeFragment(), "GLOBE_FRAGMENT");
                        fragmentTransaction.commit();
                        activity.getFragmentManager().executePendingTransactions();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activity.hideProgressDialog();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // Same fragment setup as after a successful read, so a failed read still shows the
                // globe.
                try {
                    FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fViewer, new GlobeFragment(), "GLOBE_FRAGMENT");
                    fragmentTransaction.commit();
                    activity.getFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                activity.hideProgressDialog();
            }
        });
    }

    /**
     * CLEAR_TOP and REORDER_TO_FRONT reuse an existing MainActivity; finishing the caller keeps
     * back navigation from returning to it.
     */
    private static void launchActivity(AppCompatActivity activity) {

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Gender codes are 1 and 2; 0 and any other value get the unknown icon.
     */
    public static int getGenderImage(int value) {

        switch (value) {
            case 1: //male
                return R.drawable.ic_male;
            case 2: //female
                return R.drawable.ic_female;
            default:
                return R.drawable.ic_unknown;
        }

    }

    /**
     * Same gender codes as getGenderImage; anything else maps to the unknown label.
     */
    public static int getGenderName(int value) {

        switch (value) {
            case 1: //male
                return R.string.male;
            case 2: //female
                return R.string.female;
            default:
                return R.string.stUnknown;
        }

    }

    /**
     * Prefers the stored pictures list, otherwise builds a list from photoUrl, and adds the
     * default picture when the result is empty. A null userApp keeps whatever list was built last.
     * When pictures exists but is empty, the default URL is added to the user's own list, since it
     * is the same object.
     */
    public static List<String> getProfileImages(UserApp userApp) {

        if (userApp != null) {
            if (userApp.pictures != null)
                sImages = userApp.pictures;
            else {
                sImages = new ArrayList<>();
                if (!TextUtils.isEmpty(userApp.photoUrl))
                    sImages.add(userApp.photoUrl);
            }
        }
        if (sImages.isEmpty())
            sImages.add("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault%2Fandroid_resource_default.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");

        return getImages();
    }

    private static List<String> getImages() {
        return sImages;
    }

    /**
     * Also writes the list into the current profile user and saves the whole record; the cast
     * requires the list to be an ArrayList.
     */
    public static void setImages(List<String> images) {

        sImages = images;
        getCurrentProfileUser().pictures = (ArrayList<String>) sImages;
        UserManager.updateUserApp(getCurrentProfileUser());
    }

    /**
     * Converts a record that only has photoUrl into one with a pictures list holding that URL,
     * using the default picture when photoUrl is empty, and saves it. Records that already have a
     * list are left untouched.
     */
    public static void migratePictures(UserApp userApp) {
        if (userApp.pictures == null) {
            userApp.pictures = new ArrayList<>();
            if (TextUtils.isEmpty(userApp.photoUrl))
                userApp.photoUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault%2Fandroid_resource_default.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
            userApp.pictures.add(userApp.photoUrl);
            UserManager.updateUserApp(userApp);
        }
    }

    /**
     * ctx must be a BaseActivity. position is the index in the picture list; the storage file name
     * comes from getRealCloudPosition. Example: slot 0 is stored as profile.png and slot 2 with no
     * earlier match as profile2.png, both under images/userapp/<uid>/.
     */
    public static void saveImageInCloud(Context ctx, Uri file, int position, final boolean fromIv, final ItemAdapter mAdapter) {

        final BaseActivity activity = (BaseActivity) ctx;

        activity.showProgressDialog();

        final int arrayPosition = position;
        String userId = getCurrentProfileUser().uid;
        int realPosition = getRealCloudPosition(position);
        String name = "";
        final int finalPosition = realPosition;

        if (finalPosition == 0)
            name = "profile.png";
        else
            name = "profile" + finalPosition + ".png";

        // Create a storage reference from our app
        StorageReference storageRef = FirebaseManager.getStorage().getReference();

        StorageReference imageRef = storageRef.child("images/userapp/" + userId + "/" + name);

        UploadTask uploadTask = imageRef.putFile(file);

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                activity.hideProgressDialog();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                boolean error = false;
                try {
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();

                    // fromIv false replaces the entry at arrayPosition; true inserts a new one
                    // there and reports it to the adapter as the last item.
                    if (!fromIv) {
                        getCurrentProfileUser().pictures.set(arrayPosition, downloadUrl.toString());
                        mAdapter.notifyItemChanged(arrayPosition);
                    } else {
                        getCurrentProfileUser().pictures.add(arrayPosition, downloadUrl.toString());
                        mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
                    }

                    // A picture saved as profile.png becomes the main photo, and a default
                    // placeholder at index 0 is dropped so it does not stay next to a real
                    // picture.
                    if (finalPosition == 0) {

                        if (getCurrentProfileUser().pictures.get(0).contains("android_resource_default")) {
                            getCurrentProfileUser().pictures.remove(0);
                            mAdapter.notifyItemRemoved(0);
                        }
                        getCurrentProfileUser().photoUrl = downloadUrl.toString();

                    }

                } catch (Exception e) {
                    error = true;
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.stPictureSaveError, Toast.LENGTH_LONG).show();
                } finally {
                    activity.hideProgressDialog();
                    if (!error) {
                        UserManager.updateUserApp(activity, getCurrentProfileUser(), 0, 0, getCurrentProfileUser().gender);
                    }
                }
            }
        });
    }

    /**
     * Scans the current picture list: any default placeholder returns 0 at once, otherwise the
     * index of the first URL containing profile<position>.png is returned, and with no match
     * position itself. Example: URLs for profile.png and profile3.png with position 3 return 1, so
     * the file is saved as profile1.png. The call also rebuilds sImages.
     */
    private static int getRealCloudPosition(int position) {
        List<String> list = getProfileImages(UserManager.getCurrentProfileUser());
        int i;
        for (i = 0; i < list.size(); i++) {
            if (list.get(i).contains("android_resource_default")) {
                return 0;
            } else if (list.get(i).contains("profile" + position + ".png"))
                return i;
        }

        return position;


    }

    public static void updateUserLocation(MainActivity activity, Address address) {

        try {
            DBManager mDb = new DBManager(activity.getApplicationContext());

            // The country name from the geocoder is matched against the local store first; the
            // fallbacks below only run when that gives an empty id.
            FirebaseManager.getUserApp().location_country = mDb.getCountryIdFromAddress(address.getCountryName());
            mDb.close();

            if (TextUtils.isEmpty(FirebaseManager.getUserApp().location_country)) {
                FirebaseManager.getUserApp().location_country = getFromRareCountries(address.getCountryName());

                if (TextUtils.isEmpty(FirebaseManager.getUserApp().location_country))
                    FirebaseManager.getUserApp().location_country = FirebaseManager.getUserApp().country;
            }

            FirebaseManager.getUserApp().locality = address.getLocality();
            FirebaseManager.getUserApp().longitude = address.getLongitude();
            FirebaseManager.getUserApp().latitude = address.getLatitude();

            // Any failure, such as a null cached user or an address without a country name, is
            // printed and the location is not saved.
            UserManager.updateUserApp(FirebaseManager.getUserApp());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverse lookup by exact, case-sensitive name over a small fixed table of id to name; returns
     * an empty string when no name matches.
     */
    private static String getFromRareCountries(String country) {

        HashMap<String, String> rareCountries = new HashMap<>();

        rareCountries.put("33", "Côte d'Ivoire");
        rareCountries.put("42", "Czechia");
        rareCountries.put("57", "Falkland Islands (Islas Malvinas)");
        rareCountries.put("64", "The Gambia");
        rareCountries.put("65", "Guinea-Bissau");
        rareCountries.put("106", "Macedonia (FYROM)");
        rareCountries.put("109", "Myanmar (Burma)");
        rareCountries.put("148", "Serbia");
        rareCountries.put("161", "Timor-Leste");
        rareCountries.put("166", "Tanzania");
        rareCountries.put("170", "United States");

        String countryId = "";

        for (String theCountryId : rareCountries.keySet()) {

            if (rareCountries.get(theCountryId).equals(country)) {
                countryId = theCountryId;
                break;
            }
        }

        return countryId;
    }

    /**
     * Sets priv_profile to -1 in the reported user's userapp node and, for a nonzero gender, in
     * its gender copy; updateChildren leaves every other field alone.
     */
    static void reportUser(String uid, int reportedGender) {

        Map<String, Object> userUpdates = new HashMap<>();
        userUpdates.put("priv_profile", -1);

        FirebaseManager.getDatabase().child("userapp").child(uid).updateChildren(userUpdates);

        if (reportedGender != 0)
            FirebaseManager.getDatabase().child("gender").child(String.valueOf(reportedGender)).child(uid).updateChildren(userUpdates);
    }

    /**
     * Marks the cached user online locally and in both remote copies; nothing happens when no user
     * is cached.
     */
    public static void setUserOnline() {

        if (FirebaseManager.getUserApp() != null) {
            FirebaseManager.getUserApp().online = true;

            Map<String, Object> userUpdates = new HashMap<>();
            userUpdates.put("online", true);
            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).updateChildren(userUpdates);
            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).updateChildren(userUpdates);
            }

            FirebaseManager.setUserApp(FirebaseManager.getUserApp());
        }
    }

    public static void setUserOffLine() {

        if (FirebaseManager.getUserApp() != null) {
            Map<String, Object> userUpdates = new HashMap<>();
            userUpdates.put("online", false);

            // One timestamp is used for both the server and the cache so the two agree.
            final long lastOnline = System.currentTimeMillis();
            userUpdates.put("lastOnline", lastOnline);

            FirebaseManager.getUserApp().online = false;
            FirebaseManager.getUserApp().lastOnline = lastOnline;

            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).updateChildren(userUpdates);

            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).updateChildren(userUpdates);
            }

            FirebaseManager.setUserApp(FirebaseManager.getUserApp());
        }
    }

    /**
     * Saves blockedPolicy with the full record and adds blocked/<uid>; getDataFromFB later sends a
     * blocked user to logout instead of loading data.
     */
    public static void blockUser() {

        if (FirebaseManager.getUserApp() != null) {
            FirebaseManager.getUserApp().blockedPolicy = true;

            UserManager.updateUserApp(FirebaseManager.getUserApp());

            FirebaseManager.getDatabase().child("blocked").child(FirebaseManager.getUserApp().uid).setValue(true);
        }
    }

    /**
     * Adds a deleted/<uid> marker and removes both copies of the record; the cached record is kept
     * so reloadUser can write it back.
     */
    private static void removeUser() {

        if (FirebaseManager.getUserApp() != null) {
            FirebaseManager.getDatabase().child("deleted").child(FirebaseManager.getUserApp().uid).setValue(FirebaseManager.getUserApp().uid);
            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).removeValue();

            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).removeValue();
            }

        }
    }

    /**
     * Undoes removeUser from the cache: clears the deleted marker and writes the full record back
     * to both places with setValue.
     */
    private static void reloadUser() {
        if (FirebaseManager.getUserApp() != null) {
            FirebaseManager.getDatabase().child("deleted").child(FirebaseManager.getUserApp().uid).removeValue();
            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).setValue(FirebaseManager.getUserApp().toMap());
            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).setValue(FirebaseManager.getUserApp().toMap());
            }
        }
    }

    /**
     * Data is removed before the auth account is deleted, so when that deletion fails reloadUser
     * must restore the record. With no signed-in user only the error toast appears, and ctx is
     * cast to BaseActivity only in the signed-in case.
     */
    static void deleteUser(Context ctx) {

        FirebaseUser user = FirebaseManager.getFirebaseAuth().getCurrentUser();

        if (user != null) {

            final BaseActivity activity = (BaseActivity) ctx;

            activity.showProgressDialog();

            removeUser();

            user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    activity.hideProgressDialog();
                    if (task.isSuccessful()) {
                        activity.logOutAndExit();
                    } else {
                        // Deletion failed: restore the user's data
                        reloadUser();
                        Toast.makeText(activity, R.string.stErrorDeletingUser, Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            Toast.makeText(ctx, R.string.stErrorDeletingUser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only users whose maximum is 4 or less are counted. Example: maxMessages 3 and
     * remainingMessages 2 become 1 in the cache and both copies. The cached user is dereferenced
     * with no null check.
     */
    public static void restMessages() {
        if (FirebaseManager.getUserApp().maxMessages <= 4) {

            FirebaseManager.getUserApp().remainingMessages = FirebaseManager.getUserApp().remainingMessages - 1;

            Map<String, Object> msgUpdates = new HashMap<>();
            msgUpdates.put("remainingMessages", FirebaseManager.getUserApp().remainingMessages);

            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);

            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);
            }

            FirebaseManager.setUserApp(FirebaseManager.getUserApp());
        }
    }

    /**
     * Adds one remaining message under the same limit of 4; nothing here caps the count at
     * maxMessages.
     */
    public static void addMessages() {

        if (FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().maxMessages <= 4) {

            FirebaseManager.getUserApp().remainingMessages = FirebaseManager.getUserApp().remainingMessages + 1;

            Map<String, Object> msgUpdates = new HashMap<>();
            msgUpdates.put("remainingMessages", FirebaseManager.getUserApp().remainingMessages);

            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);

            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);
            }

            FirebaseManager.setUserApp(FirebaseManager.getUserApp());
        }
    }

    /**
     * Resets remaining messages to the maximum in the cache and both copies.
     */
    public static void restoreMessages() {

        if (FirebaseManager.getUserApp() != null) {

            FirebaseManager.getUserApp().remainingMessages = FirebaseManager.getUserApp().maxMessages;

            Map<String, Object> msgUpdates = new HashMap<>();
            msgUpdates.put("remainingMessages", FirebaseManager.getUserApp().remainingMessages);

            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);

            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);
            }

            FirebaseManager.setUserApp(FirebaseManager.getUserApp());
        }
    }

    /**
     * Two transactions on the inviter's node: maxMessages first, then remainingMessages, the
     * second only if the first ended without an error. Transactions work from the server's current
     * value, so concurrent invites each count. Example: 3 and 1 become 4 and 2; a missing value
     * becomes 2. The inviter's gender copy is not changed.
     */
    public static void increaseMaxMessages(String invitatorId) {

        final DatabaseReference maxMsgsRef = FirebaseManager.getDatabase().child("userapp").child(invitatorId).child("maxMessages");

        final DatabaseReference remMsgsRef = FirebaseManager.getDatabase().child("userapp").child(invitatorId).child("remainingMessages");

        maxMsgsRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    mutableData.setValue(2);
                } else {
                    mutableData.setValue(currentValue + 1);
                }

                // Always succeeds, so the only reason the second transaction is skipped is a
                // database error.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {
                if (databaseError == null) {
                    remMsgsRef.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            Integer currentValue = mutableData.getValue(Integer.class);
                            if (currentValue == null) {
                                mutableData.setValue(2);
                            } else {
                                mutableData.setValue(currentValue + 1);
                            }

                            return Transaction.success(mutableData);
                        }

                        // The result of the second transaction is ignored.
                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Only a record whose maximum is 0 gets the starting values of 1 and 1, matching
     * createUserApp; other records are left alone.
     */
    public static void setMessages() {
        if (FirebaseManager.getUserApp().maxMessages == 0) {

            FirebaseManager.getUserApp().maxMessages = 1;
            FirebaseManager.getUserApp().remainingMessages = 1;

            Map<String, Object> msgUpdates = new HashMap<>();
            msgUpdates.put("maxMessages", FirebaseManager.getUserApp().maxMessages);
            msgUpdates.put("remainingMessages", FirebaseManager.getUserApp().remainingMessages);

            FirebaseManager.getDatabase().child("userapp").child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);

            if (FirebaseManager.getUserApp().gender != 0) {
                FirebaseManager.getDatabase().child("gender").child(String.valueOf(FirebaseManager.getUserApp().gender)).child(FirebaseManager.getUserApp().uid).updateChildren(msgUpdates);
            }

            FirebaseManager.setUserApp(FirebaseManager.getUserApp());
        }
    }

    /**
     * push() creates a new uniquely keyed child holding the current user's uid, so repeated calls
     * add repeated entries.
     */
    public static void updateInvites(String invitatorId) {

        FirebaseManager.getDatabase().child("invites").child(invitatorId).push().setValue(FirebaseManager.getUserApp().uid);

    }

    /**
     * Complete means username, age and country are non-empty, gender is nonzero and the main photo
     * is not the default picture.
     */
    public static boolean isCompletedProfile(UserApp userApp) {
        return userApp != null && !TextUtils.isEmpty(userApp.username) && !TextUtils.isEmpty(userApp.age) && !TextUtils.isEmpty(userApp.country) && userApp.gender != 0 && !userApp.photoUrl.contains("android_resource_default");
    }

    /**
     * The full report is pushed under reported_users_admin/<reported>, so every report is kept,
     * while reported_users_list/<reported>/<reporter> holds only the type, so a second report by
     * the same reporter overwrites the first.
     */
    public static void sendReport(Report report) {

        if (report != null) {
            Map<String, Object> rmap = report.toMap();
            FirebaseManager.getDatabase().child("reported_users_admin").child(report.reported).push().setValue(rmap);
            FirebaseManager.getDatabase().child("reported_users_list").child(report.reported).child(report.reporter).setValue(report.type);
        }

    }
}
