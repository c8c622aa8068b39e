// Stand-in for advrecyclerview's RecyclerViewExpandableItemManager (not served here): lists groups with the children of expanded ones; a tap on a group toggles it.
package com.h6ah4i.android.widget.advrecyclerview.expandable;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups start collapsed. The expanded ones are kept by group id, so they stay expanded when the
 * groups are reordered. The adapter made by {@link #createWrappedAdapter} also hands the swipe
 * and drag managers' calls on to the group adapter with group and child positions.
 */
public class RecyclerViewExpandableItemManager {
    public static final int STATE_FLAG_IS_GROUP = 1;
    public static final int STATE_FLAG_IS_CHILD = 2;
    public static final int STATE_FLAG_IS_EXPANDED = 4;

    /** Marks a group's view type in the flat list, so group and child types never mix. */
    private static final int GROUP_VIEW_TYPE = Integer.MIN_VALUE;

    private final Set<Long> expandedGroupIds = new HashSet<>();
    private AbstractExpandableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> adapter;
    private FlatAdapter flatAdapter;
    private OnGroupExpandListener expandListener;
    private OnGroupCollapseListener collapseListener;

    public interface OnGroupExpandListener {
        void onGroupExpand(int groupPosition, boolean fromUser);
    }

    public interface OnGroupCollapseListener {
        void onGroupCollapse(int groupPosition, boolean fromUser);
    }

    public void setOnGroupExpandListener(OnGroupExpandListener listener) {
        expandListener = listener;
    }

    public void setOnGroupCollapseListener(OnGroupCollapseListener listener) {
        collapseListener = listener;
    }

    /** The adapter must be an {@link AbstractExpandableItemAdapter}. */
    @SuppressWarnings("unchecked")
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        // The adapter is taken without checking hasStableIds(), unlike the library's manager,
        // which throws IllegalArgumentException for an adapter without stable ids.
        this.adapter = (AbstractExpandableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>) adapter;
        flatAdapter = new FlatAdapter();
        return flatAdapter;
    }

    /** Lets a tap on a group expand or collapse it, where the adapter allows. */
    public void attachRecyclerView(RecyclerView recyclerView) {
        final int touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        // Each call adds one more listener, so attaching twice toggles a group twice per tap; the
        // library's manager throws IllegalStateException when a RecyclerView is already set.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = e.getX();
                    downY = e.getY();
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(e.getX() - downX) <= touchSlop && Math.abs(e.getY() - downY) <= touchSlop) {
                    onTap(rv, e.getX(), e.getY());
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });
    }

    public void expandGroup(int groupPosition) {
        setExpanded(groupPosition, true, false);
    }

    public void collapseGroup(int groupPosition) {
        setExpanded(groupPosition, false, false);
    }

    private boolean isExpanded(int groupPosition) {
        return expandedGroupIds.contains(adapter.getGroupId(groupPosition));
    }

    private void setExpanded(int groupPosition, boolean expand, boolean fromUser) {
        long id = adapter.getGroupId(groupPosition);
        if (expand ? !expandedGroupIds.add(id) : !expandedGroupIds.remove(id)) {
            return;
        }
        // The whole list is rebound here, whereas the library's manager notifies only the group
        // row and the range of child rows inserted or removed, so RecyclerView animates those rows
        // there but not here.
        flatAdapter.notifyDataSetChanged();
        if (expand && expandListener != null) {
            expandListener.onGroupExpand(groupPosition, fromUser);
        } else if (!expand && collapseListener != null) {
            collapseListener.onGroupCollapse(groupPosition, fromUser);
        }
    }

    private void onTap(RecyclerView rv, float x, float y) {
        View child = rv.findChildViewUnder(x, y);
        RecyclerView.ViewHolder holder = child == null ? null : rv.getChildViewHolder(child);
        int position = holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || flatAdapter.child(position) >= 0) {
            return;
        }
        int group = flatAdapter.group(position);
        boolean expand = !isExpanded(group);
        int localX = (int) (x + rv.getScrollX() - child.getLeft() - child.getTranslationX());
        int localY = (int) (y + rv.getScrollY() - child.getTop() - child.getTranslationY());
        if (adapter.onCheckCanExpandOrCollapseGroup(holder, group, localX, localY, expand)) {
            setExpanded(group, expand, true);
        }
    }

    /** One row per group, followed by a row per child when the group is expanded. */
    @SuppressWarnings("unchecked")
    private class FlatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements SwipeableItemAdapter<RecyclerView.ViewHolder>, DraggableItemAdapter<RecyclerView.ViewHolder> {
        /** Each row's group in the low 32 bits and child in the high ones; child -1 is the group row. */
        private final List<Long> rows = new ArrayList<>();

        FlatAdapter() {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        int group(int position) {
            return (int) rows.get(position).longValue();
        }

        int child(int position) {
            return (int) (rows.get(position) >> 32);
        }

        /** The rows are counted afresh on each pass over the list; the other calls use that count. */
        @Override
        public int getItemCount() {
            rows.clear();
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                rows.add(group & 0xFFFFFFFFL | -1L << 32);
                int children = isExpanded(group) ? adapter.getChildCount(group) : 0;
                for (int child = 0; child < children; child++) {
                    rows.add(group & 0xFFFFFFFFL | (long) child << 32);
                }
            }
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            int group = group(position);
            return child(position) < 0 ? adapter.getGroupItemViewType(group) | GROUP_VIEW_TYPE
                    : adapter.getChildItemViewType(group, child(position)) & ~GROUP_VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return (viewType & GROUP_VIEW_TYPE) != 0 ? adapter.onCreateGroupViewHolder(parent, viewType & ~GROUP_VIEW_TYPE)
                    : adapter.onCreateChildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int group = group(position);
            int child = child(position);
            int viewType = getItemViewType(position) & ~GROUP_VIEW_TYPE;
            if (holder instanceof ExpandableItemViewHolder) {
                ((ExpandableItemViewHolder) holder).setExpandStateFlags((child < 0 ? STATE_FLAG_IS_GROUP : STATE_FLAG_IS_CHILD)
                        | (isExpanded(group) ? STATE_FLAG_IS_EXPANDED : 0));
            }
            if (child < 0) {
                adapter.onBindGroupViewHolder(holder, group, viewType);
            } else {
                adapter.onBindChildViewHolder(holder, group, child, viewType);
            }
        }

        @Override
        public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
            if (!(adapter instanceof ExpandableSwipeableItemAdapter)) {
                return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
            }
            ExpandableSwipeableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> swipeable =
                    (ExpandableSwipeableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>) adapter;
            return child(position) < 0 ? swipeable.onGetGroupItemSwipeReactionType(holder, group(position), x, y)
                    : swipeable.onGetChildItemSwipeReactionType(holder, group(position), child(position), x, y);
        }

        @Override
        public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
            ExpandableSwipeableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> swipeable =
                    (ExpandableSwipeableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>) adapter;
            if (child(position) < 0) {
                swipeable.onSetGroupItemSwipeBackground(holder, group(position), type);
            } else {
                swipeable.onSetChildItemSwipeBackground(holder, group(position), child(position), type);
            }
        }

        @Override
        public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
            ExpandableSwipeableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> swipeable =
                    (ExpandableSwipeableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>) adapter;
            return child(position) < 0 ? swipeable.onSwipeGroupItem(holder, group(position), result)
                    : swipeable.onSwipeChildItem(holder, group(position), child(position), result);
        }

        @Override
        public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
            if (!(adapter instanceof ExpandableDraggableItemAdapter)) {
                return false;
            }
            ExpandableDraggableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> draggable =
                    (ExpandableDraggableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>) adapter;
            return child(position) < 0 ? draggable.onCheckGroupCanStartDrag(holder, group(position), x, y)
                    : draggable.onCheckChildCanStartDrag(holder, group(position), child(position), x, y);
        }

        /** A group moves to the group of the row it is dropped on; a child to that row's place. */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            ExpandableDraggableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> draggable =
                    (ExpandableDraggableItemAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>) adapter;
            int fromGroup = group(fromPosition);
            int toGroup = group(toPosition);
            if (child(fromPosition) < 0) {
                if (fromGroup != toGroup) {
                    draggable.onMoveGroupItem(fromGroup, toGroup);
                }
            } else {
                draggable.onMoveChildItem(fromGroup, child(fromPosition), toGroup, Math.max(0, child(toPosition)));
            }
        }
    }
}
