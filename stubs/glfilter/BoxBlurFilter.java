// Stand-in for the GL box blur preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class BoxBlurFilter extends GlFilter {
}
