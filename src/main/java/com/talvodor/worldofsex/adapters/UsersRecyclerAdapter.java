/*
 * Binds a list of UserApp records to RecyclerView rows showing online status, photo, first name,
 * age, a gender icon on a gender-tinted rounded background, and a country flag. Each row view
 * created gets the adapter itself as click listener, and onClick forwards to whatever listener
 * setOnClickListener stored last. Each bind opens a DBManager to look up the country's name and
 * flag, then closes it. getUser and getUserPosition let callers map between list positions and
 * users.
 */
package com.talvodor.worldofsex.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.holder.UsersViewHolder;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.EncryptUtils;
import com.talvodor.worldofsex.utils.Utils;

import java.util.List;

public class UsersRecyclerAdapter extends RecyclerView.Adapter<UsersViewHolder> implements View
        .OnClickListener {
    private List<UserApp> users;
    private View.OnClickListener listener;
    private Context context;

    public UsersRecyclerAdapter(List<UserApp> users, Context context) {
        this.users = users;
        this.context = context;
    }

    @Override
    public UsersViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .users_recycler_item, parent, false);

        // All rows share this adapter as listener, so a listener set later still reaches rows that
        // were created before it.
        v.setOnClickListener(this);

        return new UsersViewHolder(v, true);
    }

    @Override
    public void onBindViewHolder(UsersViewHolder viewHolder, int position) {
        UserApp userApp = users.get(position);

        // SOME USER ATTRIBUTES
        if (userApp != null) {
            if (userApp.online) {
                viewHolder.getIvStatus().setImageResource(R.drawable.ic_online);
                viewHolder.getTvStatus().setText(R.string.stOnline);
            } else {
                // Offline users get one of two icons depending on Utils.isOffLineTooLong, but the
                // text always formats stWasOnline with the time since lastOnline.
                if (Utils.isOffLineTooLong(userApp.lastOnline))
                    viewHolder.getIvStatus().setImageResource(R.drawable.ic_disconnected);
                else
                    viewHolder.getIvStatus().setImageResource(R.drawable.ic_just_online);
                viewHolder.getTvStatus().setText(String.format(context.getString(R.string
                                .stWasOnline),
                        Utils.getTimeDisconnected(context, userApp.lastOnline)));
            }

            View v = viewHolder.getmView();

            // photoUrl must be non-null; an empty string falls back to the ic_nothing drawable
            // loaded under the fixed name cache_nothing.
            if (!userApp.photoUrl.isEmpty()) {
                Utils.loadUrlIntoGlide(
                        v.getContext(),
                        EncryptUtils.urlToHashGlide(userApp.photoUrl),
                        userApp.photoUrl,
                        viewHolder.getIvUser(),
                        false);
            } else {
                Utils.loadDrawableIntoGlide(
                        v.getContext(),
                        "cache_nothing", R.drawable.ic_nothing,
                        viewHolder.getIvUser());
            }

            viewHolder.getTvName().setText(Utils.getFirstName(userApp.username));

            // getGenderName returns a string resource id here, resolved with getString before
            // being passed alongside the gender image.
            Utils.loadDrawableIntoGlide(
                    v.getContext(),
                    context.getString(UserManager.getGenderName(userApp.gender)),
                    UserManager.getGenderImage(userApp.gender),
                    viewHolder.getIvGender());

            // Gender code 1 gives a blue_ocean background, 2 gives pink_lady and any other code
            // gives white, each with corners rounded by the medium_fab_margin dimension; a new
            // drawable is built on every bind.
            if (userApp.gender == 1) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(ActivityCompat.getColor(
                        context, R.color.blue_ocean));
                gd.setCornerRadius(
                        context.getResources().getDimension(
                                R.dimen.medium_fab_margin));
                v.setBackground(gd);
            } else if (userApp.gender == 2) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(ActivityCompat.getColor(
                        context, R.color.pink_lady));
                gd.setCornerRadius(
                        context.getResources().getDimension(
                                R.dimen.medium_fab_margin));
                v.setBackground(gd);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(ActivityCompat.getColor(
                        context, R.color.white));
                gd.setCornerRadius(
                        context.getResources().getDimension(
                                R.dimen.medium_fab_margin));
                v.setBackground(gd);
            }

            String years = Utils.getAge(userApp.age);

            // The age follows the name on the row, so it is prefixed with a comma and space; if
            // getAge returns 30, the text is ", 30".
            viewHolder.getTvAge().setText(String.format(", %s", years));

            DBManager db = new DBManager(v.getContext());
            String countryName = db.getCountryName(userApp.country);

            // LOAD IMAGE WITH GLIDE
            Utils.loadBytesIntoGlide(
                    v.getContext(),
                    countryName,
                    db.getCountryFlag(userApp.country),
                    viewHolder.getIvNationality(),
                    false);

            // Closed only after both country lookups, since the flag bytes also come from this
            // open DBManager.
            db.close();
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped until a listener is set.
        if (listener != null)
            listener.onClick(v);
    }

    public UserApp getUser(int position) {
        return users.get(position);
    }

    /**
     * Linear search by uid that returns the first match, or -1 when no user has that id; every
     * user's uid must be non-null.
     */
    public int getUserPosition(String uId) {
        for (int x = 0; x < users.size(); x++) {
            if (users.get(x).uid.equals(uId))
                return x;
        }

        return -1;
    }
}
