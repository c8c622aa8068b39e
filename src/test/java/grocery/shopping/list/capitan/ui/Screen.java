package grocery.shopping.list.capitan.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user sees and does on a window: its shown texts, a tap on a text, a swipe.
 */
public final class Screen {

    /**
     * Only static helpers; no instances.
     */
    private Screen() {
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view drops its whole subtree, and isShown is false under any hidden ancestor.
        if (!view.isShown()) {
            return;
        }
        // Empty text views are left out, so the list holds only visible words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the shown text view with this text; fails if there is none. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // The failure names every text that is shown, to see what the screen held instead.
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(root));
        }
        view.performClick();
        // Drains the main looper so the click's posted work is done when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, parent before children, first match wins; hidden views and their subtrees are
     * skipped; null when nothing matches.
     */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drawn from right to left across the middle of the view. */
    public static void swipeLeft(View root) {
        // A drag from 80% to 20% of the width: for width 1000, down at 800, moves to 680, 560,
        // 440, 320, 200, up at 200.
        float y = root.getHeight() / 2f;
        float from = root.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, from, y);
        for (int step = 1; step <= 5; step++) {
            touch(root, down, MotionEvent.ACTION_MOVE, from - step * root.getWidth() * 0.12f, y);
        }
        touch(root, down, MotionEvent.ACTION_UP, from - root.getWidth() * 0.6f, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View root, long down, int action, float x, float y) {
        // All events of one gesture share the down time; meta state 0. The event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }
}
