// Stand-in for the GL sphere refraction preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class SphereRefractionFilter extends GlFilter {
}
