/*
 * Callback that a SmartArrayList calls after it reloads its items.
 */
package grocery.shopping.list.capitan.ui.adapter.smart.collections;

/**
 * Collection change listener
 */
public interface OnCollectionChange {
    void onCollectionChange();
}
