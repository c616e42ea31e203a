/*
 * Decodes a drawable resource into a Bitmap through the context's resources and returns
 * BitmapFactory's result as is.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
