/*
 * Reads the installed package's version code through the context's package manager.
 */
package grocery.shopping.list.capitan.backend.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own build facts.
 */
public class Build {

    private Build() {
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not found gives 0 instead of an exception.
            return 0;
        }
    }
}
