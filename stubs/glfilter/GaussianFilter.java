// Stand-in for the GL gaussian preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class GaussianFilter extends GlFilter {
}
