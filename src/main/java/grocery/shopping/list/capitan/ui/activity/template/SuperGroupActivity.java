/*
 * Base for screens about a single user group. It takes the group id from the launching intent or,
 * failing that, from saved state, then loads the group and navigates up when none is found. While
 * a group is loaded, a content observer watches that group's URI. Each change reloads the group
 * and then either refreshes the screen through onUpdateData or leaves if the row is gone. The id
 * is written on state save so a recreated activity can load the group again.
 */
package grocery.shopping.list.capitan.ui.activity.template;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;

import grocery.shopping.list.capitan.backend.database.model.UserGroup;

public abstract class SuperGroupActivity extends SuperActivity {
    /**
     * One key is used both for the intent extra and for the saved-state bundle.
     */
    public static String EXTRA_GROUP_ID = "extra_group_id";
    protected UserGroup group;
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // A reload that returns null means the row was deleted, so the branch below navigates
            // up instead of refreshing.
            if (group != null) {
                group = UserGroup.load(group._id);
            }

            if (group == null) {
                NavUtils.navigateUpFromSameTask(SuperGroupActivity.this);
            } else {
                onUpdateData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = getGroup(getIntent(), savedInstanceState);
        if (group != null) {
            // The observer is registered only when a group loaded, while onDestroy unregisters in
            // every case.
            register();
        }
    }

    private void register() {
        // Passing true also reports changes to URIs beneath this group's URI.
        Uri uri = ContentProvider.createUri(UserGroup.class, group.getId());
        Cache.getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
    }

    private void unregister() {
        Cache.getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Default refresh sets the title. The observer calls this only after a successful reload, so
     * an override can rely on group being non-null there.
     */
    protected void onUpdateData() {
        setTitle(group.name);
    }

    private UserGroup getGroup(Intent intent, Bundle savedInstanceState) {
        UserGroup group = null;
        String groupId = intent.getStringExtra(EXTRA_GROUP_ID);

        // The intent extra takes precedence; saved state is read only when the extra is missing or
        // empty.
        if ((groupId == null || groupId.isEmpty()) && savedInstanceState != null) {
            groupId = savedInstanceState.getString(EXTRA_GROUP_ID);
        }

        if (groupId != null && !groupId.isEmpty()) {
            group = UserGroup.load(groupId);
        }

        if (group == null) {
            // Up navigation is started, but null is still returned, so onCreate carries on without
            // registering the observer.
            NavUtils.navigateUpFromSameTask(this);
        }

        return group;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (group != null) {
            outState.putString(EXTRA_GROUP_ID, group._id);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

}
