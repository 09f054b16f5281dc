/*
 * Caches the views of one chat-list row so an adapter can fill them without repeated lookups. The
 * constructor looks up each child once by its layout id and keeps the root view, and the getters
 * hand those references back unchanged. findViewById returns null for an id missing from the
 * inflated layout, so the row layout must contain all six ids.
 */
package com.talvodor.worldofsex.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvodor.worldofsex.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatViewHolder extends RecyclerView.ViewHolder {

    private View mView;

    private CircleImageView ivUser;

    private TextView tvUserName;
    private TextView tvDate;
    private TextView tvLastMessage;
    private TextView tvCounter;
    private ImageView ivStatus;

    /**
     * Expects itemView to be an already inflated chat row; nothing is bound to data here.
     */
    public ChatViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        ivUser = itemView.findViewById(R.id.ivUserChat);
        tvUserName = itemView.findViewById(R.id.tvName);
        tvDate = itemView.findViewById(R.id.tvDate);
        tvLastMessage = itemView.findViewById(R.id.tvLastMsg);
        tvCounter = itemView.findViewById(R.id.tvCounter);
        ivStatus = itemView.findViewById(R.id.ivStatus);
    }

    public View getmView() {
        return mView;
    }

    public CircleImageView getIvUser() {
        return ivUser;
    }

    public TextView getTvUserName() {
        return tvUserName;
    }

    public TextView getTvDate() {
        return tvDate;
    }

    public TextView getTvLastMessage() {
        return tvLastMessage;
    }

    public TextView getTvCounter() {
        return tvCounter;
    }

    public ImageView getIvStatus() {
        return ivStatus;
    }
}
