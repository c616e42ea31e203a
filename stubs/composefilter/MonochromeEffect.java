// Stand-in for the encoder's monochrome effect, done by ffmpeg's hue without saturation and a warm colorchannelmixer tint.
package composefilter;

public class MonochromeEffect extends VideoFilterEffect {

    public MonochromeEffect() {
        super("hue=s=0,colorchannelmixer=rr=1.0:gg=0.9:bb=0.75");
    }
}
