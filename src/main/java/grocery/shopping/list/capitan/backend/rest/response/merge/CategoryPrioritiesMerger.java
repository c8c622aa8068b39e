/*
 * Syncs a list's category priorities with the incoming ones through the single-item merge hooks,
 * storing each under the given list and then syncing its entity orders with a nested merger. A
 * failed nested merge throws, which the enclosing merge() catches so the whole merge reports
 * failure.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import grocery.shopping.list.capitan.backend.database.model.CategoryPriority;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;

public class CategoryPrioritiesMerger extends ModelsSingleMerger<CategoryPriority> {
    private final List list;
    private final User currentUser;

    public CategoryPrioritiesMerger(User currentUser, List list, java.util.List<CategoryPriority> oldModels, java.util.List<CategoryPriority> newModels) {
        super(oldModels, newModels);
        this.list = list;
        this.currentUser = currentUser;
    }

    /**
     * Stored entity orders are read through entityOrders() and compared with the incoming field
     * entityOrders.
     */
    private void subMerge(CategoryPriority oldModel, CategoryPriority mergeModel) {
        final EntityOrdersMerger entityOrdersMerger = new EntityOrdersMerger(oldModel, oldModel.entityOrders(), mergeModel.entityOrders);
        if (!entityOrdersMerger.merge()) {
            throw new IllegalStateException("EntityOrders didn't merge in list");
        }
    }

    @Override
    protected void addModel(CategoryPriority model) {
        // Skip category priorities owned by the current user
        if (model.ownerId.equals(currentUser._id)) {
            return;
        }
        // A null list leaves the priority unattached, with listId null.
        model.listId = list == null ? null : list._id;
        model.save();
        // Passing the model twice compares its stored orders with its own incoming ones.
        subMerge(model, model);
    }

    @Override
    protected void mergeModel(CategoryPriority oldModel, CategoryPriority mergeModel) {
        oldModel._id = mergeModel._id;
        oldModel.listId = list == null ? null : list._id;
        oldModel.placeId = mergeModel.placeId;
        oldModel.ownerId = mergeModel.ownerId;
        oldModel.save();
        subMerge(oldModel, mergeModel);
    }

    @Override
    protected void deleteModel(CategoryPriority model) {
        model.fullDelete();
    }
}
