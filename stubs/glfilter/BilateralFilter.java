// Stand-in for the GL bilateral preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class BilateralFilter extends GlFilter {
}
