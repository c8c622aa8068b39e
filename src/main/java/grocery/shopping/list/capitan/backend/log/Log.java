/*
 * Base logging class built from a Context; declares private preference-name and timestamp-key
 * constants.
 */
package grocery.shopping.list.capitan.backend.log;

import android.content.Context;

public class Log {


    private static final String SHARED_PREFERENCES_NAME = "log_shared_preferences_name";

    private static final String PREFS_TIMESTAMP = "timestamp";

    public Log(Context context) {
    }
}
