/*
 * Keeps users from one of several sources: the members of a group, the users a group excludes, the
 * users of a list, or every user. The source is picked from the constructor arguments and the
 * notAdded flag. The list reloads when users, group-user links or user-list links change.
 */
package grocery.shopping.list.capitan.ui.adapter.smart.collections;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.activeandroid.content.ContentProvider;

import grocery.shopping.list.capitan.backend.database.model.BetweenGroupsAndUsers;
import grocery.shopping.list.capitan.backend.database.model.BetweenUsersAndLists;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;

/**
 * ArrayList of Users.
 * Will show the Users of a group or list, the Users not added
 * to a group, or all Users
 */
public class UsersArrayList extends SmartArrayList<User>{
    /**
     * When true and a group is set, the list shows users returned by usersExclude instead of the
     * group's members.
     */
    private boolean notAdded = false;

    private final UserGroup group;
    private final List list;

    /**
     * The public constructors pass at most one of group and list, so only one source is ever set.
     */
    private UsersArrayList(@Nullable UserGroup group, @Nullable List list) {
        this.group = group;
        this.list = list;
        updateData();
        notifyCollectionChange();
    }

    public UsersArrayList() {
        this(null, null);
    }

    public UsersArrayList(@Nullable List list) {
        this(null, list);
    }

    public UsersArrayList(@Nullable UserGroup group) {
        this(group, null);
    }

    /**
     * The delegated constructor has already loaded once with notAdded false. This constructor sets
     * the flag and loads again, so the items reflect the flag.
     */
    public UsersArrayList(@Nullable UserGroup group, boolean notAdded) {
        this(group, null);
        this.notAdded = notAdded;
        updateData();
        notifyCollectionChange();
    }

    @Override
    protected void updateData() {
        clear();

        java.util.List<User> users;
        // For example, group set with notAdded true gives group.usersExclude(); group set with
        // false gives group.users(); a list alone gives list.users() either way; with neither,
        // every user is loaded.
        if(!notAdded) {
            if (group != null) {
                users = group.users();
            } else {
                if (list != null) {
                    users = list.users();
                } else {
                    users = User.loadAll();
                }
            }
        } else {
            if (group != null) {
                users = group.usersExclude();
            } else {
                if (list != null) {
                    users = list.users();
                } else {
                    users = User.loadAll();
                }
            }
        }
        // Sizes the backing array for the whole result before addAll.
        ensureCapacity(users.size());

        addAll(users);
    }

    @Override
    protected Uri[] getSubscribeUris() {
        return new Uri[]{
                ContentProvider.createUri(User.class, null),
                ContentProvider.createUri(BetweenGroupsAndUsers.class, null),
                ContentProvider.createUri(BetweenUsersAndLists.class, null)
        };
    }
}
