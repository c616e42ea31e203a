/*
 * Maps the four right-angle rotations to their degree values.
 */
package com.renberen.mp4compose;

/**
 * Degrees of rotation
 */
public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    public final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }

    /**
     * Any other value, such as -90 or 360, returns NORMAL.
     */
    public static Rotation fromDegrees(int degrees) {
        for (Rotation r : values()) {
            if (degrees == r.getDegrees()) {
                return r;
            }
        }
        return NORMAL;
    }
}
