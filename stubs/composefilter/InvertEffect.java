// Stand-in for the encoder's invert effect, done by ffmpeg's negate filter.
package composefilter;

public class InvertEffect extends VideoFilterEffect {

    public InvertEffect() {
        super("negate");
    }
}
