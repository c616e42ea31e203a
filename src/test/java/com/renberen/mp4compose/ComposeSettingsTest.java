/*
 * Robolectric tests for three mp4compose pieces: the scales FillMode computes for fit and crop
 * under rotation, how Rotation.fromDegrees maps angles, and the order in which FillModeCustomItem
 * reads and writes its six floats in a Parcel.
 */
package com.renberen.mp4compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComposeSettingsTest {

    @Test
    public void fitShrinksTheFrameIntoTheViewAndCropStretchesItOver() {
        // 1920x1080 fitted into 1080x1080: the width stays 1 and the height becomes 1080/1920 =
        // 0.5625.
        assertArrayEquals(new float[]{1, 0.5625f}, FillMode.computeFitScale(0, 1920, 1080, 1080, 1080), 0.001f);
        // 90 and 270 swap the input's sides; other angles leave them.
        assertArrayEquals(new float[]{1, 0.5625f}, FillMode.computeFitScale(270, 1080, 1920, 1080, 1080), 0.001f);
        // -90 is not treated as a quarter turn, so the portrait input keeps its sides and its
        // width is scaled to 0.5625.
        assertArrayEquals(new float[]{0.5625f, 1}, FillMode.computeFitScale(-90, 1080, 1920, 1080, 1080), 0.001f);
        // Crop stretches the short side to fill the view: 1920/1080 = 1.778.
        assertArrayEquals(new float[]{1.778f, 1}, FillMode.computeCropScale(0, 1920, 1080, 1080, 1080), 0.001f);
        assertArrayEquals(new float[]{1.778f, 1}, FillMode.computeCropScale(90, 1080, 1920, 1080, 1080), 0.001f);
        assertArrayEquals(new float[]{1, 1.778f}, FillMode.computeCropScale(0, 1080, 1920, 1080, 1080), 0.001f);
    }

    @Test
    public void rotationMapsUnknownDegreesToNormal() {
        assertEquals(Rotation.ROTATION_270, Rotation.fromDegrees(270));
        assertEquals(Rotation.NORMAL, Rotation.fromDegrees(45));
        // Negative angles are not normalised, so -90 falls to NORMAL just like 45.
        assertEquals(Rotation.NORMAL, Rotation.fromDegrees(-90));
    }

    @Test
    public void customItemParcelRoundTripKeepsTheOrder() {
        Parcel in = Parcel.obtain();
        // Raw floats in field order: left, top, right, bottom, offsetX, offsetY.
        for (float value : new float[]{1, 2, 3, 4, 5, 6}) in.writeFloat(value);
        in.setDataPosition(0);
        FillModeCustomItem item = FillModeCustomItem.CREATOR.createFromParcel(in);
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6}, new float[]{item.getLeft(), item.getTop(), item.getRight(),
                item.getBottom(), item.getOffsetX(), item.getOffsetY()}, 0);
        Parcel out = Parcel.obtain();
        // Written back in the same order, so reading the new parcel gives 1 to 6 again.
        item.writeToParcel(out, 0);
        out.setDataPosition(0);
        for (float value : new float[]{1, 2, 3, 4, 5, 6}) assertEquals(value, out.readFloat(), 0);
    }
}
