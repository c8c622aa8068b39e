// Stand-in for the Android support library's Loader (not served here): marks the framework loaders that LoaderManager runs.
package android.support.v4.content;

/**
 * Every implementation is also an {@link android.content.Loader}, which does the loading.
 */
public interface Loader<D> {
}
