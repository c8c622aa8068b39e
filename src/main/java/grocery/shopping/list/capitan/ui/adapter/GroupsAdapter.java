/*
 * Shows each user group in the database as a card with its name and a comma-separated line of
 * member names. One ContentObserver listens on the UserGroup and BetweenGroupsAndUsers provider
 * URIs and re-queries all groups when either changes, so membership edits also refresh the cards.
 * The owning screen calls unregister, and finalize calls it as well.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.BetweenGroupsAndUsers;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;

import java.util.List;

public class GroupsAdapter extends SimpleCursorAdapter {

    /**
     * new Handler() binds onChange delivery to the looper of the thread that builds the adapter.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {

            GroupsAdapter.this.notifyDataSetInvalidated();
            // changeCursor closes the previous cursor and swaps in a fresh query, so added or
            // removed groups appear.
            GroupsAdapter.this.changeCursor(UserGroup.loadAllCursor());
            GroupsAdapter.this.notifyDataSetChanged();
        }
    };

    public GroupsAdapter(Context context) {
        // The base class binds the _Name column into textName; bindView below fills the card
        // header fields as well.
        super(context, R.layout.item_group, UserGroup.loadAllCursor(), new String[] { "_Name" }, new int[] { R.id.textName }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        register();
    }

    private void register() {
        Uri notificationUri;

        notificationUri = ContentProvider.createUri(UserGroup.class, null);
        // notifyForDescendants is true, so changes reported on URIs below the table URI also
        // trigger a reload. Both registrations use the same observer, so the single unregister
        // call removes both.
        Cache.getContext().getContentResolver().registerContentObserver(notificationUri, true, contentObserver);

        notificationUri = ContentProvider.createUri(BetweenGroupsAndUsers.class, null);
        Cache.getContext().getContentResolver().registerContentObserver(notificationUri, true, contentObserver);
    }

    /** Called by the screen when it is destroyed, so the resolver no longer holds the adapter. */
    public void unregister() {
        Cache.getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        UserGroup userGroup = new UserGroup();
        // The cursor row is turned into a UserGroup model so that users() can be called on it for
        // this row.
        userGroup.loadFromCursor(cursor);

        List<User> users = userGroup.users();

        String usersNames = "";

        String separator = ", ";

        // Each name is followed by ", " and the trailing separator is cut afterwards; e.g. Ann and
        // Bob give "Ann, Bob, " and then "Ann, Bob". With no members the string stays empty, which
        // selects no_users_yet.
        for (User user : users) {
            usersNames += user.getVisualName() + separator;
        }

        if (!usersNames.isEmpty()) {
            usersNames = usersNames.substring(0, usersNames.length() - separator.length());
        } else {
            usersNames = context.getResources().getString(R.string.no_users_yet);
        }

        ((TextView) view.findViewById(R.id.card_header_text)).setText(userGroup.name);
        ((TextView) view.findViewById(R.id.card_header_desc)).setText(usersNames);
    }

    @Override
    protected void finalize() throws Throwable {
        unregister();
        super.finalize();
    }
}
