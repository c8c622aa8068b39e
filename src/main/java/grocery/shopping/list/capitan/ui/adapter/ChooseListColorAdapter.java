package grocery.shopping.list.capitan.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.ui.utils.ColorUtils;

/**
 * Grid of the list colour choices; positions index ColorUtils.listPrimaryColors and chosenColor
 * holds the index of the list's current colour.
 */
public class ChooseListColorAdapter extends BaseAdapter {

    private Context context;

    private int chosenColor;

    public ChooseListColorAdapter(Context context, List list) {
        this.context = context;
        // indexOf returns -1 when the list's colour string is not in the palette, which the next
        // check catches.
        this.chosenColor = ColorUtils.listPrimaryColors.indexOf(list.color);

        if (this.chosenColor < 0) {
            // Falls back to the palette entry spelled as "#" plus the hex of PRIMARY_COLOR, the
            // same value getView passes to getIntegerColor. If that string is absent too,
            // chosenColor stays -1 and no position matches it.
            this.chosenColor = ColorUtils.listPrimaryColors.indexOf("#" + Integer.toHexString(ColorUtils.PRIMARY_COLOR));
        }
    }

    @Override
    public int getCount() {
        return ColorUtils.listPrimaryColors.size();
    }

    @Override
    public String getItem(int position) {
        return ColorUtils.listPrimaryColors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the colour string's hash, so two equal strings in the palette would share an
        // id.
        return ColorUtils.listPrimaryColors.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.color_picker_item, parent, false);
        }

        CircleImageView colorView = (CircleImageView) convertView.findViewById(R.id.color_image_view);
        View shape = convertView.findViewById(R.id.select_color_view);

        colorView.setImageDrawable(new ColorDrawable(ColorUtils.getIntegerColor(ColorUtils.listPrimaryColors.get(position), ColorUtils.PRIMARY_COLOR)));

        // Set for every position, since a recycled view may come from the chosen one.
        shape.setVisibility(position == chosenColor ? View.GONE : View.VISIBLE);

        return convertView;
    }
}
