/*
 * Reacts to a header carrying a numeric update index. When that index exceeds the one stored in
 * private shared preferences, a get_defaultDatabase event is saved and the new index is recorded.
 * handle returns true in every case.
 */
package grocery.shopping.list.capitan.backend.rest.header.handler;

import android.content.Context;

import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;

import retrofit.client.Header;

public class DefaultDatabaseHeaderHandler implements IHeaderHandler {
    private static final String PREFS_NAME = "default_database_preferences";
    private static final String DEFAULT_DATABASE_UPDATE_INDEX = "default_database_update_index";

    @Override
    public boolean handle(Header header, Context context) {
        // Long.valueOf throws on non-numeric text, and a missing stored value reads as 0. Example:
        // with 1500 stored, a header of 1600 saves an event, while 1500 again does nothing.
        final long newTimestamp = Long.valueOf(header.getValue());
        final long oldTimestamp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(DEFAULT_DATABASE_UPDATE_INDEX, 0);
        if (newTimestamp > oldTimestamp) {
            updateDefaultDatabase(context, newTimestamp);
        }

        return true;
    }

    private void updateDefaultDatabase(Context context, long newTimestamp) {
        new GetEventBuilder(Event.Action.get_defaultDatabase).build().save();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(DEFAULT_DATABASE_UPDATE_INDEX, newTimestamp).apply();
    }
}
