/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter. Each time a dragged item passes over
 * another, the two adapter positions go to onItemMove, whose result decides whether the move
 * counts. A holder implementing ItemTouchHelperViewHolder is told when it is picked up and when
 * the interaction ends, so it can change its look.
 */
package com.talvodor.worldofsex.callbacks;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.talvodor.worldofsex.interfaces.ItemTouchHelperAdapter;
import com.talvodor.worldofsex.interfaces.ItemTouchHelperViewHolder;

/**
 * Drags the picture grid's items in all four directions, without swipe. Drags are started by
 * the adapter's long press (OnStartDragListener), not by ItemTouchHelper's own.
 */
public class EditItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public EditItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Returning true here would let ItemTouchHelper also start drags from a long press by
        // itself.
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags of 0 disable swiping, which leaves onSwiped empty.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // ItemAdapter always returns true, so every move is taken as done.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a non-idle state means an item was picked up; the instanceof check lets holders
        // without a highlight pass.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the drag ends, the point where the highlight is undone.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
