// Stand-in for the encoder's vignette effect, done by ffmpeg's vignette filter.
package composefilter;

public class VignetteEffect extends VideoFilterEffect {

    public VignetteEffect() {
        super("vignette=PI/4");
    }
}
