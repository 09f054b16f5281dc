/*
 * Binds a list of picture URLs to a RecyclerView grid, loading each into edit_recycler_item with
 * Glide. Tap positions are read from holder.getAdapterPosition() at click time, so they stay right
 * after items move. A long press hands the holder to OnStartDragListener, after which
 * ItemTouchHelper calls onItemMove for each step; the move swaps the two entries in the shared
 * list and writes the whole list through UserManager.setImages. The holder's onItemSelected and
 * onItemClear set its background while it is dragged.
 */
package com.talvodor.worldofsex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.interfaces.ItemTouchHelperAdapter;
import com.talvodor.worldofsex.interfaces.ItemTouchHelperViewHolder;
import com.talvodor.worldofsex.interfaces.OnStartDragListener;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.utils.EncryptUtils;
import com.talvodor.worldofsex.utils.Utils;

import java.util.Collections;
import java.util.List;

/**
 * Grid of the profile's pictures. A tap goes to the OnItemClickListener; a long press starts
 * dragging, and each move is saved as the new order.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Used for inflation, Glide and the highlight colours.
     */
    private Context ctx;
    /**
     * The caller's list itself: swaps here change it, and UserManager receives it after every
     * step.
     */
    private List<String> mImages;
    private OnStartDragListener mDragStartListener;
    /**
     * Optional; a tap with no listener set does nothing.
     */
    private OnItemClickListener mItemClickListener;

    public ItemAdapter(Context context, List<String> images, OnStartDragListener dragStartListener) {
        ctx = context;
        mImages = images;
        mDragStartListener = dragStartListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(ctx).inflate(R.layout.edit_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
        String url = mImages.get(position);
        Utils.loadUrlIntoGlide(ctx, EncryptUtils.urlToHashGlide(url), url, holder.ivPicture, false);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The position the holder was bound at may be stale after a move, so the
                    // current one is read at click time.
                    mItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so no tap follows it.
                mDragStartListener.onStartDrag(holder);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mImages.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // onMove fires as the dragged item passes each target; with adjacent targets, dragging
        // from index 0 to 2 arrives as 0→1 then 1→2, turning [a, b, c] into [b, a, c] and then [b,
        // c, a].
        Collections.swap(mImages, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // The whole order is saved on every step, not once when the drag ends.
        UserManager.setImages(mImages);
        // True tells ItemTouchHelper the move was accepted.
        return true;
    }

    /**
     * Highlighted while it is dragged.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private ImageView ivPicture;

        ItemViewHolder(View itemView) {
            super(itemView);
            ivPicture = itemView.findViewById(R.id.imageView);
        }

        @Override
        public void onItemSelected() {
            // Called by EditItemTouchHelperCallback when a drag begins; onItemClear restores the
            // transparent background on release.
            itemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.gray));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
        }
    }
}
