// Stand-in for the GL pass-through (unfiltered) preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class PassThroughFilter extends GlFilter {
}
