/*
 * Converts sizes with the display density, rounding up.
 */
package de.ov.epaper.toast;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {
    /**
     * For example, 10 dp at density 1.5 gives 15 px.
     */
    public static double dpToPx(Context context, double dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.ceil(dp * displayMetrics.density);
    }

    /**
     * percent is a fraction and the result is in dp: 0.5 on a 1080 px screen at density 3 gives
     * 180.
     */
    public static double percentOfWidth(Context context, double percent) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        double widthDp =  displayMetrics.widthPixels / displayMetrics.density;
        return Math.ceil(percent * widthDp);
    }
}
