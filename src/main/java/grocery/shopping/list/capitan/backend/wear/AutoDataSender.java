/*
 * Mirrors the stored lists and their products into the wear data layer. The constructor registers
 * one observer on both the List and the Product content URIs and sends once. After that, every
 * change triggers a full resend of all lists and every list's products. unregister removes the
 * observer from the content resolver.
 */
package grocery.shopping.list.capitan.backend.wear;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import grocery.shopping.list.capitan.backend.json.GsonTemplate;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.transfer.WearDataTransfer;

/**
 * Publishes the lists, and each list's products, to the watch whenever they change.
 */
public class AutoDataSender {

    public static final String LISTS_PATH = "/lists";

    private final Context context;
    private final WearDataTransfer dataTransfer;
    /**
     * The handler is on the main looper, so onChange, and with it send's database query, runs on
     * the main thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            send();
        }
    };

    public AutoDataSender(Context context) {
        this.context = context;
        dataTransfer = new WearDataTransfer(context);
        // true means descendant URIs notify too, so a change to any single row triggers a send.
        context.getContentResolver().registerContentObserver(ContentProvider.createUri(List.class, null), true, observer);
        context.getContentResolver().registerContentObserver(ContentProvider.createUri(Product.class, null), true, observer);
        send();
    }

    private void send() {
        // In the lists screen's order, newest first.
        java.util.List<List> lists = new Select().from(List.class).orderBy("_Created_At DESC").execute();
        // The lists go to "/lists", and each list's products to "/lists/<_id>/products"; for
        // example, a list with _id "abc" uses "/lists/abc/products".
        dataTransfer.sendUpdate(LISTS_PATH, GsonTemplate.gsonSimple.toJson(List.convertToSimple(lists)));
        for (List list : lists) {
            dataTransfer.sendUpdate(LISTS_PATH + "/" + list._id + "/products",
                    GsonTemplate.gsonSimple.toJson(Product.convertToSimple(list.products())));
        }
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
