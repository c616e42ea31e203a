package com.renberen.mp4compose;

/**
 * A FillMode controls how a video is resized to be within a view.
 */
public enum FillMode {
    /**
     * Resize the video to fit into the output view
     */
    PRESERVE_ASPECT_FIT,
    /**
     * Resize the video to fill into the output view
     */
    PRESERVE_ASPECT_CROP,
    /**
     * Set the scaling manually
     */
    CUSTOM;

    /**
     * Returns {x, y} scale factors, and one of them always stays 1. Only 90 and 270 swap the
     * dimensions, so other values such as -90 count as unrotated. Heights must be nonzero.
     * Example: 1920x1080 into 1080x1080 gives y = 0.5625, so the whole frame shows inside the view.
     */
    public static float[] computeFitScale(int rotation, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        float[] scale = { 1, 1 };

        int width = inputWidth;
        int height = inputHeight;
        if (rotation == 90 || rotation == 270) {
            // swap width and height
            width = inputHeight;
            height = inputWidth;
        }

        float inAspectRatio = (float) width / height;
        float outAspectRatio = (float) outputWidth / outputHeight;
        if (inAspectRatio > outAspectRatio) {
            // input is wider, shrink height
            scale[1] = (outputWidth / inAspectRatio) / outputHeight;
        } else {
            // input is taller, shrink width
            scale[0] = (inAspectRatio * outputHeight) / outputWidth;
        }

        return scale;
    }

    /**
     * Same layout as computeFitScale. Example: 1920x1080 into 1080x1080 gives 1080 / 1.778 =
     * 607.5, which is less than 1080, so x = 1.778 * 1080 / 1080 = 1.778 and y stays 1: the frame
     * fills the view and its sides are cropped.
     */
    public static float[] computeCropScale(int rotation, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        float[] scale = { 1, 1 };

        int width = inputWidth;
        int height = inputHeight;
        if (rotation == 90 || rotation == 270) {
            // swap width and height
            width = inputHeight;
            height = inputWidth;
        }

        float inAspectRatio = (float) width / height;
        if (outputWidth / inAspectRatio < outputHeight) {
            // input is wider, fill height
            scale[0] = (inAspectRatio * outputHeight) / outputWidth;
        } else {
            // input is taller, fill width
            scale[1] = (outputWidth / inAspectRatio) / outputHeight;
        }

        return scale;
    }
}
