// Stand-in for advrecyclerview's SwipeResultActionDefault (not served here): the row slides back to its place.
package com.h6ah4i.android.widget.advrecyclerview.swipeable.action;

public class SwipeResultActionDefault extends SwipeResultAction {
}
