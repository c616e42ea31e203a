// Stand-in for the encoder's CGA colour space effect, done by ffmpeg's lutrgb quantising each channel to off or full.
package composefilter;

public class CgacColorspaceEffect extends VideoFilterEffect {

    public CgacColorspaceEffect() {
        super("lutrgb=r='if(gte(val,128),255,0)':g='if(gte(val,128),255,0)':b='if(gte(val,128),255,0)'");
    }
}
