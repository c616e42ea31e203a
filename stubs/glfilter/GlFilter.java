// Stand-in for the GL preview filters' common base type, which FilterVideoView.setGlFilter takes.
package glfilter;

public class GlFilter {
}
