// Stand-in for advrecyclerview's AbstractSwipeableItemViewHolder (not served here): a holder whose container view slides sideways.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Slide amounts are fractions of the row's width: -1 is fully off to the left, 1 fully off to
 * the right. The container view is moved by the amount whenever the row is laid out.
 */
public abstract class AbstractSwipeableItemViewHolder extends RecyclerView.ViewHolder {
    private int swipeStateFlags;
    private float slideAmount;
    private float maxLeftSwipeAmount = -1f;

    public AbstractSwipeableItemViewHolder(View itemView) {
        super(itemView);
        itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                applySlideAmount();
            }
        });
    }

    /** The part of the row that slides; what lies behind it shows as the swipe background. */
    public abstract View getSwipeableContainerView();

    public int getSwipeStateFlags() {
        return swipeStateFlags;
    }

    public void setSwipeStateFlags(int flags) {
        swipeStateFlags = flags;
    }

    public float getSwipeItemHorizontalSlideAmount() {
        return slideAmount;
    }

    /**
     * This moves the container at once; the library's holder only stores the amount, and its
     * manager moves the view.
     */
    public void setSwipeItemHorizontalSlideAmount(float amount) {
        slideAmount = amount;
        applySlideAmount();
    }

    /** How far a row kept swiped to the left stays open. */
    public float getMaxLeftSwipeAmount() {
        return maxLeftSwipeAmount;
    }

    public void setMaxLeftSwipeAmount(float amount) {
        maxLeftSwipeAmount = amount;
    }

    private void applySlideAmount() {
        View container = getSwipeableContainerView();
        if (container != null) {
            container.setTranslationX(slideAmount * itemView.getWidth());
        }
    }
}
