// Stand-in for the Android support library's CursorLoader (not served here): the framework's CursorLoader under the support type.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends android.content.CursorLoader implements Loader<Cursor> {

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
