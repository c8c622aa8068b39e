package grocery.shopping.list.capitan.ui.activity;

import android.content.Context;
import android.content.Intent;

import grocery.shopping.list.capitan.ui.activity.template.SuperNavigationActivity;

/**
 * The lists screen, the app's start.
 */
public class ListsActivity extends SuperNavigationActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ListsActivity.class));
    }

    @Override
    public String getScreenName() {
        return "Lists";
    }
}
