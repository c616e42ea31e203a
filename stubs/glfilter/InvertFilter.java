// Stand-in for the GL invert preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class InvertFilter extends GlFilter {
}
