// Stand-in for the GL gray scale preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class GrayScaleFilter extends GlFilter {
}
