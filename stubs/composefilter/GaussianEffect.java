// Stand-in for the encoder's gaussian blur effect, done by ffmpeg's gblur filter.
package composefilter;

public class GaussianEffect extends VideoFilterEffect {

    public GaussianEffect() {
        super("gblur=sigma=4");
    }
}
