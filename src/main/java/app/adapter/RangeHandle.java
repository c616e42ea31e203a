package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.renberen.videoeditor.R;

import app.media.BitmapUtils;

import java.util.List;
import java.util.Vector;

/**
 * Range handle. Current implementation has start and end handle.
 * <p>
 * Start handle index is 0 and end handle index is 1
 *
 * @see #getFirstWidth(List)
 * @see #createHandles(Context)
 */
public class RangeHandle {
    public int index;
    public int width;
    public Bitmap bitmap;
    /**
     * Offsets start at zero until set.
     */
    public float offsetX = 0f, offsetY = 0f;
    public float position;

    /**
     * Utility method to get first range handle width
     *
     * @param rangeHandles list of available range handles
     * @return width of the 1st handle
     */
    public static int getFirstWidth(@NonNull List<RangeHandle> rangeHandles) {
        // Throws if the list is empty. Lists from createHandles always hold two handles, and index
        // 0 is the start handle.
        return rangeHandles.get(0).getWidth();
    }

    /**
     * Create range handles with {@link R.drawable#handle_left} and {@link R.drawable#handle_right}
     * drawables. It will have a start {@link R.drawable#handle_left} and end {@link R.drawable#handle_right}
     * handles as a list of {@link Bitmap}
     *
     * @param context activity context instance
     * @return {@link RangeHandle} list
     */
    @NonNull
    public static List<RangeHandle> createHandles(Context context) {
        List<RangeHandle> handles = new Vector<>();
        // Always exactly two handles: index 0 uses the left drawable as the start, and index 1
        // uses the right drawable as the end.
        for (int index = 0; index < 2; index++) {
            RangeHandle rangeHandle = new RangeHandle();
            rangeHandle.setIndex(index);
            rangeHandle.setBitmap(BitmapUtils.decodeResource(context, index == 0 ? R.drawable.handle_left : R.drawable.handle_right));
            handles.add(rangeHandle);
        }
        return handles;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getIndex() {
        return index;
    }

    public float getPosition() {
        return position;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    /**
     * Get handle width of the bitmap
     *
     * @return width of the handle bitmap
     */
    public int getWidth() {
        return width;
    }

    public final void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        // Width is taken from the bitmap and changes only when setBitmap is called.
        this.width = bitmap.getWidth();
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }
}
