/*
 * Styleable attribute arrays for two views, with index constants giving each attribute's position
 * in its array.
 */
package app.ids;

import com.renberen.videoeditor.R;

public final class ViewStyleableIds {

    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    /**
     * Order must match the index constants above: circleCrop at 0, imageAspectRatio at 1,
     * imageAspectRatioAdjust at 2.
     */
    public static final int[] LoadingImageView =
            new int[]{
                    R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust
            };

    public static final int[] SignInButton =
            new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};

    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;

}
