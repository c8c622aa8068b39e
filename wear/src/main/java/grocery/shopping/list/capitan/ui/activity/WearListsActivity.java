/*
 * Shows the phone's shopping lists, published under "/lists", as a round-screen list and opens a
 * ListActivity for the tapped row. Two sources feed one show method: a single read of what the
 * data layer already holds, and the modifier that receives later updates at that path. show parses
 * the JSON, then swaps the array and refreshes the adapter on the main thread. The adapter binds
 * every row from that array.
 */
package grocery.shopping.list.capitan.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.ViewGroup;

import com.google.android.gms.wearable.DataMap;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.GsonTemplate;
import grocery.shopping.list.capitan.transfer.WearDataTransfer;
import grocery.shopping.list.capitan.transfer.data.ListItem;
import grocery.shopping.list.capitan.transfer.receive.modifier.WearDataModifier;
import grocery.shopping.list.capitan.transfer.receive.read.DataTransferReader;
import grocery.shopping.list.capitan.ui.ColorUtils;
import grocery.shopping.list.capitan.ui.adapter.holder.ListItemViewHolder;

/**
 * The watch's start: the lists the phone publishes at "/lists"; tapping one opens its products.
 */
public class WearListsActivity extends Activity {

    private static final String LISTS_PATH = "/lists";

    /**
     * Starts empty, so the adapter reports zero rows until the first read or update arrives. show
     * replaces it as a whole.
     */
    private ListItem[] lists = new ListItem[0];

    private WearDataTransfer dataTransfer;

    private final WearableListView.Adapter adapter = new WearableListView.Adapter() {
        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ListItemViewHolder(getLayoutInflater().inflate(R.layout.item_list, parent, false));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int position) {
            ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
            // The holder keeps its ListItem so the click listener can pass the tapped list to
            // ListActivity without looking it up again.
            holder.listItem = lists[position];
            String name = holder.listItem.name == null ? "" : holder.listItem.name;
            holder.listName.setText(name);
            // The badge is the name's first character upper-cased, so "Groceries" gives "G". A
            // missing or empty name gives an empty badge rather than a failing substring.
            holder.circleLetter.setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase());
            holder.circle.setColorFilter(ColorUtils.parseColor(holder.listItem.color));
        }

        @Override
        public int getItemCount() {
            return lists.length;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WearableListView list = new WearableListView(this);
        setContentView(list);
        list.setAdapter(adapter);
        list.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                // The item stored in the holder during binding is what the list screen receives.
                ListActivity.start(WearListsActivity.this, ((ListItemViewHolder) viewHolder).listItem);
            }

            @Override
            public void onTopEmptyRegionClick() {
            }
        });
        // Later changes come through the modifier, what is stored already through the first read.
        dataTransfer = new WearDataTransfer(this, new WearDataModifier(LISTS_PATH) {
            @Override
            public void update(DataMap dataMap) {
                show(dataMap.getString(WearDataTransfer.EXTRA_JSON));
            }

            @Override
            public void delete(DataMap dataMap) {
            }
        });
        // Fills the screen from what is already stored, even if no change arrives after it opens.
        dataTransfer.read(new DataTransferReader(LISTS_PATH) {
            @Override
            protected void handle(String json) {
                show(json);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The data-layer connection made in onCreate ends with the screen.
        dataTransfer.disconnect();
        super.onDestroy();
    }

    /**
     * Called on the transfer's thread; the rows change on the main thread.
     */
    private void show(String json) {
        final ListItem[] items = GsonTemplate.gsonSimple.fromJson(json, ListItem[].class);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The array is assigned on the main thread, where the adapter reads it. The
                // refresh follows the assignment so rows are rebound from the new array.
                lists = items;
                adapter.notifyDataSetChanged();
            }
        });
    }
}
