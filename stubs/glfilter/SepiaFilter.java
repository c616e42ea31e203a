// Stand-in for the GL sepia preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class SepiaFilter extends GlFilter {
}
