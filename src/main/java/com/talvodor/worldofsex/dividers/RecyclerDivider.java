package com.talvodor.worldofsex.dividers;

import android.support.v7.widget.RecyclerView;

/**
 * Divisor para el RecyclerView.
 */

public class RecyclerDivider extends RecyclerView.ItemDecoration {

}
