/*
 * `Log` subclass whose constructor only forwards the Context.
 */
package grocery.shopping.list.capitan.backend.log;

import android.content.Context;

public class LogList extends Log {

    public LogList(Context context) {
        super(context);
    }
}
