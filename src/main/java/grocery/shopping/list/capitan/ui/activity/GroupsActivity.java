package grocery.shopping.list.capitan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.template.SuperNavigationActivity;
import grocery.shopping.list.capitan.ui.adapter.GroupsAdapter;

/**
 * All groups of the user.
 */
public class GroupsActivity extends SuperNavigationActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, GroupsActivity.class));
    }

    interface OnGroupName {
        void onGroupName(String name);
    }

    /**
     * Asks for a group name; a blank answer is ignored.
     */
    static void askGroupName(Context context, int titleId, String current, final OnGroupName onGroupName) {
        final EditText input = new EditText(context);
        input.setId(R.id.editGroupName);
        input.setHint(R.string.group_name);
        input.setSingleLine();
        input.setText(current);
        new AlertDialog.Builder(context, R.style.CapitanBase_Dialog)
                .setTitle(titleId)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (!name.isEmpty()) {
                            onGroupName.onGroupName(name);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        final GroupsAdapter adapter = new GroupsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserGroup group = new UserGroup();
                group.loadFromCursor((Cursor) adapter.getItem(position));
                GroupActivity.start(GroupsActivity.this, group);
            }
        });

        findViewById(R.id.btnCreateGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askGroupName(GroupsActivity.this, R.string.create_group, "", new OnGroupName() {
                    @Override
                    public void onGroupName(String name) {
                        createGroup(name);
                    }
                });
            }
        });
    }

    private void createGroup(String name) {
        UserGroup group = new UserGroup();
        group.name = name;
        group.ownerId = UserInitializer.getUserId(this);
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
