package grocery.shopping.list.capitan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.template.SuperNavigationActivity;
import grocery.shopping.list.capitan.ui.adapter.GroupsAdapter;
import grocery.shopping.list.capitan.ui.utils.UIUtils;

/**
 * All groups of the user.
 */
public class GroupsActivity extends SuperNavigationActivity {

    private GroupsAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GroupsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        adapter = new GroupsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list);
        // The empty view is shown while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A fresh UserGroup is filled from the row, and GroupActivity.start reads only its
                // _id.
                UserGroup group = new UserGroup();
                // The adapter's item is its cursor, moved to the tapped row.
                group.loadFromCursor((Cursor) adapter.getItem(position));
                GroupActivity.start(GroupsActivity.this, group);
            }
        });

        findViewById(R.id.btnCreateGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts with an empty name; the entered name goes to createGroup.
                UIUtils.askName(GroupsActivity.this, R.string.create_group, R.id.editGroupName, R.string.group_name, "", new UIUtils.OnName() {
                    @Override
                    public void onName(String name) {
                        createGroup(name);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // adapter is always set in onCreate, so it is unregistered without a null check.
        adapter.unregister();
        super.onDestroy();
    }

    private void createGroup(String name) {
        UserGroup group = new UserGroup();
        group.name = name;
        // The current user owns the new group.
        group.ownerId = UserInitializer.getUserId(this);
        // Saved before the screen opens, since that screen receives only the _id and needs a
        // stored group.
        group.save();
        group.eventCreate();
        GroupActivity.start(this, group);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String getScreenName() {
        return "Groups";
    }
}
