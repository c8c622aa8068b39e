/*
 * Join-table row linking one User to one List, so a user can hold many lists and a list can be
 * shared among many users.
 */
package grocery.shopping.list.capitan.backend.database.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "BetweenUsersAndLists")
public class BetweenUsersAndLists extends Model {
    public static final String USER = "_User";
    public static final String LIST = "_List";

    @Column(name = USER)
    public User user;

    @Column(name = LIST)
    public List list;
}
