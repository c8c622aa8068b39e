// Stand-in for the Android support library's ActionBarDrawerToggle (not served here): the toolbar's navigation button, a plain three-bar menu shape, opens and closes the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
    }

    /** Hooks the navigation button to the drawer and describes what a press will do. */
    public void syncState() {
        // Without a toolbar nothing happens here; the library drives the action bar's home button
        // instead.
        if (toolbar == null) {
            return;
        }
        // Always plain bars; the library's icon turns into an arrow as the drawer slides.
        toolbar.setNavigationIcon(new MenuDrawable(activity.getResources().getDisplayMetrics().density));
        // Presses do nothing until syncState has run; the library sets this listener in its
        // constructor.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
        toolbar.setNavigationContentDescription(activity.getString(open ? closeDescription : openDescription));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /** Three white bars, 18 by 12 dp. */
    private static class MenuDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final float density;

        MenuDrawable(float density) {
            this.density = density;
            paint.setColor(0xFFFFFFFF);
        }

        @Override
        public void draw(Canvas canvas) {
            float left = getBounds().exactCenterX() - 9 * density;
            float top = getBounds().exactCenterY() - 6 * density;
            for (int bar = 0; bar < 3; bar++) {
                canvas.drawRect(left, top + bar * 5 * density, left + 18 * density, top + (bar * 5 + 2) * density, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.round(24 * density);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(24 * density);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
