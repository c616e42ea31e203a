// Stand-in for the ad verification SDK's task sending the state tree of the tracked sessions (no verification service here)
package tasks;

import java.util.HashSet;

import org.json.JSONObject;

public class TrackedStateTask extends BaseTask {

    public final HashSet<String> tags;
    public final JSONObject data;
    public final long timestamp;

    public TrackedStateTask(StateProvider stateProvider, HashSet<String> tags, JSONObject data, long timestamp) {
        super(stateProvider);
        // A copy: the tracker clears its set of tracked ids once the cycle ends.
        this.tags = new HashSet<>(tags);
        this.data = data;
        this.timestamp = timestamp;
    }

    /** Sends the state: it becomes the last state. */
    @Override
    public void run() {
        stateProvider.setLastState(data);
    }
}
