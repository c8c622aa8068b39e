/*
 * Base activity for the app's screens. On creation it sends users who have not finished the
 * tutorial to the greeting screen, applies a theme saved in shared preferences and starts screen
 * tracking. After creation it installs the layout's toolbar as the action bar with an up button.
 * It also tints menu icons, handles the settings and report-problem menu items, and reports
 * activation, deactivation and the subclass's screen name on resume and pause. setStyle only
 * writes the preference, and the theme is read in onCreate, so a new style shows only once the
 * activity is created again.
 */
package grocery.shopping.list.capitan.ui.activity.template;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.ui.activity.GreetingsActivity;
import grocery.shopping.list.capitan.ui.activity.SettingsActivity;

import io.intercom.android.sdk.Intercom;

public abstract class SuperActivity extends AppCompatActivity {
  private static final String ACTIVITY_STYLE = "activity_style";
  private static final String ACTIVITY_PREFS_NAME = "activity_prefs_name";
  protected final static String TAG = SuperActivity.class.getSimpleName();
  protected Toolbar toolbar;

  /**
   * From Lollipop on, the given shared views animate into the new activity as a scene transition.
   * On older versions the activity starts without options, so sharedElements is ignored there.
   */
  protected static void start(Activity activity, Intent intent, Pair<View, String>... sharedElements) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity, sharedElements).toBundle());
    } else {
      activity.startActivity(intent);
    }
  }

  /**
   * Save style for current activity.
   * To apply style - is necessary to restart activity manually.
   */
  public static void setStyle(Context context, int style) {
    // initStyle reads this same private file and key, so the stored resource id becomes the theme
    // of every SuperActivity created afterwards.
    SharedPreferences prefs = context.getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    prefs.edit().putInt(ACTIVITY_STYLE, style).apply();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UserInitializer initializer = new UserInitializer(getApplicationContext());
    // The greeting screen is started on top, but this activity is not finished and carries on with
    // its setup, so it stays underneath in the task.
    if (!initializer.isUserPassedTutorial()) {
      final Intent intent = new Intent(getApplicationContext(), GreetingsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(intent);
    }

    // setTheme must come before views are inflated, so subclasses should set their content view
    // only after this onCreate returns.
    initStyle();
    AnalyticsUtils.startTrackingByAppsee();
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Looked up in onPostCreate so that the subclass's content view, set in its onCreate, already
    // exists. Each layout used here needs a view with id toolbar for this field to be non-null.
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

  }

  private void initStyle() {
    SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    // Falls back to CapitanTheme when setStyle has never stored a value.
    int style = prefs.getInt(ACTIVITY_STYLE, R.style.CapitanTheme);
    setTheme(style);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The superclass result is returned unchanged, so this method only tints and never changes
    // whether the menu is shown.
    boolean value = super.onPrepareOptionsMenu(menu);

    int color = ContextCompat.getColor(this, R.color.toolbar_icon);
    // Every item with an icon is tinted; one without an icon has nothing to tint.
    for( int i = 0; i < menu.size(); i++) {
      Drawable drawable = menu.getItem(i).getIcon();
      if (drawable == null) {
        continue;
      }
      // Wrapping yields a drawable that accepts a tint on older API levels too, and the wrapped
      // copy replaces the item's icon.
      drawable = DrawableCompat.wrap(drawable);
      DrawableCompat.setTint(drawable, color);
      menu.getItem(i).setIcon(drawable);
    }

    return value;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final boolean value;
    final int id = item.getItemId();

    // Both handled items return true to consume the event. Every other id, including the home/up
    // button, falls through to AppCompat's handling.
    if (id == R.id.action_settings) {
      SettingsActivity.start(this);
      value = true;
    } else if (id == R.id.action_report_problem) {
      Intercom.client().displayMessageComposer();
      value = true;
    } else {
      value = super.onOptionsItemSelected(item);
    }

    return value;
  }

  @Override
  protected void onResume() {
    super.onResume();

    AppEventsLogger.activateApp(this);
    // Subclasses that return null here are simply not tracked.
    if (getScreenName() != null) {
      AnalyticsUtils.trackingScreen(getScreenName());
    }

  }

  @Override
  protected void onPause() {
    super.onPause();

    AppEventsLogger.deactivateApp(this);
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  /**
   * Screen name sent to analytics on each resume; returning null skips tracking.
   */
  public abstract String getScreenName();

}
