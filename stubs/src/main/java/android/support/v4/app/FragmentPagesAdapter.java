// Stand-in for the Android support library's fragment pager adapters (not served here): the part both share, one transaction per pager update.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Never marks a primary page: unlike the library's adapters, fragments' menu visibility and
 * user-visible hint are left unchanged.
 */
abstract class FragmentPagesAdapter extends PagerAdapter {
    final FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    FragmentPagesAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.manager.beginTransaction();
        }
        return transaction;
    }
}
