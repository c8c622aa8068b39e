// Stand-in for the Wear OS support library's WearableListView (not served here): a vertical RecyclerView that reports taps on items and its scrolling.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends RecyclerView {
    private final List<OnScrollListener> wearScrollListeners = new ArrayList<>();
    private ClickListener clickListener;
    private int centralPosition = NO_POSITION;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Items form a plain column from the top and a drag stops where it is, unlike the wear
        // library's list, which centres the first item and snaps to an item after scrolling.
        setLayoutManager(new LinearLayoutManager(context));
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Watches every gesture without taking it; one that ends near where it began is a tap.
        addOnItemTouchListener(new OnItemTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = e.getX();
                    downY = e.getY();
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(e.getX() - downX) <= touchSlop && Math.abs(e.getY() - downY) <= touchSlop) {
                    onTap(e.getX(), e.getY());
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            }
        });
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /** A tap above the first item. */
        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        wearScrollListeners.add(listener);
    }

    private void onTap(float x, float y) {
        if (clickListener == null) {
            return;
        }
        View child = findChildViewUnder(x, y);
        if (child != null) {
            clickListener.onClick((ViewHolder) getChildViewHolder(child));
        } else if (getChildCount() == 0 || y + getScrollY() < getChildAt(0).getTop()) {
            clickListener.onTopEmptyRegionClick();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(wearScrollListeners)) {
            listener.onScroll(t - oldt);
            listener.onAbsoluteScrollChange(t);
        }
        updateCentralPosition();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCentralPosition();
    }

    @Override
    public void onScrollStateChanged(int state) {
        for (OnScrollListener listener : new ArrayList<>(wearScrollListeners)) {
            listener.onScrollStateChanged(state);
        }
    }

    /** Reports the item now in the middle of the list when it is another than before. */
    private void updateCentralPosition() {
        View child = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        RecyclerView.ViewHolder holder = child == null ? null : getChildViewHolder(child);
        int position = holder == null ? NO_POSITION : holder.getAdapterPosition();
        if (position != NO_POSITION && position != centralPosition) {
            centralPosition = position;
            for (OnScrollListener listener : new ArrayList<>(wearScrollListeners)) {
                listener.onCentralPositionChanged(position);
            }
        }
    }
}
