// Stand-in for the Android support library's LoaderManager (not served here): runs the support callbacks on the framework's LoaderManager.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class LoaderManager {
    private final android.app.LoaderManager manager;

    LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    public void destroyLoader(int id) {
        manager.destroyLoader(id);
    }

    /**
     * The loaders that the callbacks create are framework loaders too (see {@link Loader}), so
     * they are handed to the framework as they are.
     */
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        return (Loader<D>) manager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
                return (android.content.Loader<D>) callbacks.onCreateLoader(id, args);
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> loader, D data) {
                callbacks.onLoadFinished((Loader<D>) loader, data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> loader) {
                callbacks.onLoaderReset((Loader<D>) loader);
            }
        });
    }
}
