// Stand-in for advrecyclerview's ItemDraggableRange (not served here): the type of the range an item may be dragged within; the app only answers null (no limit).
package com.h6ah4i.android.widget.advrecyclerview.draggable;

public class ItemDraggableRange {
}
