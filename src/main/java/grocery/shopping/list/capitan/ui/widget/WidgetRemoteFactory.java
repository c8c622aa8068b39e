/*
 * Supplies the rows of a widget's collection view: it loads every List record from the database
 * into memory, then builds one row per list showing its name, colour and products, with each
 * checked product struck through. The lists are reloaded on creation and whenever the host reports
 * changed data. Each row carries its list id for the click template.
 */
package grocery.shopping.list.capitan.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.activeandroid.query.Select;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Product;

import java.util.ArrayList;
import java.util.List;

public class WidgetRemoteFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    private List<grocery.shopping.list.capitan.backend.database.model.List> items;

    public WidgetRemoteFactory(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        getLists();
    }

    @Override
    public void onDataSetChanged() {
        getLists();
    }

    @Override
    public void onDestroy() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews remoteView = new RemoteViews(
                context.getPackageName(), R.layout.widget_item);

        remoteView.setTextViewText(R.id.note_title, items.get(position).name);
        remoteView.setInt(R.id.widget_row, "setBackgroundColor", items.get(position).getIntegerColor());
        // Removes any children the item holder has before product rows are appended.
        remoteView.removeAllViews(R.id.item_holder);

        List<Product> products = items.get(position).products();

        for (Product product : products) {
            final RemoteViews productRow = new RemoteViews(context.getPackageName(), R.layout.widget_linear_item);
            productRow.setTextViewText(R.id.item_text, product.name);
            // Checked products get ANTI_ALIAS_FLAG plus STRIKE_THRU_TEXT_FLAG, which are distinct
            // bits, so the sum equals their bitwise OR; unchecked products get anti-aliasing
            // alone.
            productRow.setInt(R.id.item_text, "setPaintFlags", product.isChecked() ? (Paint.ANTI_ALIAS_FLAG + Paint.STRIKE_THRU_TEXT_FLAG): Paint.ANTI_ALIAS_FLAG);
            // Only unchecked products get the empty box image; checked ones keep the layout's
            // default image.
            if(!product.isChecked()) {
                productRow.setImageViewResource(R.id.image_chech_box, R.drawable.ic_check_box_outline_blank_white_24dp);
            }
            remoteView.addView(R.id.item_holder, productRow);
        }

        // This extra is merged into the pending intent template set on the widget list, so a tap
        // opens this list.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("list_activity_extra_list_id", items.get(position)._id);
        remoteView.setOnClickFillInIntent(R.id.widget_row, fillInIntent);

        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions and are declared unstable, so they can change when the lists are
        // reloaded.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private void getLists() {
        items = new Select().from(grocery.shopping.list.capitan.backend.database.model.List.class).execute();
    }
}
