package grocery.shopping.list.capitan.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.ui.activity.template.SuperActivity;
import grocery.shopping.list.capitan.ui.fragment.TutorialLocationPane;

/**
 * The app's settings: the near-to-store notification switches of the tutorial's location pane.
 */
public class SettingsActivity extends SuperActivity {

    /**
     * The pane is added under this tag and found by it again for permission results.
     */
    private static final String TAG_LOCATION_PANE = "location_pane";

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Only on first creation: after a restore the framework re-adds the tagged pane itself,
        // and adding it again would show two panes.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.settingsContainer, TutorialLocationPane.newInstance(R.layout.fragment_settings_location), TAG_LOCATION_PANE)
                    .commit();
        }
    }

    /**
     * The pane asks for the permissions through this activity, so their result is passed on to it.
     * An empty result is the framework cancelling the pane's second request while the first is
     * still open; the pane would take it as granted and ask again, so it is not passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        Fragment pane = getFragmentManager().findFragmentByTag(TAG_LOCATION_PANE);
        // With no pane found, the result goes to the default handling.
        if (pane != null) {
            pane.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String getScreenName() {
        return "Settings";
    }
}
