/*
 * Keeps references to the views of one ranking-list row: the user's circular picture, the flag and
 * gender icons, and the position, name, rank and country texts. The constructor looks each one up
 * once in the inflated row, and the getters return them unchanged, so a list adapter can set them
 * for each bound entry without new lookups.
 */
package com.talvodor.worldofsex.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvodor.worldofsex.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class RankViewHolder extends RecyclerView.ViewHolder {

    private View mView;

    private CircleImageView ivUser;
    private ImageView ivFlag;
    private ImageView ivGender;
    private TextView tvPosition;
    private TextView tvName;
    private TextView tvRank;
    private TextView tvCountry;

    public RankViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        ivUser = itemView.findViewById(R.id.ivUser);
        ivFlag = itemView.findViewById(R.id.ivFlag);
        ivGender = itemView.findViewById(R.id.ivGender);
        tvPosition = itemView.findViewById(R.id.tvPosition);
        // The name field is bound to the layout id tvUserName, not tvName, so the row layout must
        // use that id.
        tvName = itemView.findViewById(R.id.tvUserName);
        tvRank = itemView.findViewById(R.id.tvRank);
        tvCountry = itemView.findViewById(R.id.tvCountry);
    }

    public View getmView() {
        return mView;
    }

    public CircleImageView getIvUser() {
        return ivUser;
    }

    public TextView getTvPosition() {
        return tvPosition;
    }

    public TextView getTvName() {
        return tvName;
    }

    public TextView getTvRank() {
        return tvRank;
    }

    public ImageView getIvFlag() {
        return ivFlag;
    }

    public ImageView getIvGender() {
        return ivGender;
    }

    public TextView getTvCountry() {
        return tvCountry;
    }
}
