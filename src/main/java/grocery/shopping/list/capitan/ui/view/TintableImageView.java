package grocery.shopping.list.capitan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image whose drawable is tinted: by android:tint (a colour or a colour state list that follows
 * the view's state) or by a colour filter set in code.
 */
public class TintableImageView extends ImageView {

    public TintableImageView(Context context) {
        super(context);
    }

    /**
     * Inflating from XML uses this constructor. The attributes must reach ImageView so that
     * android:tint from the layout is applied.
     */
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
