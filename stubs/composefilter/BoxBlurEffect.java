// Stand-in for the encoder's box blur effect, done by ffmpeg's boxblur filter.
package composefilter;

public class BoxBlurEffect extends VideoFilterEffect {

    public BoxBlurEffect() {
        super("boxblur=4:1");
    }
}
