// Stand-in for advrecyclerview's SwipeableItemAdapter (not served here): what an adapter answers about swiping its rows.
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;

public interface SwipeableItemAdapter<VH extends RecyclerView.ViewHolder> {

    /** The REACTION_* directions the row may be swiped in, for a touch at x, y within the row. */
    int onGetSwipeReactionType(VH holder, int position, int x, int y);

    /** Shows the DRAWABLE_SWIPE_*_BACKGROUND that the sliding row uncovers. */
    void onSetSwipeBackground(VH holder, int position, int type);

    /** Answers a finished swipe with a RESULT_* value; the returned action is then performed. */
    SwipeResultAction onSwipeItem(VH holder, int position, int result);
}
