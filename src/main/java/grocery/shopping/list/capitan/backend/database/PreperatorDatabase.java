/*
 * Seeds first-run data inside one ActiveAndroid transaction: a default list with a localized name
 * and description, and the fixed "Other" category. Whether seeding already happened is tracked by
 * boolean flags in a private SharedPreferences file, read at the start of prepare and written only
 * after the transaction succeeds.
 */
package grocery.shopping.list.capitan.backend.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.activeandroid.ActiveAndroid;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.List;

public class PreperatorDatabase {

    private static final String PREFS_NAME = "PREPERATOR_DATABASE_PREFS_NAME";
    private static final String PREFS_PREPARED = "prefs_database_prepared";
    /**
     * Flag under an earlier key; when it is true the default list is not created again, but the
     * Other category is still saved and the newer flag still gets set.
     */
    private static final String PREFS_PREPARED_OLD = "prefs_prepared";

    private static final String TAG = PreperatorDatabase.class.getCanonicalName();


    private PreperatorDatabase() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Seeds the default list and the "Other" category once; the prepared flag is set only after
     * the transaction succeeds.
     */
    public static void prepare(Context context) {
        boolean prepared = getPrefs(context).getBoolean(PREFS_PREPARED, false);
        boolean oldPrepared = getPrefs(context).getBoolean(PREFS_PREPARED_OLD, false);

        if (!prepared) {
            Log.d(TAG, "Thread (TRANSACTION begin): " + Thread.currentThread().getName() + " PreperatorDatabase");
            ActiveAndroid.beginTransaction();
            try {
                if (!oldPrepared) {
                    List list = List.create(context.getString(R.string.defaultListName), context.getString(R.string.defaultListDescription));
                    list.eventCreate();
                }

                createOtherCategory(context);

                ActiveAndroid.setTransactionSuccessful();
                prepared = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
                Log.d(TAG, "Thread (TRANSACTION end): " + Thread.currentThread().getName() + " PreperatorDatabase");
            }

            // Set only when the seeding succeeded, so a failed one runs again next time. apply()
            // writes asynchronously; a second call before it lands could seed again.
            if (prepared) {
                getPrefs(context).edit().putBoolean(PREFS_PREPARED, true).apply();
            }
        }
    }

    /**
     * Builds the category with the fixed OTHER_CATEGORY_ID and the localized name, then saves it;
     * every call reuses that same id.
     */
    public static void createOtherCategory(Context context) {
        Category category = new Category();
        category._id = Category.OTHER_CATEGORY_ID;
        category.name = context.getString(R.string.defaultCategoryOtherName);
        category.save();
    }

}
