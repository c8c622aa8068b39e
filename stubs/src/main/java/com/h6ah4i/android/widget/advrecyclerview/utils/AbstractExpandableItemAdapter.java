// Stand-in for advrecyclerview's AbstractExpandableItemAdapter (not served here): an adapter of groups and their children.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView shows it through the adapter that
 * {@link com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager#createWrappedAdapter}
 * makes, which lists each group followed by the children of the expanded ones; its own flat
 * adapter calls are not used. Change notifications it sends reach that adapter.
 */
public abstract class AbstractExpandableItemAdapter<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract long getGroupId(int groupPosition);

    public abstract long getChildId(int groupPosition, int childPosition);

    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int groupPosition, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition, int viewType);

    /** Whether a tap at x, y (relative to the group's item view) expands or collapses the group. */
    public abstract boolean onCheckCanExpandOrCollapseGroup(GVH holder, int groupPosition, int x, int y, boolean expand);

    /**
     * This throws, unlike the library's adapter, which returns null here and ignores bind calls.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("Show this adapter through RecyclerViewExpandableItemManager.createWrappedAdapter");
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("Show this adapter through RecyclerViewExpandableItemManager.createWrappedAdapter");
    }

    @Override
    public final int getItemCount() {
        return 0;
    }
}
