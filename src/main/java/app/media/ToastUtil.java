/*
 * Shows toasts through one reused Toast, so a new message replaces the text and duration of the
 * current one instead of stacking another. Resource variants resolve the text from the application
 * first.
 */
package app.media;

import android.widget.Toast;

import com.renberen.videoeditor.MainApplication;

public class ToastUtil {
    public static Toast toast;

    public static void showToast(CharSequence charSequence, int duration) {
        // Exceptions while making or showing the toast are printed and not rethrown to the caller.
        try {
            if (toast == null) {
                toast = Toast.makeText(MainApplication.getInstance(), charSequence, duration);
            } else {
                toast.setText(charSequence);
                toast.setDuration(duration);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showShort(CharSequence charSequence) {
        showToast(charSequence, Toast.LENGTH_SHORT);
    }

    public static void showShortResource(int resId) {
        showShort(MainApplication.getInstance().getText(resId));
    }

    public static void showLong(CharSequence charSequence) {
        showToast(charSequence, Toast.LENGTH_LONG);
    }

    public static void showLongResource(int resId) {
        showLong(MainApplication.getInstance().getText(resId));
    }
}
