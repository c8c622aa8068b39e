/*
 * Holds the views of one row in a product search dropdown: the product name, history and search
 * icons, a bottom shadow and a click area. It extends the plain RecyclerView holder rather than
 * BaseViewHolder.
 */
package grocery.shopping.list.capitan.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;

public class SearchProductHolder extends RecyclerView.ViewHolder {
    public View container;
    public View bottomShadow;
    public TextView textView;
    public ImageView historyIcon;
    public ImageView searchIcon;
    public View clickableView;

    /**
     * Each view is looked up once per holder, so binding code only sets their content and
     * visibility.
     */
    public SearchProductHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.containerDropdown);
        bottomShadow = itemView.findViewById(R.id.bottomShadow);
        textView = (TextView)itemView.findViewById(R.id.textProductName);
        historyIcon = (ImageView) itemView.findViewById(R.id.historyIcon);
        searchIcon = (ImageView) itemView.findViewById(R.id.searchIcon);
        clickableView = itemView.findViewById(R.id.clickableView);
    }
}
