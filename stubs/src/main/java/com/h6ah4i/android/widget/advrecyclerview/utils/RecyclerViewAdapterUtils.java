// Stand-in for advrecyclerview's RecyclerViewAdapterUtils (not served here): finds the row a view belongs to.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

public class RecyclerViewAdapterUtils {

    /** The item view of the RecyclerView row that holds the view; null if it is in none. */
    public static View getParentViewHolderItemView(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof RecyclerView) {
                return v;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
