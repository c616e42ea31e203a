/*
 * Holds six immutable floats, four edges and two offsets, for custom video scaling and
 * translation, and carries them across process boundaries as a Parcelable. Instances are built
 * only from a Parcel, either directly or through CREATOR. The read order in the constructor must
 * match the write order in writeToParcel.
 */
package com.renberen.mp4compose;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Custom scaling and translation of video.
 */
public class FillModeCustomItem implements Parcelable {
    public final float top, left, bottom, right;
    public final float offsetX, offsetY;

    /**
     * Reads in the order left, top, right, bottom, offsetX, offsetY, which differs from the field
     * declaration order.
     */
    public FillModeCustomItem(Parcel in) {
        this.left = in.readFloat();
        this.top = in.readFloat();
        this.right = in.readFloat();
        this.bottom = in.readFloat();
        this.offsetX = in.readFloat();
        this.offsetY = in.readFloat();
    }

    public static final Creator<FillModeCustomItem> CREATOR = new Creator<FillModeCustomItem>() {
        @Override
        public FillModeCustomItem createFromParcel(Parcel in) {
            return new FillModeCustomItem(in);
        }

        @Override
        public FillModeCustomItem[] newArray(int size) {
            return new FillModeCustomItem[size];
        }
    };

    public float getTop() {
        return top;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the constructor's reads, or the values come back in the
        // wrong fields.
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
    }
}
