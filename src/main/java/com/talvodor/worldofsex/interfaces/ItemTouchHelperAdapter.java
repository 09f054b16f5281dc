package com.talvodor.worldofsex.interfaces;

/**
 * Interface to notify an adapter of item move callbacks.
 *
 */
public interface ItemTouchHelperAdapter {

  /**
   * Called when an item has been dragged far enough to trigger a move.
   *
   * @param fromPosition The start position of the moved item.
   * @param toPosition The resolved position of the moved item.
   */
  boolean onItemMove(int fromPosition, int toPosition);

}
