// Stand-in for the Android support library's RecyclerView (not served here): a scrolling ViewGroup that shows every adapter item through the adapter's holders.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a bound holder for every item instead of recycling a screenful, and any change the
 * adapter reports binds all items again at once. A holder is reused for the same position and
 * view type, so state kept in a holder stays with its row. Items are laid out in a column; a drag
 * scrolls them.
 */
public class RecyclerView extends ViewGroup {
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> itemTouchListeners = new ArrayList<>();
    private final State state = new State();
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Any notify rebinds every item at once, inside the notify call, unlike the library,
            // which only marks the data changed and rebinds during the next layout pass.
            bindAll();
        }
    };
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private OnItemTouchListener activeItemTouchListener;
    private boolean binding;
    private boolean bindAgain;
    private int contentLength;
    private int pendingScrollPosition = NO_POSITION;
    private boolean dragging;
    private float downY;
    private int dragStartScroll;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // The manager is only stored, and items are laid out as a column even with none set,
        // unlike the library, which lays out nothing until a layout manager is given.
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        bindAll();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.add(listener);
    }

    /** Scrolls the item to the start of the list, now or at the next layout if it is not laid out. */
    public void scrollToPosition(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        ViewHolder holder = holders.get(position);
        View child = holder.itemView;
        if (!child.isLaidOut() || isLayoutRequested()) {
            pendingScrollPosition = position;
            requestLayout();
            return;
        }
        pendingScrollPosition = NO_POSITION;
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // This puts the item at the top, unlike LinearLayoutManager in the library, which scrolls
        // only as far as needed to make the item visible.
        scrollTo(0, child.getTop() - lp.topMargin - holder.decorInsets.top - getPaddingTop());
    }

    /** The item view at the point, given in this view's coordinates; null if there is none. */
    public View findChildViewUnder(float x, float y) {
        float contentX = x + getScrollX();
        float contentY = y + getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE
                    && contentX >= child.getLeft() + child.getTranslationX()
                    && contentX < child.getRight() + child.getTranslationX()
                    && contentY >= child.getTop() + child.getTranslationY()
                    && contentY < child.getBottom() + child.getTranslationY()) {
                return child;
            }
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        // A view that is not one of the items gives null here, unlike the library, which throws
        // IllegalArgumentException.
        return null;
    }

    /** Called when a drag starts or stops scrolling the list. */
    public void onScrollStateChanged(int state) {
    }

    private void bindAll() {
        // A change reported while binding is applied once the current pass is over.
        if (binding) {
            bindAgain = true;
            return;
        }
        binding = true;
        try {
            do {
                bindAgain = false;
                bindOnce();
            } while (bindAgain);
        } finally {
            binding = false;
        }
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private void bindOnce() {
        List<ViewHolder> old = new ArrayList<>(holders);
        holders.clear();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = null;
            if (position < old.size() && old.get(position) != null && old.get(position).itemViewType == viewType) {
                holder = old.set(position, null);
            }
            for (int i = 0; holder == null && i < old.size(); i++) {
                if (old.get(i) != null && old.get(i).itemViewType == viewType) {
                    holder = old.set(i, null);
                }
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(this, viewType);
                holder.itemViewType = viewType;
            }
            holder.position = position;
            holders.add(holder);
            if (holder.itemView.getParent() == null) {
                addView(holder.itemView);
            }
            adapter.onBindViewHolder(holder, position);
        }
        for (ViewHolder unused : old) {
            if (unused != null) {
                unused.position = NO_POSITION;
                removeView(unused.itemView);
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        int length = 0;
        int breadth = 0;
        Rect offsets = new Rect();
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            if (child.getVisibility() == GONE) {
                continue;
            }
            Rect insets = holder.decorInsets;
            insets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, child, this, state);
                insets.set(insets.left + offsets.left, insets.top + offsets.top,
                        insets.right + offsets.right, insets.bottom + offsets.bottom);
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int usedWidth = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
            int usedHeight = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
            child.measure(getChildMeasureSpec(widthSpec, paddingWidth + usedWidth, lp.width), scrollingSpec(lp.height));
            length += child.getMeasuredHeight() + usedHeight;
            breadth = Math.max(breadth, child.getMeasuredWidth() + usedWidth);
        }
        contentLength = length;
        int width = breadth + paddingWidth;
        int height = length + paddingHeight;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightSpec));
    }

    /** Along the list an item takes its own size; match_parent there counts as wrap_content. */
    private static int scrollingSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = getPaddingTop();
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            Rect insets = holder.decorInsets;
            int left = getPaddingLeft() + lp.leftMargin + insets.left;
            int top = offset + lp.topMargin + insets.top;
            offset = top + child.getMeasuredHeight() + lp.bottomMargin + insets.bottom;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        if (pendingScrollPosition != NO_POSITION) {
            int position = pendingScrollPosition;
            pendingScrollPosition = NO_POSITION;
            scrollToPosition(position);
        } else {
            // The content may have shrunk below the scrolled position.
            scrollTo(getScrollX(), getScrollY());
        }
    }

    private int maxScroll() {
        int viewport = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, contentLength - viewport);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scrolling moves the whole view, so getScrollY holds the real offset, clamped to the
        // content. The library instead logs a warning and ignores scrollTo, keeps getScrollY at
        // zero and moves its children.
        super.scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentLength + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activeItemTouchListener = null;
        }
        return findItemTouchListener(e) || trackScroll(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (activeItemTouchListener != null) {
            activeItemTouchListener.onTouchEvent(this, e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                activeItemTouchListener = null;
            }
        } else if (!findItemTouchListener(e)) {
            trackScroll(e);
        }
        return true;
    }

    /** Offers the event to the item touch listeners; the first that takes it gets the rest of the gesture. */
    private boolean findItemTouchListener(MotionEvent e) {
        for (OnItemTouchListener listener : new ArrayList<>(itemTouchListeners)) {
            if (listener.onInterceptTouchEvent(this, e)) {
                activeItemTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    /** Scrolls with a drag along the list once it passes the touch slop; returns whether dragging. */
    private boolean trackScroll(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moved = downY - e.getY();
                if (!dragging && Math.abs(moved) > touchSlop && maxScroll() > 0) {
                    dragging = true;
                    dragStartScroll = getScrollY();
                    downY = e.getY();
                    moved = 0;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    onScrollStateChanged(SCROLL_STATE_DRAGGING);
                }
                if (dragging) {
                    int target = dragStartScroll + (int) moved;
                    scrollTo(0, target);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger stops the scroll where it is, with no fling, so the state
                // never becomes settling as it does in the library.
                if (dragging) {
                    dragging = false;
                    onScrollStateChanged(SCROLL_STATE_IDLE);
                }
                break;
        }
        return dragging;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    /** Decides how the items are placed; see {@link LinearLayoutManager}. */
    public abstract static class LayoutManager {
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /** Holders are matched to items by position here, so item ids are not needed. */
        public void setHasStableIds(boolean hasStableIds) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) {
                observer.onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            // Here a one-item change and a removal rebind every item with no animation. The
            // library updates just that position and animates it.
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        final Rect decorInsets = new Rect();

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The item's position in the adapter, or NO_POSITION once the holder shows no item. */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    /** Passed to decorations; it holds nothing they need here. */
    public static class State {
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        /** Sees each event of a gesture until it returns true; then the rest go to onTouchEvent. */
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent e);
    }
}
