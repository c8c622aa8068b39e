package grocery.shopping.list.capitan.backend.wear.handler;

import com.activeandroid.query.Select;

import grocery.shopping.list.capitan.backend.json.GsonTemplate;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.transfer.data.ProductItem;

/**
 * A product checked or unchecked on the watch: the phone's product follows and its update is
 * queued for the server.
 */
public class ProductCheckWearHandler implements WearHandler {

    @Override
    public void handle(String json) {
        ProductItem item = GsonTemplate.gsonSimple.fromJson(json, ProductItem.class);
        // A product gone from the phone before the watch's message arrives is not found, and the
        // message is dropped.
        Product product = new Select().from(Product.class).where("_id=?", item._id).executeSingle();
        if (product != null) {
            product.check = item.check;
            // Saved locally first, then queued as an update event.
            product.save();
            product.eventUpdate();
        }
    }
}
