package grocery.shopping.list.capitan.ui.activity;

import android.content.Context;
import android.content.Intent;

import grocery.shopping.list.capitan.ui.activity.template.SuperActivity;

/**
 * The app's settings.
 */
public class SettingsActivity extends SuperActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    public String getScreenName() {
        return "Settings";
    }
}
