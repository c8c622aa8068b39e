/*
 * Shows every shopping list as a row with a color circle, the names of its products, its creation
 * time and its first letter. A ContentObserver registered on the List and Product provider URIs
 * re-queries all lists when either table changes, so editing a product refreshes the subtitle of
 * its row. The owning screen calls unregister, and finalize calls it too.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ListsAdapter extends SimpleCursorAdapter {

    /**
     * Log tag taken from the runtime class, used by getDateCurrentTimeZone when formatting fails.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * The Handler ties onChange delivery to the looper of the thread that constructs the adapter.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            ListsAdapter.this.notifyDataSetInvalidated();
            // changeCursor closes the old cursor. The invalidate and changed notifications around
            // it make the list view drop and rebuild its rows.
            ListsAdapter.this.changeCursor(List.loadAllCursor());
            ListsAdapter.this.notifyDataSetChanged();
        }
    };

    public ListsAdapter(Context context) {
        // The base class binds _Name into item_title; the color, subtitle, time and letter are
        // filled in bindView.
        super(context, R.layout.item_list, List.loadAllCursor(), new String[] { "_Name" }, new int[] { R.id.item_title }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        register();
    }

    private void register() {
        // Registered with descendants on for both tables, sharing one observer, so one unregister
        // call removes both.
        Uri notificationUri = ContentProvider.createUri(List.class, null);
        Cache.getContext().getContentResolver().registerContentObserver(notificationUri, true, contentObserver);

        notificationUri = ContentProvider.createUri(Product.class, null);
        Cache.getContext().getContentResolver().registerContentObserver(notificationUri, true, contentObserver);
    }

    /** Called by the screen when it is destroyed, so the resolver no longer holds the adapter. */
    public void unregister() {
        Cache.getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
        super.bindView(view, context, cursor);

        // Convert cursor to model item and update field
        List list = new List();
        // Builds a List model from the current cursor row so that its color, products and creation
        // time can be read.
        list.loadFromCursor(cursor);

        CircleImageView imageView = ((CircleImageView) view.findViewById(R.id.circle_image_view));
        // The list's color, converted by getIntegerColor, fills the circle.
        imageView.setImageDrawable(new ColorDrawable(list.getIntegerColor()));

        StringBuilder stringBuilder = new StringBuilder();
        java.util.List<Product> products = list.products();
        // Names are joined with ", " and the last one ends with "."; e.g. Milk and Eggs give
        // "Milk, Eggs.", and Milk alone gives "Milk.". No products leaves the builder empty.
        for (int i = 0; i < products.size(); i++) {
            stringBuilder.append(products.get(i).name);
            if (i < products.size() - 1) {
                stringBuilder.append(", ");
            } else {
                stringBuilder.append(".");
            }
        }

        String subtitle = stringBuilder.toString();

        // An empty subtitle, meaning the list has no products, is replaced by the no_products_yet
        // string.
        if (subtitle.isEmpty()) {
            subtitle = context.getResources().getString(R.string.no_products_yet);
        }

        ((TextView) view.findViewById(R.id.item_subtitle)).setText(subtitle);

        // createdAt is read as epoch milliseconds and formatted as hours, minutes, month and day.
        String date = getDateCurrentTimeZone(list.createdAt.longValue());

        ((TextView) view.findViewById(R.id.item_time)).setText("Created at " + date);

        String mChar = "";

        // Guards charAt(0), which would throw on an empty name; the letter view is then set to
        // blank.
        if (!list.name.isEmpty()) {
            mChar = String.valueOf(list.name.charAt(0));
        }

        ((TextView) view.findViewById(R.id.item_text_single)).setText(mChar);
    }

    @Override
    protected void finalize() throws Throwable {
        unregister();
        super.finalize();
    }

    /**
     * Formats a timestamp in milliseconds as "HH:mm MM/dd" in the default time zone and locale.
     * Any exception is logged and yields "".
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try {
            // Calendar.getInstance uses the default time zone, so the same timestamp shows a
            // different hour on devices set to other zones.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MM/dd", Locale.getDefault());
            Date currentTimeZone = calendar.getTime();
            return sdf.format(currentTimeZone);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }
}
