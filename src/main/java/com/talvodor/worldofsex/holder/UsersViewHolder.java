/*
 * Holds the views of one user-list row and can size that row out of the list when it is created.
 * The constructor finds the picture, gender, nationality and status icons and the name, age and
 * status texts by id. It then sets the row's layout size from the visibility flag, and the getters
 * return those views for an adapter to fill.
 */
package com.talvodor.worldofsex.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvodor.worldofsex.R;

public class UsersViewHolder extends RecyclerView.ViewHolder {

    private View mView;

    private ImageView ivUser;
    private ImageView ivGender;
    private ImageView ivNationality;
    private ImageView ivStatus;
    private TextView tvName;
    private TextView tvAge;
    private TextView tvStatus;

    public UsersViewHolder(View itemView, boolean visibility) {
        super(itemView);
        mView = itemView;
        ivUser = itemView.findViewById(R.id.ivUser);
        ivGender = itemView.findViewById(R.id.ivGender);
        ivNationality = itemView.findViewById(R.id.ivNationality);
        ivStatus = itemView.findViewById(R.id.ivStatus);
        tvName = itemView.findViewById(R.id.tvUserName);
        tvAge = itemView.findViewById(R.id.tvAge);
        tvStatus = itemView.findViewById(R.id.tvStatus);
        // Hidden items collapse to zero size
        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (visibility) {
            param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            param.width = RecyclerView.LayoutParams.WRAP_CONTENT;
        } else {
            param.height = 0;
            param.width = 0;
        }
        itemView.setLayoutParams(param);
    }

    public View getmView() {
        return mView;
    }

    public ImageView getIvUser() {
        return ivUser;
    }

    public TextView getTvName() {
        return tvName;
    }

    public TextView getTvAge() {
        return tvAge;
    }

    public ImageView getIvGender() {
        return ivGender;
    }

    public ImageView getIvNationality() {
        return ivNationality;
    }

    public ImageView getIvStatus() {
        return ivStatus;
    }

    public TextView getTvStatus() {
        return tvStatus;
    }
}
