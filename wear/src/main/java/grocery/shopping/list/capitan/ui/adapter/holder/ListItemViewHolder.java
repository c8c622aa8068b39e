/*
 * Caches one list row's views, its name text, single-letter text and circled image, with the
 * ListItem field left for whoever binds the row to set.
 */
package grocery.shopping.list.capitan.ui.adapter.holder;

import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.transfer.data.ListItem;

public class ListItemViewHolder extends WearableListView.ViewHolder {
    public ListItem listItem;
    public TextView listName;
    public TextView circleLetter;
    public CircledImageView circle;
    public ListItemViewHolder(final View itemView) {
        super(itemView);
        listName = (TextView) itemView.findViewById(R.id.listName);
        // findViewById returns null for an ID the row layout lacks, leaving that field null.
        circleLetter = (TextView) itemView.findViewById(R.id.item_text_single);
        circle = (CircledImageView) itemView.findViewById(R.id.circle_image_view);

    }
}
