/*
 * Turns hex color strings into Android color ints, falling back to PRIMARY_COLOR when the string
 * is null, empty or cannot be parsed.
 */
package grocery.shopping.list.capitan.ui;

import android.graphics.Color;

public class ColorUtils {

    public static final int PRIMARY_COLOR = 0xffffc107;

    private ColorUtils() {
    }

    /**
     * Strings longer than eight characters lose their last two, so "#ff000080" becomes "#ff0000"
     * before parsing.
     */
    private static String removeAlpha(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() <= 8) {
            return hex;
        }

        return hex.substring(0, hex.length() - 2);
    }

    public static int parseColor(final String hexColor) {
        int color = PRIMARY_COLOR;
        try {
            if (!hexColor.isEmpty()) {
                color = Color.parseColor(removeAlpha(hexColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }
}
