/*
 * Holds the views of a category header row: drag handle, background, colour circle, dropdown arrow
 * and divider. Each new holder starts in the expanded state before any binding happens.
 */
package grocery.shopping.list.capitan.ui.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.ui.view.CircleView;
import grocery.shopping.list.capitan.ui.view.TintableImageView;

public class CategoryViewHolder extends BaseViewHolder {
    public TintableImageView dragHandle;
    public View background;
    public CircleView color;
    public ImageView arrow;
    public View divider;
    /**
     * STATE_FLAG_IS_EXPANDED is set before any binding, so a new holder starts expanded.
     */
    public CategoryViewHolder(View v) {
        super(v);
        // start in the expanded state
        setExpandStateFlags(RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED);
        // Each view is looked up once when the holder is created. A cast fails with
        // ClassCastException if the layout puts a different view type under one of these ids.
        dragHandle = (TintableImageView) v.findViewById(R.id.drag_handle);
        background = v.findViewById(R.id.container);
        color = (CircleView) v.findViewById(R.id.imgCategoryColor);
        arrow = (ImageView) v.findViewById(R.id.dropdown);
        divider = v.findViewById(R.id.divider);
    }
}
