/*
 * Syncs shopping lists for the current user; each added or merged list is saved first and then its
 * products, groups, users and category priorities are synced in that order, each with a nested
 * merger against the list's stored children. Any nested failure throws, so the enclosing merge()
 * reports failure and, when it opened the transaction, nothing is committed.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.utils.CategoryUtils;

public class ListsMerger extends ModelsSingleMerger<List> {
    private final User currentUser;

    public ListsMerger(User currentUser, java.util.List<List> oldModels, java.util.List<List> newModels) {
        super(oldModels, newModels);
        this.currentUser = currentUser;
    }

    private void subMerge(List oldModel, List mergeModel) {
        //Merge products
        final ProductsMerger productsMerger = new ProductsMerger(oldModel, oldModel.products(), mergeModel.products);
        if (!productsMerger.merge()) {
            throw new IllegalStateException("Products didn't merge in list");
        }
        //Merge groups
        final GroupsMerger groupsMerger = new GroupsMerger(oldModel, oldModel.groups(), mergeModel.groups);
        if (!groupsMerger.merge()) {
            throw new IllegalStateException("Groups didn't merge in list");
        }
        //Merge users
        final UsersMerger usersMerger = new UsersMerger(oldModel, oldModel.users(), mergeModel.users);
        if (!usersMerger.merge()) {
            throw new IllegalStateException("Users didn't merge in list");
        }
        //Merge category priorities
        final CategoryPrioritiesMerger categoryPrioritiesMerger = new CategoryPrioritiesMerger(currentUser, oldModel, oldModel.categoryPriorities(), mergeModel.categoryPriorities);
        if (!categoryPrioritiesMerger.merge()) {
            throw new IllegalStateException("CategoryPriorities didn't merge in list");
        }
        // CategoryUtils is built only for its side effects, here on the priorities as stored after
        // the merge.
        new CategoryUtils(oldModel, oldModel.categoryPriorities(), currentUser);
    }

    @Override
    protected void addModel(List model) {
        model.save();
        // Runs on the incoming categoryPriorities field before the children are merged, and again
        // inside subMerge on the stored ones.
        new CategoryUtils(model, model.categoryPriorities, currentUser);
        subMerge(model, model);
    }

    @Override
    protected void mergeModel(List oldModel, List mergeModel) {
        // Only these display fields are copied; children are handled by subMerge.
        oldModel.name = mergeModel.name;
        oldModel.notice = mergeModel.notice;
        oldModel.color = mergeModel.color;
        oldModel.comment = mergeModel.comment;
        oldModel.image = mergeModel.image;
        oldModel.save();
        subMerge(oldModel, mergeModel);
    }

    @Override
    protected void deleteModel(List model) {
        model.fullDelete();
    }
}
