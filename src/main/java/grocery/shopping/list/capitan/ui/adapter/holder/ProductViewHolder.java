/*
 * Holds the views of a product row: checkbox, quantity and notice text, and delete and edit
 * images. It also carries two per-row flags, pinned and editing, which code outside this class
 * reads and sets.
 */
package grocery.shopping.list.capitan.ui.adapter.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;

public class ProductViewHolder extends BaseViewHolder {
    public View clickableView;
    public CheckBox checkBox;
    public View background;
    public View containerTextQty;
    public TextView textQty;
    public TextView textNotice;
    public ImageView deleteImage;
    public ImageView editButton;
    /**
     * Both flags start false and stay with the holder object when it is reused for another
     * product, unless the binding code resets them.
     */
    public boolean isPinned = false;
    public boolean isEditing = false;
    public ProductViewHolder(View v) {
        super(v);
        clickableView = v.findViewById(R.id.clickableView);
        checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        background = v.findViewById(R.id.container);
        containerTextQty = v.findViewById(R.id.containerTextQty);
        textQty = (TextView) v.findViewById(R.id.textQty);
        textNotice = (TextView) v.findViewById(R.id.textNotice);
        deleteImage = (ImageView) v.findViewById(R.id.image_delete);
        editButton = (ImageView) v.findViewById(R.id.buttonEdit);
    }
}
