/*
 * Lists categories and moves a product to the tapped one. The change is applied in order to the
 * parent default product, then to every product sharing that parent (each then gets
 * eventCategoryChange), then to the passed product, which is saved. Afterwards a CategoryUtils is
 * built from the list's category priorities and the current user, and the positive listener, if
 * set, gets the tapped index.
 */
package grocery.shopping.list.capitan.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.utils.CategoryUtils;
import grocery.shopping.list.capitan.ui.adapter.ChooseCategoryAdapter;

public class ChangeProductCategoryDialog extends BaseAlertDialog {

    public ChangeProductCategoryDialog(@NonNull final Context context,
                                   @NonNull final List list,
                                   @NonNull final Product product) {
        final ChooseCategoryAdapter adapter = new ChooseCategoryAdapter(context, product);

        dialog = new AlertDialog.Builder(context,
                R.style.CapitanBase_Dialog)
                .setTitle(R.string.dialog_title_change_category)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The adapter item at the tapped index is cast to Category; its _id is
                        // what all three updates store.
                        final String newCategoryId = ((Category)adapter.getItem(which))._id;

                        // Update parent
                        updateParent(product, newCategoryId);

                        // Update children
                        updateChildren(product, newCategoryId);

                        // Update local product
                        product.categoryId = newCategoryId;
                        // If this product shares the parent id, updateChildren has already changed
                        // its row; save() also writes this object's other in-memory fields.
                        product.save();

                        // Make sure category priorities are up to date;
                        new CategoryUtils(list, list.categoryPriorities(), new UserInitializer(context).getUser());

                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, which);
                        }
                    }
                })
                .create();
    }

    /*
     * Update category of the parent default product;
     */
    private void updateParent(@NonNull Product product, @NonNull String newCategoryId) {
        // Bulk update matched on the product's parentId; when no default row has that id, nothing
        // changes.
        new Update(ProductDefault.class)
                .set("_Category=?", newCategoryId)
                .where("_id=?", product.parentId)
                .execute();
    }

    private void updateChildren(Product product,  String newCategoryId) {
        // Products are matched only by _Parent_id, with no list condition, so products in other
        // lists that come from the same default also move category.
        new Update(Product.class)
                .set("_Category=?", newCategoryId)
                .where("_Parent_id=?", product.parentId)
                .execute();

        // Fire EVENT for each updated product;
        java.util.List<Product> children = new Select().from(Product.class).where("_Parent_id=?", product.parentId).execute();
        // The children are reloaded after the bulk update, so each one already holds the new
        // category when its event is fired.
        for (Product child : children) {
            child.eventCategoryChange();
        }
    }
}
