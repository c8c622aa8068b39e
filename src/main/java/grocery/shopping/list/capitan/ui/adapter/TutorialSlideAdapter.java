/*
 * Pages through a fixed sequence of five tutorial panes, built once together with the adapter.
 * getItem returns those same instances by index, so the pager shows them in array order. Two of
 * the entries are TutorialAuthorizePane and TutorialLocationPane, which are built from their own
 * classes.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.ui.fragment.TutorialAuthorizePane;
import grocery.shopping.list.capitan.ui.fragment.TutorialLocationPane;
import grocery.shopping.list.capitan.ui.fragment.TutorialPane;

public class TutorialSlideAdapter extends FragmentStatePagerAdapter {

    /**
     * Array order is page order and getCount follows the array length, so adding a pane here adds
     * a page.
     */
    private final TutorialPane[] tutorials = new TutorialPane[] {
            TutorialPane.newInstance(R.layout.fragment_tutorial_categorize),
            TutorialPane.newInstance(R.layout.fragment_tutorial_three),
            TutorialAuthorizePane.newInstance(R.layout.fragment_tutorial_authorize),
            TutorialLocationPane.newInstance(R.layout.fragment_tutorial_location),
            TutorialPane.newInstance(R.layout.fragment_tutorial_transparent)
    };

    public TutorialSlideAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return tutorials[position];
    }

    @Override
    public int getCount() {
        return tutorials.length;
    }
}
