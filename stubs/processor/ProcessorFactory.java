// Stand-in for the ad verification SDK's view state processors (no verification service here)
package processor;

public class ProcessorFactory {

    public final ViewStateProcessor treeProcessor = new ViewStateProcessor(true);
    public final ViewStateProcessor singleViewProcessor = new ViewStateProcessor(false);

    /** Walks from the roots of the registered ad views down their children. */
    public ViewStateProcessor getTreeProcessor() {
        return treeProcessor;
    }

    /** Reads one view's state and walks nothing. */
    public ViewStateProcessor getSingleViewProcessor() {
        return singleViewProcessor;
    }
}
