package grocery.shopping.list.capitan.ui.activity;

import android.content.Context;
import android.content.Intent;

import grocery.shopping.list.capitan.ui.activity.template.SuperActivity;

/**
 * The user.s name, avatar and e-mail.
 */
public class UserProfileActivity extends SuperActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserProfileActivity.class));
    }

    @Override
    public String getScreenName() {
        return "UserProfile";
    }
}
