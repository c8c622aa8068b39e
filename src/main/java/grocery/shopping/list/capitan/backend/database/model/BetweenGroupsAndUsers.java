/*
 * Join-table row linking one UserGroup to one User, so a group can hold many users and a user can
 * belong to many groups.
 */
package grocery.shopping.list.capitan.backend.database.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "BetweenGroupsAndUsers")
public class BetweenGroupsAndUsers extends Model {
    public static final String GROUP = "_Group";
    public static final String USER = "_User";

    @Column(name = GROUP)
    public UserGroup group;

    @Column(name = USER)
    public User user;

}
