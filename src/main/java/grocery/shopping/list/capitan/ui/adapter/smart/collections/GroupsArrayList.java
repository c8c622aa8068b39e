/*
 * Keeps the user groups of one list, or of every list when none is given, optionally narrowed by a
 * name filter that is passed to the loaders. The list reloads when groups, group-user links or
 * group-list links change. filterByName reloads only when the filter value actually differs from
 * the current one.
 */
package grocery.shopping.list.capitan.ui.adapter.smart.collections;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.activeandroid.content.ContentProvider;

import grocery.shopping.list.capitan.backend.database.model.BetweenGroupsAndLists;
import grocery.shopping.list.capitan.backend.database.model.BetweenGroupsAndUsers;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;

/**
 * ArrayList of UserGroups.
 * Will either show the UserGroups of a list
 * or all UserGroups, optionally filtered by name
 */
public class GroupsArrayList extends SmartArrayList<UserGroup> {

    private final List list;
    /**
     * Passed as is to whichever loader is used. It starts as null and is changed only through
     * filterByName.
     */
    private String subName = null;

    public GroupsArrayList(@Nullable List list) {
        this.list = list;
        updateData();
        notifyCollectionChange();
    }

    public GroupsArrayList() {
        this(null);
    }

    @Override
    protected void updateData() {
        // Clearing first makes each reload replace the items instead of appending to them.
        clear();

        java.util.List<UserGroup> groups;
        if (list == null) {
            groups = UserGroup.loadAll(subName);
        } else {
            groups = list.groups(subName);
        }

        // Reserves room for the whole result before addAll, so the backing array is grown at most
        // once.
        ensureCapacity(groups.size());

        addAll(groups);
    }

    @Override
    protected Uri[] getSubscribeUris() {
        return new Uri[]{
                ContentProvider.createUri(UserGroup.class, null),
                ContentProvider.createUri(BetweenGroupsAndUsers.class, null),
                ContentProvider.createUri(BetweenGroupsAndLists.class, null)
        };
    }

    /**
     * Compares null-safely. For example, null followed by "mi" reloads, "mi" followed by null
     * reloads because "mi".equals(null) is false, and "mi" followed by "mi" does nothing.
     */
    public void filterByName(String subName) {
        boolean isNew;
        if(this.subName == null) {
            if(subName == null) {
                isNew = false;
            } else {
                isNew = true;
            }
        } else {
            if(!this.subName.equals(subName)) {
                isNew = true;
            } else {
                isNew = false;
            }
        }

        if(isNew) {
            this.subName = subName;
            updateData();
        }
    }
}
