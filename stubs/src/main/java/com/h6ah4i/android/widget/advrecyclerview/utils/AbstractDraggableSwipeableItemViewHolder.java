// Stand-in for advrecyclerview's AbstractDraggableSwipeableItemViewHolder (not served here): a swipeable holder that also keeps its drag state.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.view.View;

public abstract class AbstractDraggableSwipeableItemViewHolder extends AbstractSwipeableItemViewHolder {
    private int dragStateFlags;

    public AbstractDraggableSwipeableItemViewHolder(View itemView) {
        super(itemView);
    }

    public int getDragStateFlags() {
        return dragStateFlags;
    }

    public void setDragStateFlags(int flags) {
        dragStateFlags = flags;
    }
}
