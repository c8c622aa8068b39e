// Stand-in for the Android support design library's Snackbar (not served here): a short message bar shown at the bottom of the screen's content for a while.
package android.support.design.widget;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_LONG = 0;
    private static final long LENGTH_LONG_MILLIS = 2750;

    private final ViewGroup parent;
    private final TextView view;
    private final long durationMillis;

    private Snackbar(ViewGroup parent, TextView view, long durationMillis) {
        this.parent = parent;
        this.view = view;
        this.durationMillis = durationMillis;
    }

    /**
     * The bar goes into the screen's content frame that holds the view, or the outermost frame
     * above it. A duration other than LENGTH_LONG is taken as milliseconds.
     */
    public static Snackbar make(View view, int resId, int duration) {
        ViewGroup parent = null;
        for (View v = view; v != null; ) {
            if (v instanceof FrameLayout) {
                parent = (ViewGroup) v;
                if (v.getId() == android.R.id.content) {
                    break;
                }
            }
            ViewParent up = v.getParent();
            v = up instanceof View ? (View) up : null;
        }
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        float density = view.getResources().getDisplayMetrics().density;
        TextView bar = new TextView(view.getContext());
        bar.setText(resId);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(0xFF323232);
        bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bar.setPadding((int) (24 * density), (int) (14 * density), (int) (24 * density), (int) (14 * density));
        return new Snackbar(parent, bar, duration == LENGTH_LONG ? LENGTH_LONG_MILLIS : duration);
    }

    public void show() {
        // Shown at once with no queue, so bars made close together overlap, unlike the library,
        // which shows one at a time.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, durationMillis);
    }
}
