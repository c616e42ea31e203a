// Stand-in for the encoder's bilateral blur effect, done by ffmpeg's bilateral filter.
package composefilter;

public class BilateralEffect extends VideoFilterEffect {

    public BilateralEffect() {
        super("bilateral=sigmaS=5:sigmaR=0.1");
    }
}
