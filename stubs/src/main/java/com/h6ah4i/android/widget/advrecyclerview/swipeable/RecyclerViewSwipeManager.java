// Stand-in for advrecyclerview's RecyclerViewSwipeManager (not served here): turns a sideways drag or fling on a row into the adapter's swipe calls.
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;

/**
 * A touch on a row whose holder is an {@link AbstractSwipeableItemViewHolder} asks the adapter
 * which ways the row may go. A sideways drag past the touch slop in an allowed way then slides the
 * row's container with the finger. On release, a drag over half the row's width or a fling the
 * same way swipes the row left or right; anything else cancels. The adapter's action for the
 * result is performed after the row is slid to where that action leaves it.
 */
public class RecyclerViewSwipeManager implements SwipeableItemConstants {
    private SwipeableItemAdapter<RecyclerView.ViewHolder> adapter;
    private AbstractSwipeableItemViewHolder holder;
    private int position;
    private int reaction;
    private int background;
    private float startAmount;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;

    /** The adapter, or one it wraps, must be a {@link SwipeableItemAdapter}. */
    @SuppressWarnings("unchecked")
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        // Stable ids are not checked here, unlike the library's manager, which throws
        // IllegalStateException when the adapter's hasStableIds() is false.
        this.adapter = BaseWrapperAdapter.findWrapped(adapter, SwipeableItemAdapter.class);
        if (this.adapter == null) {
            throw new IllegalArgumentException("The adapter does not implement SwipeableItemAdapter");
        }
        return new BaseWrapperAdapter(adapter) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // A bind follows a change, so the holder's swipe state counts as updated meanwhile.
                if (holder instanceof AbstractSwipeableItemViewHolder) {
                    ((AbstractSwipeableItemViewHolder) holder).setSwipeStateFlags(STATE_FLAG_IS_UPDATED);
                }
                super.onBindViewHolder(holder, position);
                if (holder instanceof AbstractSwipeableItemViewHolder) {
                    ((AbstractSwipeableItemViewHolder) holder).setSwipeStateFlags(0);
                }
            }
        };
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        final ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        onDown(rv, e);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        trackVelocity(e);
                        float dx = e.getX() - downX;
                        // Only sideways swipes are handled in this stub; the library's manager
                        // also swipes rows up or down.
                        if (holder != null && Math.abs(dx) > configuration.getScaledTouchSlop()
                                && Math.abs(dx) > Math.abs(e.getY() - downY) && canSwipe(dx)) {
                            if (rv.getParent() != null) {
                                rv.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        holder = null;
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                if (holder == null) {
                    return;
                }
                trackVelocity(e);
                float dx = e.getX() - downX;
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        slide(canSwipe(dx) ? startAmount + dx / Math.max(1, holder.itemView.getWidth()) : startAmount);
                        break;
                    case MotionEvent.ACTION_UP:
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocity = velocityTracker.getXVelocity();
                        boolean fling = Math.abs(velocity) > configuration.getScaledMinimumFlingVelocity()
                                && Math.signum(velocity) == Math.signum(dx);
                        boolean swiped = canSwipe(dx) && (fling || Math.abs(dx) > holder.itemView.getWidth() / 2f);
                        finish(swiped ? (dx < 0 ? RESULT_SWIPED_LEFT : RESULT_SWIPED_RIGHT) : RESULT_CANCELED);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        finish(RESULT_CANCELED);
                        break;
                }
            }
        });
    }

    private void onDown(RecyclerView rv, MotionEvent e) {
        holder = null;
        downX = e.getX();
        downY = e.getY();
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        RecyclerView.ViewHolder touched = child == null ? null : rv.getChildViewHolder(child);
        if (!(touched instanceof AbstractSwipeableItemViewHolder) || touched.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        int x = (int) (e.getX() + rv.getScrollX() - child.getLeft() - child.getTranslationX());
        int y = (int) (e.getY() + rv.getScrollY() - child.getTop() - child.getTranslationY());
        position = touched.getAdapterPosition();
        reaction = adapter.onGetSwipeReactionType(touched, position, x, y);
        if (reaction != REACTION_CAN_NOT_SWIPE_ANY) {
            holder = (AbstractSwipeableItemViewHolder) touched;
            startAmount = holder.getSwipeItemHorizontalSlideAmount();
            background = -1;
            trackVelocity(e);
        }
    }

    private void trackVelocity(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
    }

    private boolean canSwipe(float dx) {
        return (reaction & (dx < 0 ? REACTION_CAN_SWIPE_LEFT : REACTION_CAN_SWIPE_RIGHT)) != 0;
    }

    /** Slides the row, first showing the background that the direction uncovers. */
    private void slide(float amount) {
        amount = Math.max(-1f, Math.min(1f, amount));
        int type = amount < 0 ? DRAWABLE_SWIPE_LEFT_BACKGROUND
                : amount > 0 ? DRAWABLE_SWIPE_RIGHT_BACKGROUND : DRAWABLE_SWIPE_NEUTRAL_BACKGROUND;
        if (type != background) {
            background = type;
            adapter.onSetSwipeBackground(holder, position, type);
        }
        holder.setSwipeItemHorizontalSlideAmount(amount);
    }

    private void finish(int result) {
        AbstractSwipeableItemViewHolder swiped = holder;
        SwipeResultAction action = adapter.onSwipeItem(swiped, position, result);
        // The row is placed at its final slide amount at once, and the action is performed
        // straight after, whereas the library's manager animates the row there before performing
        // the action.
        if (action instanceof SwipeResultActionRemoveItem) {
            slide(result == RESULT_SWIPED_LEFT ? -1f : 1f);
        } else if (action instanceof SwipeResultActionMoveToSwipedDirection) {
            slide(result == RESULT_SWIPED_LEFT ? swiped.getMaxLeftSwipeAmount() : 1f);
        } else {
            slide(0f);
        }
        holder = null;
        if (action != null) {
            action.performAction();
        }
    }
}
