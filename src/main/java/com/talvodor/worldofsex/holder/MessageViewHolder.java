/*
 * Holds the message-text and timestamp views of one chat message row, found once by id in the
 * constructor, so a binding adapter reads them through the getters instead of searching the row
 * again.
 */
package com.talvodor.worldofsex.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvodor.worldofsex.R;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    private View mView;

    private TextView message;
    private TextView timestamp;

    public MessageViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        message = itemView.findViewById(R.id.tvMessage);
        timestamp = itemView.findViewById(R.id.tvTimestamp);
    }

    public View getmView() {
        return mView;
    }

    public TextView getMessage() {
        return message;
    }

    public TextView getTimestamp() {
        return timestamp;
    }
}
