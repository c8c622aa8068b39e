// Stand-in for the tutorialview library's TutorialIntentBuilder (not served here): the intent that starts TutorialActivity for one step.
package com.braunster.tutorialview.object;

import android.content.Context;
import android.content.Intent;

import com.braunster.tutorialview.TutorialActivity;

public class TutorialIntentBuilder {
    private final Intent intent;

    public TutorialIntentBuilder(Context context) {
        intent = new Intent(context, TutorialActivity.class);
    }

    public TutorialIntentBuilder setTutorial(Tutorial tutorial) {
        intent.putExtra(TutorialActivity.EXTRA_TUTORIAL, tutorial);
        return this;
    }

    /** Whether the back key closes the overlay; otherwise only a tap does. */
    public TutorialIntentBuilder skipTutorialOnBackPressed(boolean skip) {
        intent.putExtra(TutorialActivity.EXTRA_SKIP_ON_BACK, skip);
        return this;
    }

    /** Whether the overlay leaves the status bar showing. */
    public TutorialIntentBuilder hasStatusBar(boolean hasStatusBar) {
        intent.putExtra(TutorialActivity.EXTRA_HAS_STATUS_BAR, hasStatusBar);
        return this;
    }

    public Intent getIntent() {
        return intent;
    }
}
