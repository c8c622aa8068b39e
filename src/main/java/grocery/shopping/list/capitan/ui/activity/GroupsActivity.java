package grocery.shopping.list.capitan.ui.activity;

import android.content.Context;
import android.content.Intent;

import grocery.shopping.list.capitan.ui.activity.template.SuperNavigationActivity;

/**
 * All groups of the user.
 */
public class GroupsActivity extends SuperNavigationActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, GroupsActivity.class));
    }

    @Override
    public String getScreenName() {
        return "Groups";
    }
}
