// Stand-in for the ad verification SDK's JSON helpers: view states built with org.json (no verification service here)
package util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import viewability.ViewTracker;

public class JsonUtils {

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Appends child to the parent's "childViews" array. */
    public static void addChild(JSONObject parent, JSONObject child) {
        JSONArray children = parent.optJSONArray("childViews");
        if (children == null) {
            children = new JSONArray();
            put(parent, "childViews", children);
        }
        children.put(child);
    }

    public static void setId(JSONObject json, String adSessionId) {
        put(json, "adSessionId", adSessionId);
    }

    public static void setNotVisibleReason(JSONObject json, String reason) {
        put(json, "notVisibleReason", reason);
    }

    /** Lists the sessions that registered the view as an obstruction. */
    public static void setTrackedViewInfo(JSONObject json, ViewTracker.TrackedViewInfo trackedViewInfo) {
        put(json, "obstructionFor", new JSONArray(trackedViewInfo.getIds()));
    }

    /** The root of a state tree is the screen: its size in pixels. */
    public static void addRootInfo(JSONObject json) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        put(json, "width", metrics.widthPixels);
        put(json, "height", metrics.heightPixels);
    }
}
