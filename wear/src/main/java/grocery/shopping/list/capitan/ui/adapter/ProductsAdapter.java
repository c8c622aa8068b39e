/*
 * Supplies the product rows for one list on the watch. The constructor opens its own
 * WearDataTransfer on the path "/lists/<id>/products" with two sources of data: a modifier that
 * receives update events and a reader for that path. Both parse the JSON into a ProductItem array
 * and post the swap and notifyDataSetChanged together to the main looper, so binding never sees a
 * half-changed array. Until the first data arrives the list shows no rows. The owner must call
 * release to close the connection.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.wearable.DataMap;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.GsonTemplate;
import grocery.shopping.list.capitan.transfer.WearDataTransfer;
import grocery.shopping.list.capitan.transfer.data.ListItem;
import grocery.shopping.list.capitan.transfer.data.ProductItem;
import grocery.shopping.list.capitan.transfer.receive.modifier.WearDataModifier;
import grocery.shopping.list.capitan.transfer.receive.read.DataTransferReader;
import grocery.shopping.list.capitan.ui.ColorUtils;
import grocery.shopping.list.capitan.ui.adapter.holder.ProductItemViewHolder;

public class ProductsAdapter extends WearableListView.Adapter {

    private final static String TAG = ProductsAdapter.class.getSimpleName();

    private final LayoutInflater mInflater;

    private final ListItem listItem;
    private final WearDataTransfer dataTransfer;

    /**
     * Null until the first data arrives; each update replaces the whole array rather than editing
     * it.
     */
    private ProductItem[] products;

    public ProductsAdapter(final Context context, final ListItem listItem) {
        // A list with _id "abc" gives "/lists/abc/products", used by both the modifier and the
        // reader.
        final String path = "/lists/" + listItem._id + "/products";
        this.listItem = listItem;
        mInflater = LayoutInflater.from(context);
        dataTransfer = new WearDataTransfer(context, new WearDataModifier(path) {
            @Override
            public void update(DataMap dataMap) {
                String json = dataMap.getString(WearDataTransfer.EXTRA_JSON);
                // Runs off the main thread, so the array is swapped on the main looper together
                // with the notify.
                final ProductItem[] parsed = GsonTemplate.gsonSimple.fromJson(json, ProductItem[].class);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            products = parsed;
                            notifyDataSetChanged();
                        }
                    });
            }

            // Delete events are ignored, so the rows keep their last contents.
            @Override
            public void delete(DataMap dataMap) {
            }
        });
        // Data read here is parsed and swapped in exactly as an update is.
        dataTransfer.read(new DataTransferReader(path) {
            @Override
            protected void handle(String json) {
                // Parsing runs on the calling thread; only the assignment and notify go to the
                // main looper.
                final ProductItem[] parsed = GsonTemplate.gsonSimple.fromJson(json, ProductItem[].class);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        products = parsed;
                        notifyDataSetChanged();
                    }
                });
            }
        });

    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductItemViewHolder(mInflater.inflate(R.layout.item_product, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ProductItemViewHolder productHolder = (ProductItemViewHolder) holder;
        // The holder keeps a reference to the array element, so changes made through it alter this
        // adapter's data until the next swap.
        productHolder.productItem = products[position];
        productHolder.productName.setText(products[position].name);
        productHolder.productCheck.setChecked(products[position].check);
        // OR sets and AND-NOT clears only the strike-through bit, keeping other paint flags;
        // clearing matters because recycled views may still carry it.
        productHolder.productName.setPaintFlags(productHolder.productItem.check ? productHolder.productName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : productHolder.productName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        // A null, empty or bad category color shows as PRIMARY_COLOR.
        productHolder.categoryColor.setBackgroundColor(ColorUtils.parseColor(productHolder.productItem.categoryColor));

    }

    @Override
    public int getItemCount() {
        // Reports zero rows before the first data arrives.
        return products == null ? 0 : products.length;
    }

    /** Releases the data-layer connection when the screen showing the list is destroyed. */
    public void release() {
        dataTransfer.disconnect();
    }
}
