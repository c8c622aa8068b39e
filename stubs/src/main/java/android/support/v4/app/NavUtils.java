// Stand-in for the Android support library's NavUtils (not served here): up navigation to the parent named in the manifest.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class NavUtils {

    /** Brings the manifest's parent activity back to the top of the task and finishes this one. */
    public static void navigateUpFromSameTask(Activity activity) {
        Intent upIntent = activity.getParentActivityIntent();
        if (upIntent == null) {
            throw new IllegalArgumentException("Activity " + activity.getClass().getSimpleName()
                    + " does not have a parent activity name specified.");
        }
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
