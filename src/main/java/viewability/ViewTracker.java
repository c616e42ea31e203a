/*
 * Gathers per-cycle data about registered ad sessions for a walk of the view tree. scanViews sorts
 * each active session into tracked, when its ad view passes the visibility walk, or pending, with
 * a reason when the view fails the walk or is missing. Tracked sessions also record their
 * obstruction entries. During the walk, takeViewId and takePendingView hand each entry out at most
 * once, and getViewType classifies views. clearAll empties everything for the next scan.
 */
package viewability;

import android.view.View;
import android.view.ViewParent;

import com.iab.omid.library.startapp.walking.c_2;

import adregistry.AdSessionRegistry;
import adregistry.ObstructionEntry;
import session.AdSessionOwner;
import util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ViewTracker {

    /**
     * Maps each visible ad view to its session ID; entries are removed as takeViewId hands them
     * out.
     */
    public final HashMap<View, String> viewIds = new HashMap();
    /**
     * Each view from an obstruction list, with the IDs of every session that listed it.
     */
    public final HashMap<View, TrackedViewInfo> pendingViews = new HashMap();
    /**
     * Filled only for pending sessions that still have an ad view.
     */
    public final HashMap<String, View> viewsById = new HashMap();
    /**
     * Every view on the ancestor chain of a visible ad view, the ad view included.
     */
    public final HashSet<View> parentViews = new HashSet();
    public final HashSet<String> trackedIds = new HashSet();
    public final HashSet<String> pendingIds = new HashSet();
    /**
     * Not-visible reason per pending session ID, e.g. noAdView.
     */
    public final HashMap<String, String> reasons = new HashMap();
    /**
     * Once set by setObstructed, getViewType reports each non-parent view as an obstruction until
     * clearAll.
     */
    public boolean obstructed;

    /**
     * Retrieve and remove the ID assigned to a given view
     *
     * @param trackedView possible view to check
     * @return the assigned ID or null
     */
    public String takeViewId(View trackedView) {
        if (viewIds.size() == 0) {
            return null;
        }

        String id = viewIds.get(trackedView);
        if (id != null) {
            // Removing it means a second call for the same view returns null, so an ID is given
            // out once per scan.
            viewIds.remove(trackedView);
        }
        return id;
    }

    public String getReason(String tag) {
        return reasons.get(tag);
    }

    public HashSet<String> getTrackedIds() {
        return trackedIds;
    }

    public final void trackView(ObstructionEntry adSession, AdSessionOwner adSessionOwner) {
        // When the reference no longer holds a view, the entry is skipped.
        View adView = adSession.getViewReference().get();
        if (adView == null) {
            return;
        }

        TrackedViewInfo trackedViewInfo = pendingViews.get(adView);
        // Example: two sessions listing the same view share one entry whose ID list holds both;
        // only the first entry seen is stored.
        if (trackedViewInfo != null) {
            trackedViewInfo.addId(adSessionOwner.getAdSessionId());
        } else {
            pendingViews.put(adView, new TrackedViewInfo(adSession, adSessionOwner.getAdSessionId()));
        }
    }

    public final void trackAll(AdSessionOwner adSessionOwner) {
        for (ObstructionEntry adSession : adSessionOwner.getObstructions()) {
            trackView(adSession, adSessionOwner);
        }
    }

    public View getViewById(String tag) {
        return viewsById.get(tag);
    }

    public TrackedViewInfo takePendingView(View rootView) {
        TrackedViewInfo trackedView = pendingViews.get(rootView);
        if (trackedView != null) {
            pendingViews.remove(rootView);
        }
        return trackedView;
    }

    public HashSet<String> getPendingIds() {
        return pendingIds;
    }

    /**
     * Retrieve a {@link c_2 type} for a given view
     *
     * @param rootView view to check
     * @return the visibility type
     */
    public c_2 getViewType(View rootView) {
        if (parentViews.contains(rootView)) {
            return c_2.PARENT_VIEW;
        }

        return obstructed ? c_2.OBSTRUCTION_VIEW : c_2.UNDERLYING_VIEW;
    }

    /**
     * Scan registered ad views for current visibility and track that data
     */
    public void scanViews() {
        AdSessionRegistry adSessionRegistry = AdSessionRegistry.getInstance();
        if (adSessionRegistry != null) {
            for (AdSessionOwner adSessionOwner : adSessionRegistry.getAdSessions()) {
                View adView = adSessionOwner.getAdView();
                // Inactive sessions are skipped, so they appear in neither the tracked nor the
                // pending set.
                if (adSessionOwner.isActive()) {
                    String tag = adSessionOwner.getAdSessionId();
                    if (adView != null) {
                        String reason = findNotVisibleReason(adView);
                        // A null reason means the view passed the walk and its chain is now in
                        // parentViews.
                        if (reason == null) {
                            trackedIds.add(tag);
                            viewIds.put(adView, tag);
                            trackAll(adSessionOwner);
                        } else {
                            pendingIds.add(tag);
                            viewsById.put(tag, adView);
                            reasons.put(tag, reason);
                        }
                    } else {
                        pendingIds.add(tag);
                        reasons.put(tag, "noAdView");
                    }
                }
            }
        }
    }

    /**
     * Walk up the view tree looking for a reason why the view is not visible.
     * If none is found, the view and its parents are stored as parent views
     *
     * @param rootView view we are searching
     * @return the reason or null
     */
    public final String findNotVisibleReason(View rootView) {
        // Checked before the walk, so a view without window focus adds nothing to parentViews.
        if (!rootView.hasWindowFocus()) {
            return "noWindowFocus";
        }

        // Views are collected locally and committed only when the whole chain passes; if a
        // grandparent reports a reason, none of the chain is kept.
        HashSet hashSet = new HashSet();
        View currentView = rootView;

        while (currentView != null) {

            String reason = ViewUtils.getNotVisibleReason(currentView);
            if (reason != null) {
                return reason;
            }

            hashSet.add(currentView);

            ViewParent viewParent = currentView.getParent();
            // The walk ends at the first parent that is not a View, such as the root of the
            // hierarchy.
            if (viewParent instanceof View) {
                currentView = (View) viewParent;
            } else {
                currentView = null;
            }
        }

        this.parentViews.addAll(hashSet);
        return null;
    }

    /**
     * Resets all collections and the flag so the next scan starts empty.
     */
    public void clearAll() {
        viewIds.clear();
        pendingViews.clear();
        viewsById.clear();
        parentViews.clear();
        trackedIds.clear();
        pendingIds.clear();
        reasons.clear();
        obstructed = false;
    }

    public void setObstructed() {
        obstructed = true;
    }

    public static class TrackedViewInfo {
        public final ArrayList<String> ids = new ArrayList();
        public final ObstructionEntry adSession;

        public TrackedViewInfo(ObstructionEntry adSession, String string) {
            this.adSession = adSession;
            addId(string);
        }

        public ObstructionEntry getAdSession() {
            return adSession;
        }

        public void addId(String tag) {
            ids.add(tag);
        }

        public ArrayList<String> getIds() {
            return ids;
        }
    }
}
