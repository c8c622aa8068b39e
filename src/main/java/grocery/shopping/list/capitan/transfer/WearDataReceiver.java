/*
 * Routes data-layer events to the modifier whose key matches the item URI's path, using the map
 * given at construction. Items at paths that have no modifier are skipped.
 */
package grocery.shopping.list.capitan.transfer;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;

import grocery.shopping.list.capitan.transfer.receive.modifier.WearDataModifier;

import java.util.Map;

/**
 * Hands each changed or deleted data item to the modifier of its path.
 */
public class WearDataReceiver implements DataApi.DataListener {

    private final Map<String, WearDataModifier> modifiers;

    public WearDataReceiver(Map<String, WearDataModifier> modifiers) {
        this.modifiers = modifiers;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // The key must match the path exactly, so "/lists/abc/products" is not handled by a
            // modifier stored under "/lists".
            WearDataModifier modifier = modifiers.get(event.getDataItem().getUri().getPath());
            if (modifier == null) {
                continue;
            }
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // Changed items go to update and deleted items to delete, each with the item's
                // DataMap; any other event type is ignored.
                modifier.update(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                modifier.delete(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            }
        }
    }
}
