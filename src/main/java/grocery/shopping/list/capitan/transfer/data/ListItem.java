package grocery.shopping.list.capitan.transfer.data;

/**
 * A list as the watch sees it.
 */
public class ListItem {
    /**
     * All the watch gets of a list; its products come on their own path.
     */
    public String _id;
    public String name;
    public String color;
}
