// Stand-in for the Android support library's GravityCompat (not served here): the framework's relative gravity.
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;
}
