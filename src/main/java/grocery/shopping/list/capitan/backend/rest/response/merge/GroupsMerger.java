/*
 * Syncs user groups, either globally or inside one list, and for each stored group syncs its
 * members with a nested UsersMerger bound to the group and the list. When a list is given, removed
 * groups are only taken out of the list with list.remove, and added groups are attached with
 * list.add.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import com.activeandroid.Cache;

import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;

public class GroupsMerger extends ModelsSingleMerger<UserGroup> {
    private final List list;
    private final String userId;

    public GroupsMerger(java.util.List<UserGroup> oldModels, java.util.List<UserGroup> newModels) {
        this(null, oldModels, newModels);
    }

    public GroupsMerger(List list, java.util.List<UserGroup> oldModels, java.util.List<UserGroup> newModels) {
        super(oldModels, newModels);
        this.list = list;
        // The current user's id is read once per merger from the application context.
        userId = UserInitializer.getUserId(Cache.getContext());
    }

    @Override
    protected void addModel(UserGroup model) {
        // Only groups owned by the current user
        if (userId.equals(model.ownerId)) {
            // Captured before model may be replaced by the stored group, so the incoming members
            // still drive the user merge.
            final java.util.List<User> newUsers = model.users;
            UserGroup existsModel = UserGroup.load(model._id);
            // A group already stored under the same id absorbs the incoming data instead of being
            // saved as a second copy.
            if (existsModel != null) {
                existsModel.merge(model);
                model = existsModel;
            }
            model.save();
            if (list != null) {
                list.add(model);
            }
            //Merge group users
            final UsersMerger usersMerger = new UsersMerger(model, list, model.users(), newUsers);
            if (!usersMerger.merge()) {
                throw new IllegalStateException("Users didn't merge in group");
            }
        }
    }

    @Override
    protected void mergeModel(UserGroup oldModel, UserGroup mergeModel) {
        oldModel.merge(mergeModel);
        oldModel.save();
        final UsersMerger usersMerger = new UsersMerger(oldModel, list, oldModel.users(), mergeModel.users);
        if (!usersMerger.merge()) {
            throw new IllegalStateException("Users didn't merge in group");
        }
    }

    @Override
    protected void deleteModel(UserGroup model) {
        if (list == null) {
            model.fullDelete();
        } else {
            list.remove(model);
        }
    }
}
