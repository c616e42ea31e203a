// Stand-in for the ad verification SDK's state-sending task (no verification service here)
package tasks;

import org.json.JSONObject;

public abstract class BaseTask implements Runnable {

    /** Holds the last state sent. */
    public interface StateProvider {
        void setLastState(JSONObject json);

        JSONObject getLastState();
    }

    public final StateProvider stateProvider;

    public BaseTask(StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }
}
