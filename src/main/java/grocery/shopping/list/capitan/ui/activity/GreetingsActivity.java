package grocery.shopping.list.capitan.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.ui.adapter.TutorialSlideAdapter;
import grocery.shopping.list.capitan.ui.fragment.TutorialLocationPane;

/**
 * The first-run tutorial. Reaching its last page records that the user passed it and closes it.
 */
public class GreetingsActivity extends FragmentActivity {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greetings);

        final TutorialSlideAdapter adapter = new TutorialSlideAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Only onPageSelected acts; the other callbacks are left empty.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Arriving at the last page, by swipe or by goNext, ends the tutorial; with three
                // pages that is position 2.
                if (position == adapter.getCount() - 1) {
                    // The application context is used, since the activity finishes right after.
                    new UserInitializer(getApplicationContext()).saveUserPassedTutorial(true);
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void goNext() {
        // Selecting the next page runs onPageSelected, so stepping onto the last page also
        // finishes here; past the last page ViewPager keeps the index in range.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    /**
     * The location pane asks for its permissions through this activity, so the result goes on to it.
     * An empty result is the framework cancelling a second request while the first is open; the
     * pane would take it as granted and ask again, so it is not passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        // Every TutorialLocationPane present gets the result; a null entry in the list fails
        // instanceof and is skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TutorialLocationPane) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
