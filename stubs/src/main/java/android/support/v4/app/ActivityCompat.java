// Stand-in for the Android support library's ActivityCompat (not served here): hands on to the framework's Activity calls.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the Android 6 framework method, with none of the library's handling for older
        // versions.
        activity.requestPermissions(permissions, requestCode);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResult(intent, requestCode, options);
    }
}
