// Stand-in for the encoder's haze effect, done by ffmpeg's colorlevels raising the dark end.
package composefilter;

public class HazeEffect extends VideoFilterEffect {

    public HazeEffect() {
        super("colorlevels=romin=0.25:gomin=0.25:bomin=0.25");
    }
}
