package grocery.shopping.list.capitan.ui.adapter.layout.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Lays out the product suggestions under the add-product field in one column.
 */
public class SearchViewLayoutManager extends LinearLayoutManager {

    public SearchViewLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
