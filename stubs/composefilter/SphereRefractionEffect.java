// Stand-in for the encoder's sphere refraction effect, done by ffmpeg's lenscorrection (positive k shrinks the picture into a sphere).
package composefilter;

public class SphereRefractionEffect extends VideoFilterEffect {

    public SphereRefractionEffect() {
        super("lenscorrection=k1=0.5:k2=0.1:i=bilinear");
    }
}
