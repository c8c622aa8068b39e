// Stand-in for the multidex support library (splits the app into several dex files on old devices, not rebuilt): a plain Application.
package android.support.multidex;

import android.app.Application;

/**
 * Installs no secondary dex files, unlike the library.
 */
public class MultiDexApplication extends Application {
}
