/*
 * Syncs users globally, for a group, or for a list; the optional group and list decide how added
 * users are attached and how removed users are detached. Added users reuse a stored user with the
 * same id when one exists.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;

public class UsersMerger extends ModelsSingleMerger<User> {
    private final UserGroup group;
    private final List list;

    public UsersMerger(java.util.List<User> oldModels, java.util.List<User> newModels) {
        this(null, null, oldModels, newModels);
    }

    public UsersMerger(List list, java.util.List<User> oldModels, java.util.List<User> newModels) {
        this(null, list, oldModels, newModels);
    }

    public UsersMerger(UserGroup group, java.util.List<User> oldModels, java.util.List<User> newModels) {
        this(group, null, oldModels, newModels);
    }

    public UsersMerger(UserGroup group, List list, java.util.List<User> oldModels, java.util.List<User> newModels) {
        super(oldModels, newModels);
        this.group = group;
        this.list = list;
    }

    @Override
    protected void addModel(User model) {
        final User existsModel = User.load(model._id);
        if (existsModel != null) {
            existsModel.merge(model);
            existsModel.save();
            model = existsModel;
        } else {
            model.save();
        }
        // The group takes priority: with both set, the user is added only to the group.
        if (group != null) {
            group.add(model);
        } else if (list != null) {
            list.add(model);
        }
    }

    @Override
    protected void mergeModel(User oldModel, User mergeModel) {
        oldModel.merge(mergeModel);
        oldModel.save();
    }

    @Override
    protected void deleteModel(User model) {
        // Only without a group or list is fullDelete called; otherwise the user is detached from
        // groups, lists, or both when both are set.
        if (group == null && list == null) {
            model.fullDelete();
        }
        if (group != null) {
            model.deleteFromGroups();
        }
        if (list != null) {
            model.deleteFromLists();
        }
    }
}
