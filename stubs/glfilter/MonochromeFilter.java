// Stand-in for the GL monochrome preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class MonochromeFilter extends GlFilter {
}
