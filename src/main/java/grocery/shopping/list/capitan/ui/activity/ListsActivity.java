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
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;
import grocery.shopping.list.capitan.ui.activity.template.SuperNavigationActivity;
import grocery.shopping.list.capitan.ui.adapter.ListsAdapter;
import grocery.shopping.list.capitan.ui.dialog.DeleteListDialog;

/**
 * The lists screen, the app's start: a tap opens a list, a long press offers to delete it, and
 * the add button creates a new one.
 */
public class ListsActivity extends SuperNavigationActivity {

    private ListsAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ListsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);

        adapter = new ListsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.lists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is loaded as a List by its id before it is opened.
                openList(listAt(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press is consumed, so it does not also count as a tap.
                new DeleteListDialog(listAt(position), ListsActivity.this).getDialog().show();
                return true;
            }
        });

        findViewById(R.id.btnAddList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new list takes the default name string, and null for the second argument,
                // and is opened at once.
                List list = List.create(getString(R.string.new_list_name), null);
                // Queued as a create event right after it is made.
                list.eventCreate();
                openList(list);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returns without calling the superclass, so only the items of menu_main appear.
        return true;
    }

    @Override
    protected void onDestroy() {
        // adapter is always set in onCreate, so it is unregistered without a null check.
        adapter.unregister();
        super.onDestroy();
    }

    private List listAt(int position) {
        // The adapter's item is its cursor at that row; the id column is found by name, and a
        // missing column throws IllegalArgumentException.
        Cursor cursor = (Cursor) adapter.getItem(position);
        return List.load(cursor.getString(cursor.getColumnIndexOrThrow(List.ID)));
    }

    private void openList(List list) {
        // Only the list's _id is passed, under EXTRA_LIST_ID.
        startActivity(ListActivity.getIntent(this).putExtra(ListActivity.EXTRA_LIST_ID, list._id));
    }

    @Override
    public String getScreenName() {
        return "Lists";
    }
}
