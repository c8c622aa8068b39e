/*
 * Caches a product row's color strip, name and checkbox views with the product bound to it;
 * ProductsAdapter fills these on bind and ListActivity's click handler flips the product's check
 * flag.
 */
package grocery.shopping.list.capitan.ui.adapter.holder;

import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.transfer.data.ProductItem;

public class ProductItemViewHolder extends WearableListView.ViewHolder {
    /**
     * Holds the adapter's own array element, not a copy.
     */
    public ProductItem productItem;
    public View categoryColor;
    public TextView productName;
    public CheckBox productCheck;

    public ProductItemViewHolder(View itemView) {
        super(itemView);
        categoryColor = itemView.findViewById(R.id.categoryColor);
        productName = (TextView) itemView.findViewById(R.id.productName);
        productCheck = (CheckBox) itemView.findViewById(R.id.productCheck);
    }
}
