// Stand-in for the GL haze preview filter, kept by FilterVideoView without drawing.
package glfilter;

public class HazeFilter extends GlFilter {
}
