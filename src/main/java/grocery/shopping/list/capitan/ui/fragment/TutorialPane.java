/*
 * Fragment that inflates the layout resource id stored in its arguments, which survive recreation.
 */
package grocery.shopping.list.capitan.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the first-run tutorial: shows the layout given at creation.
 */
public class TutorialPane extends Fragment {

    private static final String ARG_LAYOUT = "tutorial_pane_layout";

    public static TutorialPane newInstance(int layoutResId) {
        return newInstance(new TutorialPane(), layoutResId);
    }

    /**
     * The protected overload lets a subclass pass its own instance and still get the same argument
     * set up.
     */
    protected static TutorialPane newInstance(TutorialPane fragment, int layoutResId) {
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A pane made without newInstance has no arguments, and getArguments() would then be null
        // here.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
