/*
 * Turns each viewability report into a task on one TaskQueue: sendSession for the tracked views,
 * sendTimed for a single pending view and sendFinal for a reset. Every task receives this object,
 * which as a StateProvider stores the last JSON state through setLastState and getLastState.
 */
package viewability;

import androidx.annotation.VisibleForTesting;

import tasks.BaseTask;
import tasks.PendingStateTask;
import tasks.ResetStateTask;
import tasks.TaskQueue;
import tasks.TrackedStateTask;

import java.util.HashSet;

import org.json.JSONObject;

public class ImpressionSender implements BaseTask.StateProvider {

    public final TaskQueue executor;
    /**
     * Null until setLastState is first called.
     */
    public JSONObject json;

    public ImpressionSender(TaskQueue executor) {
        this.executor = executor;
    }

    @Override
    @VisibleForTesting
    public void setLastState(JSONObject json) {
        this.json = json;
    }

    @Override
    @VisibleForTesting
    public JSONObject getLastState() {
        return json;
    }

    public void sendFinal() {
        executor.enqueue(new ResetStateTask(this));
    }

    public void sendSession(
            JSONObject data,
            HashSet<String> tags,
            long timestamp) {

        executor.enqueue(new TrackedStateTask(this, tags, data, timestamp));
    }

    public void sendTimed(
            JSONObject viewInfo,
            HashSet<String> tags,
            long timestamp) {

        executor.enqueue(new PendingStateTask(this, tags, viewInfo, timestamp));
    }
}
