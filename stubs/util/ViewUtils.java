// Stand-in for the ad verification SDK's view checks: visibility read from the View (no verification service here)
package util;

import android.view.View;

public class ViewUtils {

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** "viewHidden" for an invisible or gone view, null for a visible one. */
    public static String getNotVisibleReason(View view) {
        return isVisible(view) ? null : "viewHidden";
    }
}
