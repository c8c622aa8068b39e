// Stand-in for the Wear OS support library's CircledImageView (not served here): an ImageView under the wear type.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws no circle, unlike the Wear OS class.
 */
public class CircledImageView extends ImageView {

    public CircledImageView(Context context) {
        super(context);
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
