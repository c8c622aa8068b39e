// Stand-in for advrecyclerview's DraggableItemAdapter (not served here): what an adapter answers about dragging its rows.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.support.v7.widget.RecyclerView;

public interface DraggableItemAdapter<VH extends RecyclerView.ViewHolder> {

    /** Whether a touch at x, y within the row starts dragging it. */
    boolean onCheckCanStartDrag(VH holder, int position, int x, int y);

    /** Moves the item dropped at another position there. */
    void onMoveItem(int fromPosition, int toPosition);
}
