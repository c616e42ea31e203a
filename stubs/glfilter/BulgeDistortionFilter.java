// Stand-in for the GL bulge distortion preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class BulgeDistortionFilter extends GlFilter {
}
