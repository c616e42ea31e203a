// Stand-in for the GL CGA colour space preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class CgacColorspaceFilter extends GlFilter {
}
