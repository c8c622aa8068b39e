// Stand-in for the Android support library's PagerAdapter (not served here): supplies the pages that ViewPager shows.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Puts the page of the position into the container; returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Takes the page that {@link #instantiateItem} returned out of the container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether the view is the page that the object stands for. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Called when the pager has instantiated and destroyed the pages of one change. */
    public void finishUpdate(ViewGroup container) {
    }
}
