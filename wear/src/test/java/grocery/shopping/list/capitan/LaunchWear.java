package grocery.shopping.list.capitan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.wear.AutoDataSender;
import grocery.shopping.list.capitan.ui.WearCompanionTest;
import grocery.shopping.list.capitan.ui.adapter.holder.ListItemViewHolder;

/**
 * Starts the watch program as a watch paired with a phone would: the phone's lists (two, made here)
 * are published by the phone's AutoDataSender over the in-process data layer; the watch's launcher
 * from its manifest shows them, and a tap opens the first. Prints the texts on screen and writes a
 * PNG of each screen to wear/target/launch/. Not part of the test run:
 * mvn -o -q -B -f wear/all.xml test -Dtest=LaunchWear -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-hdpi")
public class LaunchWear {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The database must be initialized before any model is saved.
        ActiveAndroid.initialize(app);
        Category fruit = new Category();
        fruit.name = "Fruit";
        fruit.color = "#4CAF50";
        fruit.save();
        List groceries = List.create("Groceries", null);
        Product apples = Product.create("Apples", groceries, fruit);
        // One checked product, so the screenshot shows both the checked box and the
        // strike-through.
        apples.check = true;
        apples.save();
        Product.create("Pears", groceries, fruit);
        Product.create("Bananas", groceries, fruit);
        List.create("Party", null);
        // Publishes the phone's lists and products over the in-process data layer; the watch
        // screens below only read what it has stored.
        new AutoDataSender(app);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity lists = start(launcher);
        // The lists screen's list view has no id, so it is taken as the first child of the content
        // view.
        WearableListView listRows = (WearableListView) ((ViewGroup) lists.findViewById(android.R.id.content)).getChildAt(0);
        await(listRows, 2);
        show(lists, "lists");

        // the lists come newest first, so the row to open is looked up
        View groceriesRow = null;
        for (int i = 0; i < listRows.getChildCount(); i++) {
            if (((ListItemViewHolder) listRows.getChildViewHolder(listRows.getChildAt(i))).listItem._id.equals(groceries._id)) {
                groceriesRow = listRows.getChildAt(i);
            }
        }
        WearCompanionTest.tap(listRows, groceriesRow);
        // Robolectric only records the started activity, so the list screen is started by hand.
        Intent opened = shadowOf(lists).getNextStartedActivity();
        Activity list = start(opened);
        await((WearableListView) list.findViewById(R.id.list), 3);
        show(list, "list");
    }

    private static Activity start(Intent intent) throws Exception {
        // Builds whatever activity the intent names, so the manifest decides which screen opens.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper until the data layer's thread has brought the rows. */
    private static void await(WearableListView rows, int count) throws Exception {
        // Polls every 50 ms for up to 20 seconds, about 400 rounds.
        for (long deadline = System.currentTimeMillis() + 20_000; rows.getChildCount() < count; Thread.sleep(50)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the rows did not show");
            }
            // Runs posted work, such as the adapter's swap of its array on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // lets the check boxes' state animations finish
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the window's size; real pixels come out because the class runs in
        // native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory, which the printed path assumes is wear/.
        File png = new File("target/launch/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (wear/" + png.getPath() + ")");
        print(window);
    }

    private static void print(View view) {
        // Hidden views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A check box is a TextView, so a labelled one prints here with its mark, and an
        // unlabelled one falls to the branch below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String check = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("   " + check + ((TextView) view).getText());
        } else if (view instanceof CheckBox) {
            System.out.println("   " + (((CheckBox) view).isChecked() ? "[x]" : "[ ]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
