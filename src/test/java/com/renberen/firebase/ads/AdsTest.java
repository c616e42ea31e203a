/*
 * Robolectric tests for the app's ad code. They cover BannerAds falling back between its AdView
 * and a Banner, the ImpressionTracker cycle that turns registered ad sessions into state tasks,
 * and WebAdSessionPublisher injecting verification scripts and destroying its WebView after a
 * delay. They also check that InstanceCache gives one instance per namespace and that
 * MeasurementServiceAdapter forwards calls. Several tests change static singletons, so
 * clearSingletons puts fresh instances back after each test.
 */
package com.renberen.firebase.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.internal.measurement.s2_2;
import com.google.firebase.abt.FirebaseABTesting;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.activity.MainActivity;
import com.startapp.sdk.ads.banner.Banner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import adregistry.AdSessionRegistry;
import app.ads.WebAdSessionPublisher;
import app.experiments.InstanceCache;
import bridge.AppContextProvider;
import bridge.OmidBridge;
import measurement.MeasurementServiceAdapter;
import session.AdSessionOwner;
import session.AdVerificationSpec;
import session.VerificationResource;
import tasks.BaseTask;
import tasks.PendingStateTask;
import tasks.ResetStateTask;
import tasks.TaskQueue;
import tasks.TrackedStateTask;
import viewability.ImpressionSender;
import viewability.ImpressionTracker;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearSingletons() {
        // The tests add sessions, swap the sender, override OmidBridge and set a context. Fresh
        // instances stop any of that from leaking into the next test.
        AdSessionRegistry.instance = new AdSessionRegistry();
        ImpressionTracker.instance = new ImpressionTracker();
        OmidBridge.instance = new OmidBridge();
        AppContextProvider.instance = new AppContextProvider();
    }

    @Test
    public void homeBannerFallsBackToStartAppAndRetriesAdViewOnce() {
        // The activity is only created here, so the hierarchy listener is in place before start
        // and resume add the banners.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        BannerAds banner = controller.get().findViewById(R.id.banner_ads);
        List<View> added = new ArrayList<>(), removed = new ArrayList<>();
        banner.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { added.add(child); }
            public void onChildViewRemoved(View parent, View child) { removed.add(child); }
        });
        // Idling runs every queued load and failure until the chain ends.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        // AdView fails -> StartApp banner -> fails -> AdView once more -> fails -> a new StartApp banner -> fails: the end.
        assertEquals(2, added.size());
        // The first Banner added is also the only view removed. The second view added is the
        // current startAppBanner, and the AdView stays the whole time, which leaves two children.
        assertTrue(added.get(0) instanceof Banner);
        assertEquals(List.of(added.get(0)), removed);
        assertSame(added.get(1), banner.startAppBanner);
        assertEquals(2, banner.getChildCount());
        assertEquals(View.GONE, banner.adView.getVisibility());
        assertEquals(View.GONE, banner.startAppBanner.getVisibility());
        // An idle looper means no further retry is queued after the last failure.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        // Whichever banner loads is shown and the other hidden; once destroyed, nothing changes.
        banner.startAppBanner.listener.onReceiveAd(banner.startAppBanner);
        assertEquals(View.VISIBLE, banner.startAppBanner.getVisibility());
        banner.adView.adListener.l();
        assertEquals(View.VISIBLE, banner.adView.getVisibility());
        assertEquals(View.GONE, banner.startAppBanner.getVisibility());
        // After onDestroy, a late load must leave the banner hidden.
        banner.onDestroy();
        banner.startAppBanner.listener.onReceiveAd(banner.startAppBanner);
        assertEquals(View.GONE, banner.startAppBanner.getVisibility());
    }

    @Test
    public void impressionCycleSendsSessionPendingOrResetState() throws Exception {
        List<BaseTask> sent = new ArrayList<>();
        ImpressionTracker tracker = ImpressionTracker.getInstance();
        // The queue records tasks on the calling thread, so they can be read right after each
        // cycle.
        tracker.jsonSender = new ImpressionSender(new TaskQueue() {
            public void enqueue(BaseTask task) { sent.add(task); }
        });
        // With no sessions registered, one cycle sends only a ResetStateTask.
        tracker.runCycle();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0) instanceof ResetStateTask);

        FrameLayout root = new FrameLayout(context);
        // hasWindowFocus is forced to true because this view is never attached to a window.
        View ad = new View(context) {
            public boolean hasWindowFocus() { return true; }
        };
        root.addView(ad);
        AdSessionRegistry.getInstance().adSessions.add(new AdSessionOwner("s1", ad));
        sent.clear();
        // start, idle and stop run the tracker's posted work and then end it, so sent holds the
        // tasks from that work.
        tracker.start();
        shadowOf(Looper.getMainLooper()).idle();
        tracker.stop();
        TrackedStateTask tracked = (TrackedStateTask) sent.get(0);
        assertEquals(Set.of("s1"), tracked.tags);
        // The data tree mirrors the views: the root FrameLayout, then the ad view, which carries
        // its session id.
        assertEquals("s1", tracked.data.getJSONArray("childViews").getJSONObject(0)
                .getJSONArray("childViews").getJSONObject(0).getString("adSessionId"));
        // Two views were walked: the root and the ad.
        assertEquals(2, tracker.viewCount);

        // Hiding the ad turns the report into a PendingStateTask that names the session and the
        // reason. It is followed by a ResetStateTask and nothing else.
        ad.setVisibility(View.INVISIBLE);
        sent.clear();
        tracker.runCycle();
        PendingStateTask pending = (PendingStateTask) sent.get(0);
        assertEquals(Set.of("s1"), pending.tags);
        JSONObject hidden = pending.data.getJSONArray("childViews").getJSONObject(0);
        assertEquals("s1", hidden.getString("adSessionId"));
        assertEquals("viewHidden", hidden.getString("notVisibleReason"));
        assertTrue(sent.get(1) instanceof ResetStateTask);
        assertEquals(2, sent.size());
    }

    @Test
    public void webPublisherInjectsEachResourceAndDestroysViewAfterDelay() throws Exception {
        // Set before the publisher is created and run.
        AppContextProvider.getInstance().context = context;
        List<String> injected = new ArrayList<>();
        // Records each injection as id=url instead of loading any script.
        OmidBridge.instance = new OmidBridge() {
            public void injectScript(WebView webView, String url, String id) { injected.add(id + "=" + url); }
        };
        // LinkedHashMap keeps insertion order, and the injected list checks that order.
        Map<String, VerificationResource> resources = new LinkedHashMap<>();
        resources.put("v1", new VerificationResource(new URL("https://verify.test/one.js")));
        resources.put("v2", new VerificationResource(new URL("https://verify.test/two.js")));
        WebAdSessionPublisher publisher = new WebAdSessionPublisher(resources, "ref");

        publisher.a();
        WebView webView = publisher.webView;
        // Expected afterwards: JavaScript is enabled, the same WebView is kept as sessionWebView,
        // and there is one injection per resource in map order.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(webView, publisher.sessionWebView);
        assertEquals(List.of("v1=https://verify.test/one.js", "v2=https://verify.test/two.js"), injected);

        publisher.j(new AdSessionOwner("s1", null), new AdVerificationSpec(resources));
        // assertSame checks that sessionData holds the very resource objects that were passed in.
        assertSame(resources.get("v2"), publisher.sessionData.get("v2"));

        publisher.n();
        // Destruction is expected exactly 4000 ms later: it has not happened at 3999 ms, and it
        // has after one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertFalse(shadowOf(webView).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void instanceCacheGivesOneInstancePerNamespace() {
        InstanceCache cache = new InstanceCache(context, () -> null);
        FirebaseABTesting a = cache.getInstance("a");
        // The same namespace gives the same object; a different namespace gives a different
        // object.
        assertSame(a, cache.getInstance("a"));
        assertNotSame(a, cache.getInstance("b"));
    }

    @Test
    public void measurementAdapterPassesEachCallAndResultThrough() {
        List<String> calls = new ArrayList<>();
        Bundle bundle = new Bundle();
        // Each fake method returns its own name or a value built from its arguments, or it records
        // its name, its arguments and whether the Bundle is the very one passed. So every result
        // shows that the adapter forwarded the call unchanged.
        MeasurementServiceAdapter adapter = new MeasurementServiceAdapter(new s2_2() {
            public String w() { return "w"; }
            public String y() { return "y"; }
            public String z() { return "z"; }
            public String x() { return "x"; }
            public void G(String k, String v, Bundle p) { calls.add("G" + k + v + (p == bundle)); }
            public void H(String k) { calls.add("H" + k); }
            public Map<String, Object> B(String k, String v, boolean i) { return Map.of("B" + k + v + i, 1); }
            public void F(String k) { calls.add("F" + k); }
            public List<Bundle> A(String k, String v) { calls.add("A" + k + v); return List.of(bundle); }
            public long o() { return 7; }
            public int n(String s) { return s.length(); }
            public void b(Bundle p) { calls.add("b" + (p == bundle)); }
            public void I(String k, String v, Bundle p) { calls.add("I" + k + v + (p == bundle)); }
        });
        // Joining the four results in order checks that each getter reaches its own counterpart.
        assertEquals("wyzx", adapter.P() + adapter.Q() + adapter.R() + adapter.g());
        adapter.h("k", "v", bundle);
        adapter.i("k");
        // The map key is built from all three arguments, so a swapped or changed argument fails.
        assertEquals(Map.of("Bkvtrue", 1), adapter.b("k", "v", true));
        adapter.f("k");
        assertEquals(List.of(bundle), adapter.a("k", "v"));
        assertEquals(7, adapter.d());
        // 3 is the length of "abc", which shows the string was passed through.
        assertEquals(3, adapter.j("abc"));
        adapter.c(bundle);
        adapter.e("k", "v", bundle);
        // Only the void calls are recorded, in call order. Each appears once, and true means the
        // same Bundle arrived.
        assertEquals(List.of("Gkvtrue", "Hk", "Fk", "Akv", "btrue", "Ikvtrue"), calls);
    }
}
