/*
 * Shows an edit form for one product's notice, quantity and, for custom products, its category,
 * working on a copy reloaded from the database by _id. Edits go to that copy; the plus, minus and
 * OK buttons first re-read the quantity field, and OK saves the copy and calls eventUpdate before
 * dismissing and notifying the positive listener. Changing the category opens
 * ChangeProductCategoryDialog, which saves on its own, and afterwards only categoryId is copied
 * back from a fresh read. Cancel dismisses without saving the copy, though a category change
 * already saved by the nested dialog stays stored.
 */
package grocery.shopping.list.capitan.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.ui.EditorListener;
import grocery.shopping.list.capitan.ui.utils.UIUtils;
import grocery.shopping.list.capitan.ui.view.TintableImageView;

public class AdvanceProductEditDialog extends BaseAlertDialog {

    /**
     * Record loaded by the passed product's _id; every edit goes here, and the passed object is
     * not changed.
     */
    final Product localProduct;

    final View view;
    final EditText notice;
    final EditText qty;
    final Button qtyPlus;
    final Button qtyMinus;
    final View categoryContainer;
    final View categoryChange;
    final TextView categoryName;
    final TintableImageView categoryColor;

    final Button btnOk;
    final Button btnCancel;
    /**
     * Kept so readQty can reuse the quantity check; it is assigned during construction, before any
     * click can reach readQty.
     */
    EditorListener qtyEditorListener;

    public AdvanceProductEditDialog(@NonNull final Context context, @NonNull final List list, @NonNull Product product) {
        localProduct = new Select().from(Product.class).where("_id=?", product._id).executeSingle();

        view = LayoutInflater.from(context).inflate(R.layout.advance_product_edit_layout, null);
        notice = (EditText) view.findViewById(R.id.editProductNotice);
        qty = (EditText) view.findViewById(R.id.editProductQty);
        qtyPlus = (Button) view.findViewById(R.id.editProductQtyPlus);
        qtyMinus = (Button) view.findViewById(R.id.editProductQtyMinus);
        categoryContainer = view.findViewById(R.id.containerCategory);
        categoryChange = view.findViewById(R.id.btnCategoryChange);
        categoryName = (TextView) view.findViewById(R.id.textCategoryName);
        categoryColor = (TintableImageView) view.findViewById(R.id.imgCurrentCategory);
        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);

        qtyPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is re-read first because the user may have typed a value; a value that
                // the field's own check refuses leaves the stored quantity.
                readQty();
                // With the field showing 3, plus stores and shows 4; if the field holds text such
                // as "abc", the stored quantity is incremented instead.
                localProduct.qty++;
                qty.setText("" + localProduct.qty);
            }
        });

        qtyMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readQty();
                localProduct.qty--;

                // Clamps at zero: with quantity 0, minus gives -1 and then 0 again, so the field
                // never shows a negative count.
                localProduct.qty = Math.max(localProduct.qty, 0);
                qty.setText("" + localProduct.qty);
            }
        });

        categoryChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nested dialog gets a fresh database copy rather than localProduct, so its
                // save does not write the unsaved notice and quantity edits made here.
                ChangeProductCategoryDialog dialog = new ChangeProductCategoryDialog(context, list, getProduct());

                dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Product product = getProduct();
                        /*
                         * Copy fields that might be changed while category dialog is showing;
                         * To this moment should be changed - category id;
                         */
                        localProduct.categoryId = product.categoryId;
                        // Refreshes only the category row, so the notice and quantity fields keep
                        // what the user typed.
                        updateCategoryUI(localProduct);
                    }
                });

                dialog.getDialog().show();
            }
        });

        UIUtils.registerEditorListener(notice, new EditorListener() {
            @Override
            public void onErrorEdit(EditText editor) {

            }

            @Override
            public void onCompleteEdit(EditText editor) {
                localProduct.notice = notice.getText().toString();
                updateUI(localProduct);
            }

            @Override
            public boolean validateText(String text) {
                return true;
            }
        });

        UIUtils.registerEditorListener(qty, qtyEditorListener = new EditorListener() {
            @Override
            public void onErrorEdit(EditText editor) {

            }

            @Override
            public void onCompleteEdit(EditText editor) {
                localProduct.qty = Integer.valueOf(qty.getText().toString());
                updateUI(localProduct);
            }

            @Override
            public boolean validateText(String text) {
                // Empty input is refused, so clearing the field keeps the last stored quantity.
                if (text.isEmpty()) {
                    return false;
                }

                // Non-numeric text, or a number too large for an int, is rejected.
                int number;
                try {
                    number = Integer.valueOf(text);
                } catch (NumberFormatException e) {
                    return false;
                }

                // Zero passes; only negative numbers are refused.
                if (number < 0) {
                    return false;
                }

                return true;
            }
        });

        // Initial values come from the passed product, while all later reads and saves use
        // localProduct.
        updateUI(product);

        dialog = new AlertDialog.Builder(context, R.style.CapitanBase_Dialog)
                .setTitle(context.getResources().getString(R.string.product_edit_dialog_title, product.name))
                .setView(view)
                .create();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice is read straight from the field, so typed text is saved even if the
                // edit was never completed; the quantity goes through readQty, which keeps the
                // stored value when the field is invalid.
                localProduct.notice = notice.getText().toString();
                readQty();

                localProduct.save();
                localProduct.eventUpdate();

                dialog.dismiss();

                // There is no dialog button behind this click, so 0 is passed as the index.
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, 0);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Copies the field into localProduct only when it passes the editor listener's check; for
     * "-2", "" or "12x" the previous quantity stays.
     */
    private void readQty() {
        if (qtyEditorListener.validateText(qty.getText().toString())) {
            localProduct.qty = Integer.valueOf(qty.getText().toString());
        }
    }

    private void updateUI(Product product) {
        notice.setText(product.notice);
        qty.setText("" + product.qty);
        // The category row is shown only for custom products.
        categoryContainer.setVisibility(product.custom ? View.VISIBLE : View.GONE);
        updateCategoryUI(product);
    }

    private void updateCategoryUI(Product product) {
        // Looks the category up by id on every call; its name fills the label and its colour tints
        // the image.
        Category category = new Select().from(Category.class).where("_id=?", product.categoryId).executeSingle();
        categoryName.setText(category.name);
        categoryColor.setColorFilter(category.getIntegerColor());
    }

    /**
     * Re-reads the stored product, so changes the nested category dialog saved are seen, not the
     * in-memory copy.
     */
    private Product getProduct() {
        return new Select().from(Product.class).where("_id=?", localProduct._id).executeSingle();
    }
}
