/*
 * Applies the default-database reply. It replaces categories and default products, then reconciles
 * stored custom defaults that a new non-custom default supersedes. Collisions are worked out
 * before any write, and all writes run in one transaction, which joins the caller's transaction if
 * one is open. On any exception it stores the exception, saves a database error event and returns
 * false.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import grocery.shopping.list.capitan.backend.database.TableInsertOrReplacer;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.rest.response.entity.DefaultDatabase;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HandlerResponseGetDefaultDatabase extends HandlerResponse<DefaultDatabase> {

    @Override
    public boolean handle(Context context, Response<DefaultDatabase> response) throws InterruptedException {
        try {
            // Updaters are only built here; their execute calls do the writes later, inside the
            // transaction.
            TableInsertOrReplacer categoriesUpdater = new TableInsertOrReplacer(
                    Category.class,
                    response.result.categories);

            TableInsertOrReplacer productsDefaultUpdater = new TableInsertOrReplacer(
                    ProductDefault.class,
                    response.result.products);

            // Computed from the rows stored before this update, because the updaters write only
            // after the transaction begins.
            Map<String, List<ProductDefault>> collisionProducts = cropCollisionProducts(response.result.products);

            // When a transaction is already open, the writes join it and the outer caller decides
            // the commit. Only a transaction begun here is marked successful and ended here.
            boolean inTransaction = ActiveAndroid.inTransaction();
            try {
                if (!inTransaction) {
                    ActiveAndroid.beginTransaction();
                }

                categoriesUpdater.execute();
                productsDefaultUpdater.execute();

                executeLogicForCollisionProducts(collisionProducts);

                if (!inTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } finally {
                if (!inTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }

            return true;
        } catch (Exception exception) {
            // A failure anywhere, including one that ends the transaction without
            // setTransactionSuccessful and so rolls it back, is logged, kept for getException and
            // recorded as a database error event.
            exception.printStackTrace();
            setException(exception);
            new ErrorEventBuilder(Event.Action.database)
                    .putDescription("Internal error in updating default database")
                    .putException(exception).build().save();
        }

        return false;
    }

    @Override
    public void notifyObservers(boolean success) {
        //TODO: implement it
    }

    /**
     * Maps each new default's _id to the stored defaults it collides with; new products with no
     * collision get no entry. For example, stored custom "Milk" with id a1 and new non-custom
     * "milk" with id b2 give {b2: [a1]}. A stored product can appear under several new ids.
     */
    private Map<String, List<ProductDefault>> cropCollisionProducts(List<ProductDefault> newDefaultProducts) {
        Map<String, List<ProductDefault>> collisionProductsByNewProductId = new HashMap<>();
        List<ProductDefault> oldDefaultProducts = ProductDefault.loadAll();
        for (ProductDefault newDefaultProduct : newDefaultProducts) {
            List<ProductDefault> collisionProducts = null;
            for (ProductDefault oldDefaultProduct : oldDefaultProducts) {
                if (isCollisionProducts(oldDefaultProduct, newDefaultProduct)) {
                    if (collisionProducts == null) {
                        collisionProducts = new LinkedList<>();
                    }

                    collisionProducts.add(oldDefaultProduct);
                }
            }

            if (collisionProducts != null) {
                collisionProductsByNewProductId.put(newDefaultProduct._id, collisionProducts);
            }
        }

        return collisionProductsByNewProductId;
    }

    /**
     * A collision needs names equal ignoring case and different ids, with the stored product
     * custom and the incoming one not. Equal ids are left to the replacer.
     */
    private boolean isCollisionProducts(ProductDefault oldDefaultProduct, ProductDefault newDefaultProduct) {
        boolean isEqualNames    = newDefaultProduct.name.toLowerCase().equals(oldDefaultProduct.name.toLowerCase());
        boolean isEqualIds      = newDefaultProduct._id.equals(oldDefaultProduct._id);
        boolean isNewCustom     = newDefaultProduct.custom;
        boolean isOldCustom     = oldDefaultProduct.custom;

        return isEqualNames && !isEqualIds && isOldCustom && !isNewCustom;
    }

    /**
     * For each superseded custom default, Product rows are repointed from its id to the new
     * default's id and the old default row is deleted. Then every child of the new default is
     * marked non-custom and gets eventUpdate(true).
     */
    private void executeLogicForCollisionProducts(Map<String, List<ProductDefault>> collisionProducts) {
        for (String newProductId : collisionProducts.keySet()) {
            List<ProductDefault> oldCollisionProducts = collisionProducts.get(newProductId);
            for (ProductDefault oldCollisionProduct : oldCollisionProducts) {
                new Update(Product.class)
                        .set("_Parent_id=?", newProductId)
                        .where("_Parent_id=?", oldCollisionProduct._id)
                        .execute();

                new Delete().from(ProductDefault.class).where("_id=?", oldCollisionProduct._id).execute();
            }

            new Update(Product.class)
                    .set("_Custom=?", false)
                    .where("_Parent_id=?", newProductId).execute();

            // Reloaded after the bulk updates, so each child carries the new parent id and the
            // cleared custom flag when eventUpdate runs.
            List<Product> children = new Select().from(Product.class).where("_Parent_id=?", newProductId).execute();
            for (Product child : children) {
                child.eventUpdate(true);
            }
        }
    }
}
