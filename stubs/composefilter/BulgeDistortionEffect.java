// Stand-in for the encoder's bulge distortion effect, done by ffmpeg's lenscorrection (negative k magnifies the centre).
package composefilter;

public class BulgeDistortionEffect extends VideoFilterEffect {

    public BulgeDistortionEffect() {
        super("lenscorrection=k1=-0.5:k2=-0.1:i=bilinear");
    }
}
