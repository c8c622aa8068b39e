/*
 * Join-table row linking one UserGroup to one List, so a group can hold many lists and a list can
 * belong to many groups.
 */
package grocery.shopping.list.capitan.backend.database.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "BetweenGroupsAndLists")
public class BetweenGroupsAndLists extends Model {
    public static final String GROUP = "_Group";
    public static final String LIST = "_List";

    @Column(name = GROUP)
    public UserGroup group;

    @Column(name = LIST)
    public List list;
}
