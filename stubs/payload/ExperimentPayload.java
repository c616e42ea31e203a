// Stand-in for the Firebase A/B Testing SDK's experiment payload (no experiment service here)
package payload;

public class ExperimentPayload {
}
