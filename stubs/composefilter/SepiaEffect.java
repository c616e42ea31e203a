// Stand-in for the encoder's sepia effect, done by ffmpeg's colorchannelmixer sepia matrix.
package composefilter;

public class SepiaEffect extends VideoFilterEffect {

    public SepiaEffect() {
        super("colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131");
    }
}
