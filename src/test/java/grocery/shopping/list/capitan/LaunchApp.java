/*
 * Drives one launch by hand. The launcher intent is resolved and its activity is brought up to
 * resumed. If that activity started another, it is paused while the other is swiped page by page
 * until it finishes, then resumed. After the sync queue is sent, each screen is rendered to a
 * bitmap, saved and its texts printed.
 */
package grocery.shopping.list.capitan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import grocery.shopping.list.capitan.ui.Screen;

/**
 * Starts the app as a user's first start would: the manifest's launcher activity, with both server
 * replacements running; swipes through the tutorial if it shows; then prints the texts on screen
 * and writes a PNG of each window to target/launch/. Not part of the test run:
 * mvn -o -q -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = CapitanApplication.class)
public class LaunchApp {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = start(launcher);

        // The shadow records activities started by the main one; null means no tutorial was
        // started, so the swipe pass is skipped.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next != null) {
            main.pause();
            ActivityController<? extends Activity> tutorial = start(next);
            // Pages are numbered from 1, giving tutorial-1.png, tutorial-2.png and so on; each
            // page is captured before the swipe that leaves it.
            for (int page = 1; !tutorial.get().isFinishing(); page++) {
                show(tutorial.get(), "tutorial-" + page);
                Screen.swipeLeft(tutorial.get().getWindow().getDecorView());
            }
            main.resume();
        }

        AppTestSupport.awaitSynced();
        show(main.get(), "lists");
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the intent names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void show(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/launch/" + name + ".png");
        // Creates target/launch if it does not exist yet; a file of the same name is overwritten
        // by the stream below.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png.getPath() + ")");
        for (String text : Screen.texts(window)) {
            System.out.println("   " + text);
        }
    }
}
