/*
 * Syncs a list's products in bulk: every incoming product, new or existing, is written at once
 * through TableInsertOrReplacer, and stored products absent from the incoming list are deleted one
 * by one.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import com.activeandroid.query.Select;

import grocery.shopping.list.capitan.backend.database.TableInsertOrReplacer;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;

public class ProductsMerger extends ModelsMerger<Product> {

    /**
     * list must not be null, since its _id is stamped on every incoming product here.
     */
    public ProductsMerger(List list, java.util.List<Product> oldModels, java.util.List<Product> newModels) {
        super(oldModels, newModels);
        for (Product newModel : getNewModels()) {
            newModel.categoryId = getCategoryId(newModel);
            newModel.listId = list._id;
        }
    }

    private String getCategoryId(Product model) {
        final String categoryId;
        // A missing or other category id stays other; an id with no row in the Category table also
        // falls back to other.
        if (model.categoryId != null && !Category.OTHER_CATEGORY_ID.equals(model.categoryId)) {
            final boolean existsCategory = new Select()
                    .from(Category.class)
                    .where("_id=?", model.categoryId)
                    .exists();
            categoryId = existsCategory ? model.categoryId : Category.OTHER_CATEGORY_ID;
        } else {
            categoryId = Category.OTHER_CATEGORY_ID;
        }
        return categoryId;
    }

    @Override
    protected void fullMergeModels(java.util.List<Product> newModels, java.util.List<Product> deleteModels) throws Exception {
        final TableInsertOrReplacer productsUpdater = new TableInsertOrReplacer(Product.class, newModels);
        productsUpdater.execute();
        // Deletions run after the bulk write.
        for (Product deleteModel : deleteModels) {
            deleteModel.delete();
        }
    }
}
