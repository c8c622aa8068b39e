/*
 * Base for screens showing one shopping list. The list id comes from the
 * "list_activity_extra_list_id" intent extra or from saved state; the list is loaded in onCreate,
 * loaded again when a new intent carries that extra, and its id is written back on state save. It
 * also colors the toolbar and status bar from the list's color and decides whether products may be
 * added.
 */
package grocery.shopping.list.capitan.ui.activity.template;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.ui.utils.ColorUtils;

public abstract class SuperListActivity extends SuperActivity {
    protected List list;
    private String defaultListName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultListName = getResources().getString(R.string.new_list_name);
        list = loadList(getIntent(), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String listId = intent.getStringExtra("list_activity_extra_list_id");
        // An intent without the extra keeps the current list. One with an empty id reaches
        // loadList, finds no list and navigates up.
        if (listId != null) {
            list = loadList(intent, null);
        }
    }

    protected List loadList(Intent intent, android.os.Bundle savedInstanceState) {
        List list = null;

        String listId = intent.getStringExtra("list_activity_extra_list_id");
        if ((listId == null || listId.isEmpty()) && savedInstanceState != null) {
            listId = savedInstanceState.getString("list_activity_extra_list_id");
        }

        if (listId != null && !listId.isEmpty()) {
            list = List.load(listId);
        }

        if (list == null) {
            // Callers still receive null after up navigation starts, and must handle it.
            NavUtils.navigateUpFromSameTask(this);
        }

        return list;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (list != null) {
            outState.putString("list_activity_extra_list_id", list._id);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The toolbar field is set in onPostCreate, so this must run after that or it has nothing to
     * color.
     */
    protected void updateToolbarColor() {
        if (list != null) {
            toolbar.setBackgroundColor(list.getIntegerColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status bar color call exists only from Lollipop on, so older versions keep
                // their default status bar.
                int darkColor = ColorUtils.getPrimaryDarkColor(list.color); // Set darker color
                getWindow().setStatusBarColor(darkColor);
            }
        }
    }

    public boolean possibleToAddProducts() {
        // Adding is blocked while the list still has the default new-list name, for example a
        // newly created list that has not been renamed yet.
        return list != null && list.name != null && !defaultListName.equals(list.name);
    }

    /**
     * Reads list.color directly, so it needs a loaded list.
     */
    protected int getEmptyViewColor() {
        return ColorUtils.getPrimaryLightColor(list.color);
    }

}
