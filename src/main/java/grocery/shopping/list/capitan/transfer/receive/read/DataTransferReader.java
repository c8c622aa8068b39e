package grocery.shopping.list.capitan.transfer.receive.read;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import grocery.shopping.list.capitan.transfer.WearDataTransfer;

/**
 * Reads the JSON stored now at one path of the wear data layer.
 */
public abstract class DataTransferReader {

    private final String path;

    public DataTransferReader(String path) {
        this.path = path;
    }

    /**
     * Blocks until the items are read, so it runs on the transfer's own thread.
     */
    public void read(GoogleApiClient client) {
        // The URI has no host, so items at this path from every connected node are returned.
        Uri uri = new Uri.Builder().scheme("wear").path(path).build();
        // Blocks until the items are read.
        DataItemBuffer items = Wearable.DataApi.getDataItems(client, uri).await();
        for (DataItem item : items) {
            // The JSON is under EXTRA_JSON; an item without that key hands null to handle.
            handle(DataMapItem.fromDataItem(item).getDataMap().getString(WearDataTransfer.EXTRA_JSON));
        }
        // Released only after every item's JSON has been handed on.
        items.release();
    }

    protected abstract void handle(String json);
}
