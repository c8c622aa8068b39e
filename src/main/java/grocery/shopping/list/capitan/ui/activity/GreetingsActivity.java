package grocery.shopping.list.capitan.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The first-run tutorial.
 */
public class GreetingsActivity extends FragmentActivity {

    public void goNext() {
    }
}
