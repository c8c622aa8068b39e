// Stand-in for the Android support library's FragmentStatePagerAdapter (not served here): pages are fragments removed while off screen, their state kept.
package android.support.v4.app;

import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends FragmentPagesAdapter {
    /**
     * Unlike the library's saveState, nothing persists these, so they are lost with the adapter.
     */
    private final SparseArray<android.app.Fragment.SavedState> savedStates = new SparseArray<>();

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        android.app.Fragment.SavedState state = savedStates.get(position);
        if (state != null && !fragment.isAdded()) {
            fragment.setInitialSavedState(state);
        }
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        android.app.Fragment fragment = (android.app.Fragment) object;
        if (fragment.isAdded()) {
            savedStates.put(position, fragmentManager.manager.saveFragmentInstanceState(fragment));
        }
        transaction().remove(fragment);
    }
}
