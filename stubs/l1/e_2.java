// Stand-in for the Google Mobile Ads SDK's ad size (no ad network here)
package l1;

import android.content.Context;

public class e_2 {

    public final int width;

    public e_2(int width) {
        this.width = width;
    }

    /** The adaptive banner size for a width in dp. */
    public static e_2 a(Context context, int width) {
        // The context is ignored and no height is set, unlike the SDK's adaptive banner size,
        // which derives its height from the device.
        return new e_2(width);
    }
}
