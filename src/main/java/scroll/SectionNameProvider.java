package scroll;

/**
 * Implemented by an adapter whose list FastScroller shows a section name for while its handle is
 * dragged.
 */
public interface SectionNameProvider {

    /**
     * @param position adapter position
     * @return the name shown in the bubble for that position
     */
    String getSectionName(int position);
}
