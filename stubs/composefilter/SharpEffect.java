// Stand-in for the encoder's sharpen effect, done by ffmpeg's unsharp filter.
package composefilter;

public class SharpEffect extends VideoFilterEffect {

    public SharpEffect() {
        super("unsharp=5:5:1.5");
    }
}
