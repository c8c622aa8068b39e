// Stand-in for advrecyclerview's SwipeResultAction (not served here): the adapter's reaction to a finished swipe.
package com.h6ah4i.android.widget.advrecyclerview.swipeable.action;

public abstract class SwipeResultAction {

    /** Called by the swipe manager once the row has slid to where the action leaves it. */
    public final void performAction() {
        onPerformAction();
    }

    protected void onPerformAction() {
    }
}
