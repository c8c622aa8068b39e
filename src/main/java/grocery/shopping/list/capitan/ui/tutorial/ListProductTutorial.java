/*
 * Builds the two-step tutorial for a list's product row. Both steps surround the same view, found
 * by R.id.checkbox, first with the edit hint and then with the delete hint.
 */
package grocery.shopping.list.capitan.ui.tutorial;

import android.support.annotation.NonNull;
import android.view.View;

import com.braunster.tutorialview.object.TutorialBuilder;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.ui.activity.template.SuperActivity;

import java.util.LinkedList;
import java.util.List;

public class ListProductTutorial extends Tutorial {
    /**
     * Taken from the shared counter when the class is initialised, so the value depends on the
     * order the tutorial classes load but differs from every other subclass that does the same.
     */
    public static final int REQUEST_CODE = Tutorial.TUTORIAL_REQUEST_CODE_INCREMENTER++;
    private View product;

    public ListProductTutorial(@NonNull SuperActivity activity) {
        super(activity);
    }

    @Override
    protected List<TutorialBuilder> buildTutorial() {
        List<TutorialBuilder> tutorials = new LinkedList<>();

        product = findViewById(R.id.checkbox);

        // With no product row on screen the list stays empty, so Tutorial.build shows nothing and
        // the tutorial is not marked complete.
        if (product != null) {
            TutorialBuilder tEditProduct = defaultTutorialBuilder(new TutorialBuilder())
                    .setViewToSurround(product)
                    .setInfoText(getResources().getString(R.string.tutorial_list_edit));

            TutorialBuilder tDeleteProduct = defaultTutorialBuilder(new TutorialBuilder())
                    .setViewToSurround(product)
                    .setInfoText(getResources().getString(R.string.tutorial_list_delete));

            tutorials.add(defaultTutorialBuilder(tEditProduct));
            tutorials.add(defaultTutorialBuilder(tDeleteProduct));
        }

        return tutorials;
    }

    @Override
    protected String getTutorialName() {
        return "ListProduct";
    }

    @Override
    protected int getTutorialCodeRequest() {
        return REQUEST_CODE;
    }
}
