package grocery.shopping.list.capitan.transfer.receive.modifier;

import com.google.android.gms.wearable.DataMap;

/**
 * Reacts to changes of the data item at one path of the wear data layer.
 */
public abstract class WearDataModifier {

    /**
     * Fixed at construction; the receiver's map should key this modifier by the same path.
     */
    private final String path;

    public WearDataModifier(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Called with the item's DataMap after the item changed.
     */
    public abstract void update(DataMap dataMap);

    public abstract void delete(DataMap dataMap);
}
