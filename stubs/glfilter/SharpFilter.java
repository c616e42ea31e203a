// Stand-in for the GL sharpen preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class SharpFilter extends GlFilter {

    public float sharpness;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
