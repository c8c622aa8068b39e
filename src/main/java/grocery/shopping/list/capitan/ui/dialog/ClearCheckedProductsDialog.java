/*
 * Confirms removal of every checked product in one list. OK records an analytics event, calls
 * eventRemoveProduct on each checked product, bulk-deletes those rows and then calls the positive
 * listener; Cancel records its own analytics event and calls the negative listener. Each button
 * passes its label text to analytics.
 */
package grocery.shopping.list.capitan.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;

public class ClearCheckedProductsDialog extends BaseAlertDialog {

    public ClearCheckedProductsDialog(@NonNull final Context context, @NonNull final List list) {
        dialog = new AlertDialog.Builder(context,
                R.style.CapitanBase_Dialog)
                .setTitle(R.string.dialog_title_clear_checked_products)
                .setMessage(R.string.dialog_message_clear_checked_products)
                .setPositiveButton(R.string.dialog_clear_checked_products_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // No View is available in a DialogInterface callback, so null is passed.
                        AnalyticsUtils.trackingButton(null, "Clear Checked Products - OK",
                                context.getResources().getString(R.string.dialog_clear_checked_products_positive_button));

                        // Rows are loaded before the delete so each removal event is made from a
                        // record that still exists; select and delete use the same two conditions,
                        // so both cover the same products.
                        java.util.List<Product> deletedProducts =
                                new Select().from(Product.class).where("_ListId=?", list._id).where("_Checked=?", true).execute();
                        for (Product deletedProduct : deletedProducts) {
                            deletedProduct.eventRemoveProduct();
                        }

                        // Clear products;
                        (new Delete()).from(Product.class).where("_ListId=?", list._id).where("_Checked=?", true).execute();

                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_clear_checked_products_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        AnalyticsUtils.trackingButton(null, "Clear Checked Products - CANCEL",
                                context.getResources().getString(R.string.dialog_clear_checked_products_negative_button));

                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, which);
                        }
                    }
                })
                .create();
    }

}
