/*
 * Lists who a shopping list is already shared with: groups first, then users, each held in a
 * collection built from that list. Position p is a group while p is below uiGroups.size() and
 * otherwise user p minus that size; e.g. 2 groups and 3 users give 5 cells, and position 3 is user
 * 1. Both collections call notifyDataSetChanged through one shared listener. Calling destroy
 * releases both observers.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.BaseModel;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.GroupsArrayList;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.OnCollectionChange;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.UsersArrayList;

public class SharedWithAdapter extends ArrayAdapter<BaseModel> {

    private static final String TAG = SharedWithAdapter.class.getSimpleName();

    private final GroupsArrayList uiGroups;
    private final UsersArrayList uiUsers;

    public SharedWithAdapter(Activity context, List list) {
        // The base getView writes the item's toString into textGroupName. For groups getView
        // overwrites it, and for users it sits inside the hidden group container.
        super(context, R.layout.item_grid_group_and_user, R.id.textGroupName);

        this.uiGroups = new GroupsArrayList(list);
        this.uiUsers = new UsersArrayList(list);

        // One listener instance serves both collections, so a change in either redraws the whole
        // grid.
        final OnCollectionChange onCollectionChange = new OnCollectionChange() {
            @Override
            public void onCollectionChange() {
                SharedWithAdapter.this.notifyDataSetChanged();
            }
        };

        uiGroups.setOnCollectionChangeListener(onCollectionChange);
        uiUsers.setOnCollectionChangeListener(onCollectionChange);
    }

    @Override
    public BaseModel getItem(int position) {
        // Group positions index uiGroups directly, and user positions subtract the group count
        // first.
        return isGroup(position) ? uiGroups.get(position) : uiUsers.get(position - uiGroups.size());
    }

    public boolean isGroup(int position) {
        return position < uiGroups.size();
    }

    @Override
    public int getCount() {
        return uiGroups.size() + uiUsers.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Both containers are set on every call, since a recycled view may have shown the other
        // kind of item.
        view.findViewById(R.id.containerGroup).setVisibility(isGroup(position) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.containerUser).setVisibility(isGroup(position) ? View.GONE : View.VISIBLE);

        if (isGroup(position)) {
            UserGroup group = (UserGroup) getItem(position);

            ((TextView) view.findViewById(R.id.textGroupName)).setText(group.name);
            ((TextView) view.findViewById(R.id.textCountOfPersons)).setText("" + group.getUsersCount());
        } else {
            // The user's getData text fills the name field, and getAvatarId supplies the drawable
            // resource for the avatar circle.
            User user = (User) getItem(position);

            ((TextView) view.findViewById(R.id.textUserName)).setText(user.getData());
            ((CircleImageView) view.findViewById(R.id.imgUserAvatar)).setImageResource(user.getAvatarId());
        }

        return view;
    }

    /**
     * Releases the observers of the groups and users; call when the adapter is no longer used.
     */
    public void destroy() {
        uiGroups.unregister();
        uiUsers.unregister();
    }
}
