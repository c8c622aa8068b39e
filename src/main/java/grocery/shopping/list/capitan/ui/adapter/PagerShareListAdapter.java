package grocery.shopping.list.capitan.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.ui.fragment.ShareWithFragment;
import grocery.shopping.list.capitan.ui.fragment.SharedWithFragment;

/**
 * Two fixed pages: index 0 shares the list, index 1 shows who it is shared with.
 */
public class PagerShareListAdapter extends FragmentPagerAdapter {

    private static final String TAG = PagerShareListAdapter.class.getSimpleName();

    private final Fragment[] fragments = new Fragment[2];
    private final String[] titles = new String[2];

    public PagerShareListAdapter(List list, FragmentActivity activity, Bundle savedInstanceState, int secondaryColor) {
        super(activity.getSupportFragmentManager());

        java.util.List<Fragment> activeFragments = activity.getSupportFragmentManager().getFragments();

        // After a configuration change the fragment manager already holds restored fragments, and
        // each page reuses the restored fragment of its own type instead of creating a duplicate.
        // A page with none restored gets a new fragment.
        if (activeFragments != null) { // reuse fragments restored by the fragment manager
            for (Fragment fragment : activeFragments) {
                if (fragment instanceof ShareWithFragment) {
                    fragments[0] = fragment;
                } else if (fragment instanceof SharedWithFragment) {
                    fragments[1] = fragment;
                }
            }
        }
        if (fragments[0] == null) {
            fragments[0] = ShareWithFragment.newInstance(list);
        }
        if (fragments[1] == null) {
            fragments[1] = SharedWithFragment.newInstance(list, secondaryColor);
        }

        titles[0] = activity.getResources().getString(R.string.title_share_list_with);
        titles[1] = activity.getResources().getString(R.string.title_shared_list);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
