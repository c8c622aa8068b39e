// Stand-in for the Wear OS support library's WatchViewStub (not served here): inflates the rectangular screen layout once attached and reports it.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Reads {@code app:rectLayout} and {@code app:roundLayout} from the layout and shows the
 * rectangular one (the round one if only that is given) when the stub is attached to a window.
 */
public class WatchViewStub extends FrameLayout {
    private final int layoutRes;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int rect = appAttribute(attrs, "rectLayout");
        // Always the rectangular layout when one is given; the Wear OS class picks by the screen's
        // shape.
        layoutRes = rect != 0 ? rect : appAttribute(attrs, "roundLayout");
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    /** The listener hears of the inflation at once if it has already happened. */
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (inflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!inflated && layoutRes != 0) {
            inflated = true;
            LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }

    private static int appAttribute(AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }
}
