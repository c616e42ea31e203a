// Stand-in for the ad verification SDK's task resetting the state when no session is tracked (no verification service here)
package tasks;

public class ResetStateTask extends BaseTask {

    public ResetStateTask(StateProvider stateProvider) {
        super(stateProvider);
    }

    /** Clears the last state. */
    @Override
    public void run() {
        stateProvider.setLastState(null);
    }
}
