package res;

import com.renberen.videoeditor.R;

public final class Styleable {

    /**
     * CustomProgressBar's attributes in its index order: progress, background colour, max, colour,
     * end colour, start colour (declared in that order, so their ids ascend in it).
     */
    public static final int[] CustomProgressBar = R.styleable.CustomProgressBar;
}
