// Stand-in for the ad verification SDK's view state processor: a view's rect as JSON, and a walk over its children (no verification service here)
package processor;

import android.view.View;
import android.view.ViewGroup;

import adregistry.AdSessionRegistry;
import session.AdSessionOwner;
import util.JsonUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class ViewStateProcessor {

    public interface WalkerCallback {
        void visitView(View view, ViewStateProcessor processor, JSONObject parentState);
    }

    public final boolean walksChildren;

    public ViewStateProcessor(boolean walksChildren) {
        this.walksChildren = walksChildren;
    }

    /** The view's position on screen and size in pixels; an empty state for a null view. */
    public JSONObject getState(View view) {
        JSONObject state = new JSONObject();
        if (view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            JsonUtils.put(state, "x", location[0]);
            JsonUtils.put(state, "y", location[1]);
            JsonUtils.put(state, "width", view.getWidth());
            JsonUtils.put(state, "height", view.getHeight());
        }
        return state;
    }

    /**
     * Visits each child of view, or for a null view the root views of the registered ad views.
     * Every child is visited, whether or not view is a parent of an ad view.
     */
    public void iterateChildren(View view, JSONObject state, WalkerCallback callback, boolean isParentView) {
        if (!walksChildren) return;
        if (view == null) {
            Set<View> roots = new LinkedHashSet<>();
            for (AdSessionOwner adSessionOwner : AdSessionRegistry.getInstance().getAdSessions()) {
                if (adSessionOwner.getAdView() != null) roots.add(adSessionOwner.getAdView().getRootView());
            }
            for (View root : roots) {
                callback.visitView(root, this, state);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                callback.visitView(group.getChildAt(i), this, state);
            }
        }
    }
}
