// Stand-in for the Android support library's DrawableCompat (not served here): hands on to the framework's Drawable tinting.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    /** Returns a copy of the drawable that can be tinted without changing other users of it. */
    public static Drawable wrap(Drawable drawable) {
        // This stub mutates the drawable; the library's wrap does not.
        return drawable.mutate();
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
