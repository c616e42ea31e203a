// Stand-in for the ad verification SDK's task queue (no verification service here)
package tasks;

public class TaskQueue {

    /** Runs the task at once on the calling thread, so tasks run one at a time in the order queued. */
    public void enqueue(BaseTask task) {
        task.run();
    }
}
