/*
 * Shows one list on the watch, given as JSON in the intent extra that start writes and onCreate
 * reads back. Views exist only once the WatchViewStub has inflated its layout, so the header, the
 * product list, the adapter and the listeners are all set up inside that callback. Tapping a row
 * flips that product's check flag and sends the product over the data layer, and scrolling slides
 * the header up. The WearDataTransfer made in onCreate is shared by the click handler and closed
 * in onDestroy, along with the adapter's own connection.
 */
package grocery.shopping.list.capitan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.ui.ColorUtils;
import grocery.shopping.list.capitan.backend.GsonTemplate;
import grocery.shopping.list.capitan.transfer.WearDataTransfer;
import grocery.shopping.list.capitan.transfer.data.ListItem;
import grocery.shopping.list.capitan.ui.adapter.ProductsAdapter;
import grocery.shopping.list.capitan.ui.adapter.holder.ProductItemViewHolder;

public class ListActivity extends Activity {

    public static final String LIST_JSON = "extra_list_json";

    private ListItem listItem;

    private TextView header;
    private float headerOffsetY = 0f;

    private WearDataTransfer dataTransfer;
    private ProductsAdapter productsAdapter;

    /**
     * Uses gsonSimple so every field of the list is written, not just Expose ones; onCreate parses
     * with the same instance.
     */
    public static void start(final Activity activity, final ListItem listItem) {
        Intent intent = new Intent(activity, ListActivity.class);
        intent.putExtra(LIST_JSON, GsonTemplate.gsonSimple.toJson(listItem));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must be present and hold a ListItem, since the layout callback reads its name,
        // color and id without checks.
        listItem = GsonTemplate.gsonSimple.fromJson(getIntent().getStringExtra(LIST_JSON), ListItem.class);

        dataTransfer = new WearDataTransfer(this);

        setContentView(R.layout.activity_list);
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // findViewById only finds the header and list after this callback, so all view work and
        // the adapter's creation wait until then.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                header = (TextView) stub.findViewById(R.id.header);
                header.setText(listItem.name);
                header.setBackgroundColor(ColorUtils.parseColor(listItem.color));

                WearableListView list = (WearableListView) stub.findViewById(R.id.list);
                productsAdapter = new ProductsAdapter(ListActivity.this, listItem);
                list.setAdapter(productsAdapter);
                list.setClickListener(new WearableListView.ClickListener() {
                    @Override
                    public void onClick(WearableListView.ViewHolder viewHolder) {
                        ProductItemViewHolder holder = (ProductItemViewHolder) viewHolder;
                        // The holder's product is the adapter's array element itself, so this flip
                        // changes the adapter's data too; the strike-through is only redrawn on
                        // the next bind.
                        holder.productItem.check = !holder.productItem.check;
                        holder.productCheck.setChecked(holder.productItem.check);
                        // Sends the whole toggled product as JSON on the "/message/product/check"
                        // path.
                        dataTransfer.sendUpdate("/message/product/check", GsonTemplate.gsonSimple.toJson(holder.productItem));
                    }

                    @Override
                    public void onTopEmptyRegionClick() {
                    }
                });
                // Posting defers the read until after layout, so headerOffsetY holds the header's
                // laid-out Y; until then it stays 0.
                header.post(new Runnable() {
                    @Override
                    public void run() {
                        headerOffsetY = header.getY();
                    }
                });
                list.addOnScrollListener(new WearableListView.OnScrollListener() {
                    @Override
                    public void onScroll(int scroll) {
                    }

                    @Override
                    public void onAbsoluteScrollChange(int scroll) {
                        // Negative scroll is clamped to 0, so the header never drops below its
                        // rest spot: offset 20 and scroll 50 give Y -30, scroll -10 keeps Y 20.
                        header.setY(headerOffsetY - Math.max(0, scroll));
                    }

                    @Override
                    public void onScrollStateChanged(int scrollState) {
                    }

                    @Override
                    public void onCentralPositionChanged(int centralPosition) {
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The data-layer connections made in onCreate end with the screen.
        dataTransfer.disconnect();
        // The adapter is null if the screen is destroyed before the layout callback ran.
        if (productsAdapter != null) {
            productsAdapter.release();
        }
        super.onDestroy();
    }
}
