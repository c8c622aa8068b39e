/*
 * An ArrayList that refills itself from the database. At construction it registers one
 * ContentObserver on each URI from getSubscribeUris through the resolver of the ActiveAndroid
 * Cache context. On each change it calls updateData and then the listener. unregister, or
 * finalization, removes that observer from all URIs at once.
 */
package grocery.shopping.list.capitan.ui.adapter.smart.collections;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.activeandroid.Cache;

import java.util.ArrayList;

/**
 * Smart ArrayList.
 * Reloads its items whenever the subscribed content changes
 */
public abstract class SmartArrayList<T> extends ArrayList<T> {
    private OnCollectionChange onCollectionChangeListener;

    /**
     * Runs from the base constructor, before subclass fields are assigned, so getSubscribeUris
     * must not depend on them. The contentObserver field is already set here, because field
     * initializers run before the constructor body.
     */
    public SmartArrayList() {register();}

    /**
     * new Handler() binds to the constructing thread's Looper, so onChange runs on that thread.
     * That thread must have a Looper, or the constructor throws.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // The reload runs before the notification, so the listener sees the new items.
            updateData();
            notifyCollectionChange();
        }
    };

    private void register() {
        for(Uri uri : getSubscribeUris()) {
            // notifyForDescendants is true, so changes to URIs beneath each table URI also trigger
            // a reload.
            Cache.getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
    }

    protected void notifyCollectionChange() {
        if(onCollectionChangeListener != null)
            onCollectionChangeListener.onCollectionChange();
    }

    /** Called when the owner is destroyed, so the resolver no longer holds the list. */
    public void unregister() {
        // One call removes the observer from every URI it was registered for.
        Cache.getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    protected abstract void updateData();
    protected abstract Uri[] getSubscribeUris();

    public void setOnCollectionChangeListener(OnCollectionChange onCollectionChangeListener) {
        this.onCollectionChangeListener = onCollectionChangeListener;
    }

    @Override
    protected void finalize() throws Throwable {
        unregister();
        super.finalize();
    }
}
