/*
 * Passes each response header to the handler registered under its lowercased name, running every
 * handler during construction. Headers with no registered handler are skipped.
 */
package grocery.shopping.list.capitan.backend.rest.header.handler;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import retrofit.client.Header;

public class HeaderHandler {
    private static final HashMap<String, IHeaderHandler> handlers = new HashMap<>();

    static {
        handlers.put("defaultdatabase", new DefaultDatabaseHeaderHandler());
    }

    private boolean success = true;

    public HeaderHandler(List<Header> headerList, Context context) {
        for (Header header : headerList) {
            IHeaderHandler iHeaderHandler = handlers.get(header.getName().toLowerCase());
            if (iHeaderHandler != null) {
                final boolean result = iHeaderHandler.handle(header, context);
                if (!result) {
                    // Success starts true and can only flip to false, so one failing handler marks
                    // the whole set as failed whatever its position.
                    success = result;
                }
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }
}
