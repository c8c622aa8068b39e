/*
 * Walks the view tree below a root ViewGroup depth first, handing each descendant (but not the
 * root itself) to the subclass's onView before descending into it. When onView returns false, that
 * view's subtree is still visited, then its remaining siblings are skipped; scanning carries on at
 * the parent's level.
 */
package grocery.shopping.list.capitan.ui.utils;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewScanner {
    private final ViewGroup root;

    public ViewScanner(ViewGroup root) {
        this.root = root;
    }

    /**
     * Return false to skip the remaining siblings of this view; it does not stop the whole scan.
     */
    protected abstract boolean onView(View root);

    public void execute(){
        executeForViewGroup(root);
    }

    private void executeForViewGroup(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++){
            View currentView = viewGroup.getChildAt(i);
            boolean continueExecuting = onView(currentView);
            // children are still scanned before stopping at this level
            if (currentView instanceof ViewGroup){
                executeForViewGroup((ViewGroup) currentView);
            }
            if (!continueExecuting){
                break;
            }
        }
    }
}
