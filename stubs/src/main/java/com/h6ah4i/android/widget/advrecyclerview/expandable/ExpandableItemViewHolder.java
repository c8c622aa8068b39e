// Stand-in for advrecyclerview's ExpandableItemViewHolder (not served here): a holder told whether it shows a group or child and if the group is expanded.
package com.h6ah4i.android.widget.advrecyclerview.expandable;

/** The flags are RecyclerViewExpandableItemManager's STATE_FLAG_* values. */
public interface ExpandableItemViewHolder {
    int getExpandStateFlags();

    void setExpandStateFlags(int flags);
}
