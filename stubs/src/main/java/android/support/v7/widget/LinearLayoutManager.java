// Stand-in for the Android support library's LinearLayoutManager (not served here): tells RecyclerView to put its items in one column.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Every caller asks for a vertical list in order, the only layout RecyclerView has. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
