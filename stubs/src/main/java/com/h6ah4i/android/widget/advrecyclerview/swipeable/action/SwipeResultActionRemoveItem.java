// Stand-in for advrecyclerview's SwipeResultActionRemoveItem (not served here): the row slides out and the adapter removes its item.
package com.h6ah4i.android.widget.advrecyclerview.swipeable.action;

public abstract class SwipeResultActionRemoveItem extends SwipeResultAction {
}
