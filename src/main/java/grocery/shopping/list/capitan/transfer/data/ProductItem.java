package grocery.shopping.list.capitan.transfer.data;

/**
 * A product of a list as the watch sees it.
 */
public class ProductItem {
    /**
     * Matched against the _id column of the phone's products.
     */
    public String _id;
    public String name;
    public String categoryId;
    public String categoryColor;
    public String listId;
    /**
     * The state the phone's product is given on arrival.
     */
    public boolean check;
}
