// Stand-in for the encoder's gray scale effect, done by ffmpeg's hue filter with no saturation.
package composefilter;

public class GrayScaleEffect extends VideoFilterEffect {

    public GrayScaleEffect() {
        super("hue=s=0");
    }
}
