/*
 * Builds the share-list screen's tutorial: a step around the search action, then one around the
 * done action. Unlike the other tutorials it accepts any AppCompatActivity, since it only needs
 * findViewById and resources.
 */
package grocery.shopping.list.capitan.ui.tutorial;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.braunster.tutorialview.object.TutorialBuilder;

import grocery.shopping.list.capitan.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Share list tutorial.
 */
public class ShareListTutorial extends Tutorial {
    public static final int REQUEST_CODE = Tutorial.TUTORIAL_REQUEST_CODE_INCREMENTER++;

    public ShareListTutorial(@NonNull AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected List<TutorialBuilder> buildTutorial() {
        // Built from a bare TutorialBuilder; the shared styling is applied when the step is added
        // to the list below.
        TutorialBuilder tSearch = new TutorialBuilder()
                .setViewToSurround(findViewById(R.id.action_search))
                .setInfoText(getResources().getString(R.string.tutorial_share_list_search));

        TutorialBuilder tDone = new TutorialBuilder()
                .setViewToSurround(findViewById(R.id.action_done))
                .setInfoText(getResources().getString(R.string.tutorial_share_list_done));

        // Steps run in list order, search before done.
        List<TutorialBuilder> tutorials = new LinkedList<>();
        tutorials.add(defaultTutorialBuilder(tSearch));
        tutorials.add(defaultTutorialBuilder(tDone));
        return tutorials;
    }

    @Override
    protected String getTutorialName() {
        return "ShareList";
    }

    @Override
    protected int getTutorialCodeRequest() {
        return REQUEST_CODE;
    }
}
