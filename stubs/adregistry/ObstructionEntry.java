// Stand-in for the ad verification SDK's registered obstruction: a weakly held view (no verification service here)
package adregistry;

import android.view.View;

import java.lang.ref.WeakReference;

public class ObstructionEntry {

    public final WeakReference<View> viewReference;

    public ObstructionEntry(View view) {
        this.viewReference = new WeakReference<>(view);
    }

    public WeakReference<View> getViewReference() {
        return viewReference;
    }
}
