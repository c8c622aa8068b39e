// Stand-in for advrecyclerview's ExpandableDraggableItemAdapter (not served here): what a group adapter answers about dragging groups and children.
package com.h6ah4i.android.widget.advrecyclerview.expandable;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

public interface ExpandableDraggableItemAdapter<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> {

    boolean onCheckGroupCanStartDrag(GVH holder, int groupPosition, int x, int y);

    boolean onCheckChildCanStartDrag(CVH holder, int groupPosition, int childPosition, int x, int y);

    /**
     * This is never called here, unlike advrecyclerview, which keeps the drag within the returned
     * range.
     */
    ItemDraggableRange onGetGroupItemDraggableRange(GVH holder, int groupPosition);

    ItemDraggableRange onGetChildItemDraggableRange(CVH holder, int groupPosition, int childPosition);

    void onMoveGroupItem(int fromGroupPosition, int toGroupPosition);

    void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition);
}
