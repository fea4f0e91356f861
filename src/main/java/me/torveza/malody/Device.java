/*
 * Computes the physical diagonal of an activity's display from its real pixel size and its dots
 * per inch on each axis.
 */
package me.torveza.malody;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Device {

    /**
     * The screen's diagonal in inches, from the display's real metrics.
     */
    public static double getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Dividing pixels by dots per inch gives inches on each axis. For example, 800 by 1280
        // pixels at 320 dpi is 2.5 by 4 inches, a diagonal of about 4.72.
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }
}
