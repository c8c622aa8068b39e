/*
 * Base for screen tutorials: a subclass supplies the ordered steps, a name and a request code, and
 * this class shows the steps one at a time as activities started for a result. build() lazily
 * turns the builders into steps and launches the next one. The activity must pass its results to
 * onActivityResult, which calls build() again until the last step and then stores the name as done
 * in the "capitan_tutorial" preferences. Once that flag is set, build() returns false. Each shown
 * and each acknowledged step is saved as an event.
 */
package grocery.shopping.list.capitan.ui.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.braunster.tutorialview.object.TutorialBuilder;
import com.braunster.tutorialview.object.TutorialIntentBuilder;
import com.google.gson.JsonObject;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;

import java.util.List;

/**
 * SUPER for tutorials.
 */
public abstract class Tutorial {
    public static final int ANIMATION_DURATION = 750; // 0.75 sec
    private static final String TAG = Tutorial.class.getSimpleName();
    /**
     * Starting value for subclass request codes. Each subclass takes the current value and bumps
     * it during its static initialisation, so the first one loaded gets 100.
     */
    public static int TUTORIAL_REQUEST_CODE_INCREMENTER = 100;
    /**
     * Built steps. Stays null until initTutorials succeeds, and remains null when the tutorial is
     * already marked complete.
     */
    private com.braunster.tutorialview.object.Tutorial tutorials[] = null;
    /**
     * Index of the next step to show. After build() launches a step it is one past that step,
     * which onActivityResult uses to read the step just acknowledged.
     */
    private int currentTutorialIndex = 0;
    protected final AppCompatActivity activity;

    public Tutorial(@NonNull AppCompatActivity activity) {
        this.activity = activity;
    }

    protected Resources getResources() {
        return activity.getResources();
    }

    protected View findViewById(int id) {
        return activity.findViewById(id);
    }

    private SharedPreferences getSharedPreferences() {
        return activity.getSharedPreferences("capitan_tutorial", Context.MODE_PRIVATE);
    }

    public boolean hasCompleteTutorial() {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getBoolean(getTutorialName(), false);
    }

    private void initTutorials() {
        if (!hasCompleteTutorial()) {
            try {
                List<TutorialBuilder> tutorialBuilders = buildTutorial();
                // The array is sized from the builder list, so an empty list leaves a zero-length
                // array, which build() treats as out of steps.
                tutorials = new com.braunster.tutorialview.object.Tutorial[tutorialBuilders.size()];
                int index = 0;
                for (TutorialBuilder tutorialBuilder : tutorialBuilders) {
                    tutorials[index++] = tutorialBuilder.build();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If buildTutorial throws, tutorials stays null and build() returns false; the
                // error is saved as an event.
                new ErrorEventBuilder(Event.Action.other)
                        .putDescription("Error in tutorial init")
                        .putException(e)
                        .build()
                        .save();
            }
        }
    }

    /**
     * Applies the shared colours, text size, info text position, Roboto Light font and animation
     * duration to the given builder and returns the chained result.
     */
    protected TutorialBuilder defaultTutorialBuilder(TutorialBuilder tBuilder) {
        return tBuilder.setBackgroundColor(ContextCompat.getColor(activity, R.color.tutorial_view_background))
                .setTutorialTextColor(ContextCompat.getColor(activity, R.color.tutorial_view_text))
                .setTutorialTextSize((int) getResources().getDimension(R.dimen.tutorial_view_text_size))
                .setTutorialInfoTextPosition(3)
                .setTutorialTextTypeFaceName("fonts/Roboto-Light.ttf")
                .setAnimationDuration(ANIMATION_DURATION);
    }

    /**
     * Build tutorial.
     *
     * @return true - if tutorial was build.
     */
    public boolean build() {
        try {
            TutorialIntentBuilder builder = new TutorialIntentBuilder(activity);

            // Steps are built on the first call only; later calls reuse the array and the index.
            if (tutorials == null) {
                initTutorials();
            }

            // Still null here when the tutorial is already complete or building failed.
            if (tutorials == null) {
                return false;
            }

            if (currentTutorialIndex < tutorials.length) {
                com.braunster.tutorialview.object.Tutorial tutorial = tutorials[currentTutorialIndex++];

                builder.setTutorial(tutorial);
                builder.skipTutorialOnBackPressed(false);
                builder.hasStatusBar(true);

                // The result comes back with getTutorialCodeRequest, which onActivityResult
                // matches before advancing.
                activity.startActivityForResult(builder.getIntent(), getTutorialCodeRequest());
                activity.overridePendingTransition(R.anim.dummy, R.anim.dummy);

                // Records a show event whose data holds the screen name and the step text.
                final JsonObject json = new JsonObject();
                json.addProperty("screen", getTutorialName());
                json.addProperty("text", tutorial.getTutorialText());
                new UpdateEventBuilder(Event.Type.tutorials, Event.Action.show)
                        .putData(json.toString())
                        .build()
                        .save();

                return true;
            } else {
                Log.e(TAG, "Tutorial out of index");
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorEventBuilder(Event.Action.other)
                    .putDescription("Error build tutorial")
                    .putException(e)
                    .build()
                    .save();
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A Tutorial made again with a recreated activity has shown no step, so it has none to
        // confirm.
        if (requestCode == getTutorialCodeRequest() && resultCode == Activity.RESULT_OK && tutorials != null) {
            final JsonObject json = new JsonObject();
            json.addProperty("screen", getTutorialName());
            json.addProperty("text", tutorials[currentTutorialIndex - 1].getTutorialText());
            new UpdateEventBuilder(Event.Type.tutorials, Event.Action.got_it)
                    .putData(json.toString())
                    .build()
                    .save();
            // With two steps, after the first is acknowledged the index is 1, so the second is
            // launched. After the second the index is 2, equal to the length, so the completion
            // flag is written instead.
            if (currentTutorialIndex < tutorials.length) {
                build();
            } else {
                getSharedPreferences().edit().putBoolean(getTutorialName(), true).apply();
            }
        }
    }

    protected abstract List<TutorialBuilder> buildTutorial();

    protected abstract String getTutorialName();

    protected abstract int getTutorialCodeRequest();
}
