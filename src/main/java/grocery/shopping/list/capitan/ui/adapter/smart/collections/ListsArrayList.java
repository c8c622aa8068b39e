/*
 * Keeps every shopping list and reloads them when lists, products or user-list links change.
 */
package grocery.shopping.list.capitan.ui.adapter.smart.collections;

import android.net.Uri;

import com.activeandroid.content.ContentProvider;

import grocery.shopping.list.capitan.backend.database.model.BetweenUsersAndLists;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;

/**
 * ArrayList of all Lists.
 */
public class ListsArrayList extends SmartArrayList<List>{

    public ListsArrayList() {
        updateData();
        notifyCollectionChange();
    }

    @Override
    protected void updateData() {
        java.util.List<List> lists = List.loadAll();
        // When loadAll returns null, the current items are kept as they are, because clear runs
        // only inside this check.
        if(lists != null) {
            clear();
            ensureCapacity(lists.size());
            addAll(lists);
        }
    }

    @Override
    protected Uri[] getSubscribeUris() {
        return new Uri[]{
                ContentProvider.createUri(List.class, null),
                ContentProvider.createUri(Product.class, null),
                ContentProvider.createUri(BetweenUsersAndLists.class, null)
        };
    }
}
