/*
 * Builds the list screen's tutorial: a step around the add-product image, then a step around the
 * share action. The add step is placed by the image's on-screen position and size instead of by a
 * view reference. It therefore has to run after layout, when getHeight and getLocationOnScreen
 * give real values.
 */
package grocery.shopping.list.capitan.ui.tutorial;

import android.support.annotation.NonNull;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;

import com.braunster.tutorialview.object.TutorialBuilder;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.ui.activity.template.SuperActivity;
import grocery.shopping.list.capitan.ui.utils.ViewScanner;

import java.util.LinkedList;
import java.util.List;

/**
 * List tutorial.
 */
public class ListTutorial extends Tutorial {
    public static final int REQUEST_CODE = Tutorial.TUTORIAL_REQUEST_CODE_INCREMENTER++;
    private View share;

    public ListTutorial(@NonNull SuperActivity activity) {
        super(activity);
    }

    @Override
    protected List<TutorialBuilder> buildTutorial() {
        View addProductView = findViewById(R.id.imgAdd);

        // Filled by getLocationOnScreen with x at index 0 and y at index 1, in screen pixels.
        int addProductViewCoordinateOnScreen[] = new int[2];
        addProductView.getLocationOnScreen(addProductViewCoordinateOnScreen);

        TutorialBuilder tAddProduct = new TutorialBuilder()
                .setPositionToSurroundHeight(addProductView.getHeight())
                .setPositionToSurroundWidth(addProductView.getHeight())
                .setPositionToSurroundX(addProductViewCoordinateOnScreen[0])
                .setmPositionToSurroundY(addProductViewCoordinateOnScreen[1])
                .setInfoText(getResources().getString(R.string.tutorial_list_add_product));

        share = findViewById(R.id.action_share);
        if (share == null) {
            // Fall back to the toolbar's menu view when the share action is not found directly
            ViewGroup root = ((SuperActivity) activity).getToolbar();
            // onView stores an ActionMenuView it is given into share and answers false for it, and
            // true for every other view. share stays null if no such view reaches onView.
            new ViewScanner(root) {
                @Override
                protected boolean onView(View view) {
                    if (view instanceof ActionMenuView) {
                        ListTutorial.this.share = view;
                        return false;
                    }
                    return true;
                }
            }.execute();
        }

        TutorialBuilder tShare = defaultTutorialBuilder(new TutorialBuilder())
                .setViewToSurround(share)
                .setInfoText(getResources().getString(R.string.tutorial_list_share));

        // The order of the list is the order the steps are shown: add product, then share.
        List<TutorialBuilder> tutorials = new LinkedList<>();
        tutorials.add(defaultTutorialBuilder(tAddProduct));
        tutorials.add(defaultTutorialBuilder(tShare));
        return tutorials;
    }

    @Override
    protected String getTutorialName() {
        return "List";
    }

    @Override
    protected int getTutorialCodeRequest() {
        return REQUEST_CODE;
    }
}
