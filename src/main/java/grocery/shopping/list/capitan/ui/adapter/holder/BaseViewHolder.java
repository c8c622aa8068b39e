package grocery.shopping.list.capitan.ui.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import grocery.shopping.list.capitan.R;

/**
 * Row of the expandable, draggable and swipeable category list: a name and the container that
 * slides when the row is swiped.
 */
public class BaseViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder {
    public TextView textName;
    public View mContainer;
    private int expandStateFlags;

    public BaseViewHolder(View v) {
        super(v);
        textName = (TextView) v.findViewById(R.id.textName);
        mContainer = v.findViewById(R.id.container);
    }

    @Override
    public View getSwipeableContainerView() {
        return mContainer;
    }

    @Override
    public int getExpandStateFlags() {
        return expandStateFlags;
    }

    @Override
    public void setExpandStateFlags(int flags) {
        expandStateFlags = flags;
    }
}
