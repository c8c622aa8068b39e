package grocery.shopping.list.capitan.ui.activity;

import android.app.Activity;
import android.content.Intent;

import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.template.SuperGroupActivity;

/**
 * One group: its members.
 */
public class GroupActivity extends SuperGroupActivity {

    public static final String EXTRA_GROUP_ID = "group_activity_extra_group_id";

    public static void start(Activity activity, UserGroup group) {
        activity.startActivity(new Intent(activity, GroupActivity.class).putExtra(EXTRA_GROUP_ID, group._id));
    }

    @Override
    public String getScreenName() {
        return "Group";
    }
}
