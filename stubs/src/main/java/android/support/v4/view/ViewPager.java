// Stand-in for the Android support library's ViewPager (not served here): keeps the current page and one each side, shows the current one; a horizontal swipe turns it.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private int currentItem;
    /** The pages kept, by item. */
    private final SparseArray<Object> pages = new SparseArray<>();
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Fragment pages are added to the container by its id.
        if (getId() == NO_ID) {
            setId(generateViewId());
        }
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setAdapter(PagerAdapter adapter) {
        showPage(null, 0);
        this.adapter = adapter;
        showPage(adapter, 0);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem) {
            return;
        }
        showPage(adapter, item);
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            // Reported once, with offset 0, after the page has changed; the library reports
            // offsets continuously while the page scrolls.
            listener.onPageScrolled(item, 0f, 0);
            listener.onPageSelected(item);
        }
    }

    /**
     * Shows the given adapter's page at the item, keeping its neighbours and dropping the pages
     * further off; a null adapter drops them all.
     */
    private void showPage(PagerAdapter newAdapter, int item) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (newAdapter == null || Math.abs(pages.keyAt(i) - item) > 1) {
                adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        currentItem = item;
        if (newAdapter == null) {
            if (adapter != null) {
                adapter.finishUpdate(this);
            }
            return;
        }
        for (int position = Math.max(0, item - 1); position <= Math.min(item + 1, newAdapter.getCount() - 1); position++) {
            if (pages.get(position) == null) {
                pages.put(position, newAdapter.instantiateItem(this, position));
            }
        }
        newAdapter.finishUpdate(this);
        for (int i = 0; i < getChildCount(); i++) {
            onViewAdded(getChildAt(i));
        }
    }

    /** Only the current page shows; fragment pages may add their views later. */
    @Override
    public void onViewAdded(View child) {
        if (adapter != null) {
            child.setVisibility(adapter.isViewFromObject(child, pages.get(currentItem)) ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackDrag(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackDrag(ev);
        return true;
    }

    /** A drag that goes sideways past the touch slop turns to the next or previous page on release. */
    private void trackDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only dragging and idle are ever reported; the library's settling state never
                    // occurs here.
                    setScrollState(SCROLL_STATE_IDLE);
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // The page never follows the finger: any sideways drag past the slop turns
                        // at most one page on release, whatever its length or speed, unlike the
                        // library's distance and fling checks.
                        setCurrentItem(currentItem + (dx < 0 ? 1 : -1));
                    }
                }
                break;
        }
    }

    private void setScrollState(int state) {
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
