// Stand-in for advrecyclerview's SwipeResultActionMoveToSwipedDirection (not served here): the row stays slid in the swiped direction.
package com.h6ah4i.android.widget.advrecyclerview.swipeable.action;

/** A row swiped to the left stays open by the holder's maximum left swipe amount. */
public abstract class SwipeResultActionMoveToSwipedDirection extends SwipeResultAction {
}
