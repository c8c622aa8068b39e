// Stand-in for the Android support library's SearchView (not served here): the framework's SearchView under the support type.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A support listener is a framework listener too, so either SearchView takes it. */
    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }
}
