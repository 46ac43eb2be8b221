package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Screen size, unit conversion and colour lookup for building views in code.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /** The colour of a colour resource, with the context's theme applied. */
    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /** Pixels for a length in dp, rounded to the nearest pixel. */
    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Pixels for a text size in sp (follows the user's font scale), rounded to the nearest pixel. */
    public static int spToPx(float sp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
