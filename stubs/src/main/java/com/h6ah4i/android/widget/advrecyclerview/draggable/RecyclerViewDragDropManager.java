// Stand-in for advrecyclerview's RecyclerViewDragDropManager (not served here): turns dragging a row (from where the adapter allows) into the adapter's move call.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;

/**
 * A touch that the adapter accepts with onCheckCanStartDrag, followed by a vertical move past the
 * touch slop, drags the row with the finger. On release the row goes back to its place and the
 * adapter is asked to move the item to the position of the row under the finger.
 */
public class RecyclerViewDragDropManager {
    /** Set in a holder's drag state flags while it is bound after a change. */
    public static final int STATE_FLAG_IS_UPDATED = Integer.MIN_VALUE;

    private DraggableItemAdapter<RecyclerView.ViewHolder> adapter;
    private RecyclerView.ViewHolder dragged;
    private int fromPosition;
    private float downX;
    private float downY;

    /** The adapter, or one it wraps, must be a {@link DraggableItemAdapter}. */
    @SuppressWarnings("unchecked")
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        // Unlike the library, which throws for an adapter without stable ids, this stub does not
        // check hasStableIds().
        this.adapter = BaseWrapperAdapter.findWrapped(adapter, DraggableItemAdapter.class);
        if (this.adapter == null) {
            throw new IllegalArgumentException("The adapter does not implement DraggableItemAdapter");
        }
        return new BaseWrapperAdapter(adapter) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Holders get STATE_FLAG_IS_UPDATED only during the bind and 0 after it. The
                // library keeps drag state flags set on the holder, such as dragging and in-range.
                if (holder instanceof AbstractDraggableSwipeableItemViewHolder) {
                    ((AbstractDraggableSwipeableItemViewHolder) holder).setDragStateFlags(STATE_FLAG_IS_UPDATED);
                }
                super.onBindViewHolder(holder, position);
                if (holder instanceof AbstractDraggableSwipeableItemViewHolder) {
                    ((AbstractDraggableSwipeableItemViewHolder) holder).setDragStateFlags(0);
                }
            }
        };
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        final int touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        onDown(rv, e);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dragged != null && Math.abs(e.getY() - downY) > touchSlop) {
                            if (rv.getParent() != null) {
                                rv.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            dragged.itemView.bringToFront();
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragged = null;
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                if (dragged == null) {
                    return;
                }
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        // Only the dragged row follows the finger here. The library also shifts
                        // the rows being passed and scrolls the list when the finger nears its
                        // edges.
                        dragged.itemView.setTranslationY(e.getY() - downY);
                        break;
                    case MotionEvent.ACTION_UP:
                        drop(rv, e.getY());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        dragged.itemView.setTranslationY(0);
                        dragged = null;
                        break;
                }
            }
        });
    }

    private void onDown(RecyclerView rv, MotionEvent e) {
        dragged = null;
        downX = e.getX();
        downY = e.getY();
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        RecyclerView.ViewHolder touched = child == null ? null : rv.getChildViewHolder(child);
        if (touched == null || touched.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        int x = (int) (e.getX() + rv.getScrollX() - child.getLeft() - child.getTranslationX());
        int y = (int) (e.getY() + rv.getScrollY() - child.getTop() - child.getTranslationY());
        if (adapter.onCheckCanStartDrag(touched, touched.getAdapterPosition(), x, y)) {
            dragged = touched;
            fromPosition = touched.getAdapterPosition();
        }
    }

    private void drop(RecyclerView rv, float y) {
        dragged.itemView.setTranslationY(0);
        dragged = null;
        View target = rv.findChildViewUnder(downX, y);
        int toPosition = target != null ? rv.getChildViewHolder(target).getAdapterPosition()
                : y < downY ? 0 : rv.getAdapter().getItemCount() - 1;
        if (toPosition != RecyclerView.NO_POSITION && toPosition != fromPosition) {
            adapter.onMoveItem(fromPosition, toPosition);
        }
    }
}
