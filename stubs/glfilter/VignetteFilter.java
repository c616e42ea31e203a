// Stand-in for the GL vignette preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class VignetteFilter extends GlFilter {
}
