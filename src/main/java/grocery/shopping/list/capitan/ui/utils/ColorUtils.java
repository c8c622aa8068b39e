/*
 * Maps a primary color string to its light and dark shades using three parallel lists of ten hex
 * strings, where the same index in each list holds one color family. Each lookup strips a trailing
 * two-character alpha suffix, finds the string's index in the primary list, and parses the entry
 * at that index in the other list with Color.parseColor. Strings that are not found fall back to
 * the int constants at the end of the class. The static initializer fills the lists once, and
 * every lookup depends on the three lists keeping the same length and order.
 */
package grocery.shopping.list.capitan.ui.utils;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

public class ColorUtils {
    private final static String TAG = ColorUtils.class.getSimpleName();

    /**
     * Shared generator, used only by getListColorRandom.
     */
    private static final Random random = new Random();

    /**
     * Index i here, in listPrimaryDarkColors and in listPrimaryColors is one color family, so a
     * new color must be added at the same position in all three lists.
     */
    public static final ArrayList<String> listPrimaryLightColors = new ArrayList<>();

    public static final ArrayList<String> listPrimaryDarkColors;

    public static final ArrayList<String> listPrimaryColors;

    static {
        listPrimaryLightColors.add("#FFCDD2");
        listPrimaryLightColors.add("#F8BBD0");
        listPrimaryLightColors.add("#E1BEE7");
        listPrimaryLightColors.add("#D1C4E9");
        listPrimaryLightColors.add("#C5CAE9");
        listPrimaryLightColors.add("#C8E6C9");
        listPrimaryLightColors.add("#FFECB3");
        listPrimaryLightColors.add("#FFE0B2");
        listPrimaryLightColors.add("#FFCCBC");
        listPrimaryLightColors.add("#CFD8DC");

        listPrimaryDarkColors = new ArrayList<>();
        listPrimaryDarkColors.add("#D32F2F");
        listPrimaryDarkColors.add("#C2185B");
        listPrimaryDarkColors.add("#7B1FA2");
        listPrimaryDarkColors.add("#512DA8");
        listPrimaryDarkColors.add("#303F9F");
        listPrimaryDarkColors.add("#388E3C");
        listPrimaryDarkColors.add("#FFA000");
        listPrimaryDarkColors.add("#F57C00");
        listPrimaryDarkColors.add("#E64A19");
        listPrimaryDarkColors.add("#455A64");

        listPrimaryColors = new ArrayList<>();
        listPrimaryColors.add("#F44336");
        listPrimaryColors.add("#E91E63");
        listPrimaryColors.add("#9C27B0");
        listPrimaryColors.add("#673AB7");
        listPrimaryColors.add("#3F51B5");
        listPrimaryColors.add("#4CAF50");
        listPrimaryColors.add("#FFC107");
        listPrimaryColors.add("#FF9800");
        listPrimaryColors.add("#FF5722");
        listPrimaryColors.add("#607D8B");
    }

    /**
     * A string longer than 8 characters loses its last two, so "#F44336FF" (9 chars) becomes
     * "#F44336", while "#F44336", null and "" come back unchanged.
     */
    private static String removeAlpha(String string){
        if (string != null &&  !string.isEmpty() && string.length() > 8){
            return string.substring(0, string.length() - 2);
        }else {
            return string;
        }
    }

    /**
     * indexOf compares with equals, so the match is case-sensitive: "#4CAF50" finds index 5 and
     * returns "#388E3C" parsed, but "#4caf50" misses and gets PRIMARY_DARK_COLOR.
     */
    public static int getPrimaryDarkColor(String primaryColor) {
        int position = listPrimaryColors.indexOf(removeAlpha(primaryColor));
        if (position >=0){
            return Color.parseColor(listPrimaryDarkColors.get(position));
        }else {
            return PRIMARY_DARK_COLOR;
        }
    }

    public static int getPrimaryLightColor(String primaryColor) {
        int position = listPrimaryColors.indexOf(removeAlpha(primaryColor));
        if (position >=0){
            return Color.parseColor(listPrimaryLightColors.get(position));
        }else {
        return PRIMARY_LIGHT_COLOR;
        }
    }

    /**
     * Returns the hex string rather than an int, picking each of the ten primary colors with equal
     * chance.
     */
    public static String getListColorRandom() {
        return listPrimaryColors.get(random.nextInt(listPrimaryColors.size()));
    }

    /**
     * Strings not in the primary list get PRIMARY_COLOR, not def; def comes back only when the
     * matched string fails to parse.
     */
    public static int getIntegerColor(String listColor, int def) {
        String color = removeAlpha(listColor);
        int res = def;
        if(listPrimaryColors.contains(color)) {
            try {
                if (color != null && !color.isEmpty())
                    res = Color.parseColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            res = PRIMARY_COLOR;
        }
        return res;
    }

    /**
     * Fallback ints returned for colors not in the lists.
     */
    public static final int PRIMARY_COLOR = 0xFFFFC107;

    /**
     * Opaque forms of the entries at index 6 of the three lists, so the fallback light, dark and
     * primary values belong to the same family as "#FFC107".
     */
    public static final int PRIMARY_LIGHT_COLOR = 0xFFFFECB3;

    public static final int PRIMARY_DARK_COLOR = 0xFFFFA000;

}
