/*
 * Models one product on a shopping list as a row of Products, extending the catalogue fields of
 * ProductDefault with quantity, checked state, owning list and the catalogue entry it came from.
 * Its event methods record an Event for add, update, category change and removal, addressed under
 * the owning list's products endpoint. Except for system updates, each first captures the device's
 * current location into the JSON-only location field, so the event data carries where the change
 * was made.
 */
package grocery.shopping.list.capitan.backend.database.model;

import com.activeandroid.Cache;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.backend.utils.LocationUtils;
import grocery.shopping.list.capitan.transfer.data.ProductItem;

@Table(name = "Products")
public class Product extends ProductDefault {

    public static final String QTY = "_Qty";
    @Column(name = QTY)
    @Expose
    public int qty;

    /**
     * Not a column: the location is sent only with event JSON.
     */
    @Expose
    public Location location;

    /**
     * geo holds latitude then longitude; timestamp is the fix time from android Location.getTime,
     * in milliseconds since the epoch.
     */
    static class Location {
        @Expose
        public double[] geo;
        @Expose
        public long timestamp;


    }

    public static final String CHECK = "_Checked";
    @Column(name = CHECK)
    @Expose
    public Boolean check = false;

    /**
     * A null check counts as unchecked.
     */
    public boolean isChecked() {
        return check != null && check;
    }

    public static final String LIST_ID = "_ListId";
    @Column(name = LIST_ID)
    @Expose
    public String listId;

    public static final String PARENT_ID = "_Parent_id";
    @Column(name = PARENT_ID )
    @Expose
    public String parentId;



    public Product() {
        super();
    }

    /**
     * Instantiates a catalogue entry on a list: parentId records the ProductDefault's _id, and
     * weight is not copied, so it keeps its default of 0.
     */
    public Product(ProductDefault pd, List list) {
        this();
        listId = list._id;
        name = pd.name;
        notice = pd.notice;
        custom = pd.custom;
        parentId = pd._id;
        categoryId = pd.categoryId;
    }

    private void initCurrentGeo() {
        android.location.Location location = LocationUtils.getLocation(Cache.getContext());
        // With no location available, the field keeps whatever value it already had, possibly
        // null.
        if (location != null) {
            this.location = new Location();
            this.location.timestamp = location.getTime();
            this.location.geo = new double[]{
                    location.getLatitude(),
                    location.getLongitude(),
            };
        }
    }

    public Event eventAddProduct() {
        initCurrentGeo();
        Event event = new UpdateEventBuilder(Event.Type.lists, Event.Action.addProduct)
                .putData(this)
                .setEndpoint("lists/" + listId + "/products")
                .build();

        event.save();
        return event;
    }

    public Event eventUpdate() {
        return eventUpdate(false);
    }

    /**
     * System updates skip location capture and use the systemUpdateProduct action; for listId L
     * and _id P the endpoint is lists/L/products/P.
     */
    public Event eventUpdate(boolean system) {
        if (!system) {
            initCurrentGeo();
        }
        Event.Action action = system ? Event.Action.systemUpdateProduct : Event.Action.updateProduct;
        Event event = new UpdateEventBuilder(Event.Type.lists, action )
                .putData(this)
                .setEndpoint("lists/" + listId + "/products/" + _id)
                .build();

        event.save();
        return event;
    }

    public Event eventCategoryChange() {
        initCurrentGeo();
        Event event = new UpdateEventBuilder(Event.Type.lists, Event.Action.updateProductCategory)
                .putData(this)
                .setEndpoint("lists/" + listId + "/products/" + _id)
                .build();

        event.save();
        return event;
    }
    
    public Event eventRemoveProduct() {
        initCurrentGeo();
        Event event = new UpdateEventBuilder(Event.Type.lists, Event.Action.deleteProduct)
                .putData(this)
                .setEndpoint("lists/" + listId + "/products/" + _id)
                .build();

        event.save();
        return event;
    }

    /**
     * The product is saved before its add event is recorded; list and category must be non-null,
     * as their _id is read directly.
     */
    public static Product create(String name, List list, Category category) {
        Product product = new Product();
        product.name = name;
        product.listId = list._id;
        product.categoryId = category._id;
        product.save();
        product.eventAddProduct();
        return product;
    }

    public static ProductItem[] convertToSimple(java.util.List<Product> products) {
        ProductItem[] items = new ProductItem[products.size()];
        int i = 0;
        for (Product p : products) {
            items[i] = new ProductItem();
            items[i]._id = p._id;
            items[i].name = p.name;
            items[i].categoryId = p.categoryId;
            // Runs one Category.load query per product and reads color from its result directly.
            items[i].categoryColor = Category.load(p.categoryId).color;
            items[i].listId = p.listId;
            items[i].check = p.check;
            i++;
        }
        return items;
    }
}
