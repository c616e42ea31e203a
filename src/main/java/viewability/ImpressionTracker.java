package viewability;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.iab.omid.library.startapp.walking.c_2;

import processor.ProcessorFactory;
import processor.ViewStateProcessor;
import tasks.TaskQueue;
import util.Clock;
import util.JsonUtils;
import util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Walks the tracked ad views on every tick and sends their collected state
 */
public class ImpressionTracker implements ViewStateProcessor.WalkerCallback {

    /**
     * Interface describing the method invoked on a tick
     */
    public interface TickListener {
        /**
         * Method called on a tick
         *
         * @param numberOfViewsTracked the number of the views tracked in the tick
         * @param tickDuration duration of the tick in ms
         */
        void onTick(int numberOfViewsTracked, long tickDuration);
    }

    public interface IntervalTickListener extends TickListener {
        /**
         * Method called on a tick
         *
         * @param numberOfViewsTracked the number of the views tracked in the tick
         * @param tickDuration duration of the tick in ns
         */
        void onIntervalTick(
                int numberOfViewsTracked,
                long tickDuration);
    }

    /**
     * Runs one full walk-and-send cycle on the shared singleton. Because it is posted to a
     * main-looper handler, each cycle runs on the main thread.
     */
    public static final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            ImpressionTracker.getInstance().runCycle();
        }
    };
    /**
     * Posts a flush and then reschedules itself. The chain continues only while pendingHandler is
     * non-null, so cancelPending ends it at the next run.
     */
    public static final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (ImpressionTracker.getPendingHandler() != null) {
                ImpressionTracker.getPendingHandler().post(ImpressionTracker.getFlushTask());
                // The delay is in milliseconds, so a cycle runs roughly five times a second while
                // tracking.
                ImpressionTracker.getPendingHandler().postDelayed(ImpressionTracker.getPollTask(), 200);
            }
        }
    };
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ImpressionTracker instance = new ImpressionTracker();
    /**
     * This is non-null exactly while tracking is started. It doubles as the started flag, which
     * makes repeated start() calls no-ops.
     */
    public static Handler pendingHandler = null;
    public List<TickListener> listeners = new ArrayList();

    public ViewTracker viewTracker = new ViewTracker();

    public ProcessorFactory sessionProvider = new ProcessorFactory();


    public ImpressionSender jsonSender = new ImpressionSender(new TaskQueue());

    /**
     * Counts visible, non-underlying views visited in the current cycle. resetCycle zeroes it
     * before each walk.
     */
    public int viewCount;
    public long startTime;

    /**
     * Method returning the pending handler
     *
     * @return handler
     */
    public static Handler getPendingHandler() {
        return pendingHandler;
    }

    /**
     * Method returning the flush task
     *
     * @return the flush task
     */
    public static Runnable getFlushTask() {
        return flushTask;
    }

    /**
     * Method returning the poll task
     *
     * @return the poll task
     */
    public static Runnable getPollTask() {
        return pollTask;
    }

    /**
     * Method returning the instance
     *
     * @return instance
     */
    public static ImpressionTracker getInstance() {
        return instance;
    }

    /**
     * Called upon a visibility check result from walking the view hierarchy
     *
     * @param rootView  the root of the visibility check
     * @param internalAdSession    the source {@link ViewStateProcessor}
     * @param leafViewInfo  the state the root view's state is added to
     */
    @Override
    public void visitView(View rootView,
                          ViewStateProcessor internalAdSession,
                          JSONObject leafViewInfo) {
        // Invisible views are skipped together with their whole subtree, and they are not counted.
        if (!ViewUtils.isVisible(rootView)) {
            return;
        }

        c_2 viewInfoType = viewTracker.getViewType(rootView);
        // Views classed as UNDERLYING_VIEW are skipped together with their subtree and are not
        // counted.
        if (viewInfoType == c_2.UNDERLYING_VIEW) {
            return;
        }

        JSONObject rootViewInfo = internalAdSession.getState(rootView);
        JsonUtils.addChild(leafViewInfo, rootViewInfo);

        // A view that carries a cached session id is reported with that id, and its children are
        // not walked. It also flips the tracker to obstructed, so later non-parent views count as
        // OBSTRUCTION_VIEW.
        if (!applyCachedTag(rootView, rootViewInfo)) {
            applyCachedData(rootView, rootViewInfo);
            processView(rootView, internalAdSession, rootViewInfo, viewInfoType);
        }

        viewCount++;
    }

    /**
     * Start tracking
     */
    public void start() {
        postTasks();
    }

    /**
     * Notify all listeners of a tick
     */
    public final void notifyListeners(long duration) {
        if (listeners.size() > 0) {
            for (TickListener listener : listeners) {
                // Every listener receives the duration in milliseconds. An IntervalTickListener
                // additionally receives the raw nanoseconds, so it is called twice per tick.
                listener.onTick(viewCount, TimeUnit.NANOSECONDS.toMillis(duration));

                if (listener instanceof IntervalTickListener) {
                    ((IntervalTickListener) listener).onIntervalTick(viewCount, duration);
                }
            }
        }
    }

    /**
     * Walk the children of the given view
     */
    public final void processView(View rootView,
                                  ViewStateProcessor internalAdSession,
                                  JSONObject rootViewInfo,
                                  c_2 viewInfoType) {
        // Only views on an ad view's parent chain pass true, which marks them as parent views for
        // the walk.
        internalAdSession.iterateChildren(rootView, rootViewInfo, this, viewInfoType == c_2.PARENT_VIEW);
    }

    public final void applyTag(String tag, View rootView, JSONObject viewInfo) {
        ViewStateProcessor internalAdSession = sessionProvider.getSingleViewProcessor();
        String reason = viewTracker.getReason(tag);
        // If no not-visible reason is recorded for the tag, nothing is added to viewInfo.
        if (reason != null) {
            JSONObject data = internalAdSession.getState(rootView);
            JsonUtils.setId(data, tag);
            JsonUtils.setNotVisibleReason(data, reason);
            JsonUtils.addChild(viewInfo, data);
        }
    }

    public final boolean applyCachedTag(View rootView, JSONObject viewInfo) {
        String tag = viewTracker.takeViewId(rootView);
        if (tag != null) {
            JsonUtils.setId(viewInfo, tag);
            viewTracker.setObstructed();
            return true;
        }
        return false;
    }

    /**
     * Stop tracking
     */
    public void stop() {
        cancelPending();
    }

    /**
     * Stop tracking, remove the listeners and send an empty state
     */
    public void reset() {
        // Stops polling and drops listeners first. The final empty state is posted to the main
        // thread, the same thread the cycles run on.
        stop();
        listeners.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                jsonSender.sendFinal();
            }
        });
    }

    public final void applyCachedData(View rootView, JSONObject viewInfo) {
        ViewTracker.TrackedViewInfo trackedView = viewTracker.takePendingView(rootView);
        if (trackedView != null) {
            JsonUtils.setTrackedViewInfo(viewInfo, trackedView);
        }
    }

    @VisibleForTesting
    public void processSessions() {
        // Order matters: scanViews fills the per-cycle sets read below, and clearAll at the end
        // empties them so the next cycle starts fresh.
        viewTracker.scanViews();
        // The timestamp is taken once, so every state sent in this cycle shares the same value.
        long time = Clock.nanoTime();
        ViewStateProcessor internalAdSession = sessionProvider.getTreeProcessor();

        if (viewTracker.getPendingIds().size() > 0) {
            for (String tag : viewTracker.getPendingIds()) {
                // Each pending session gets its own state tree tagged with only its own id.
                JSONObject viewInfo = internalAdSession.getState(null);
                // This is null for sessions recorded with the "noAdView" reason, and it is passed
                // on as is.
                View viewToReport = viewTracker.getViewById(tag);
                applyTag(tag, viewToReport, viewInfo);
                JsonUtils.addRootInfo(viewInfo);
                HashSet hashSet = new HashSet();
                hashSet.add(tag);
                jsonSender.sendTimed(viewInfo, hashSet, time);
            }
        }

        if (viewTracker.getTrackedIds().size() > 0) {
            JSONObject leafViewInfo = internalAdSession.getState(null);
            // The walk starts from a null root treated as a parent view, and it covers every
            // tracked ad view in a single tree.
            processView(null, internalAdSession, leafViewInfo, c_2.PARENT_VIEW);
            JsonUtils.addRootInfo(leafViewInfo);
            jsonSender.sendSession(leafViewInfo, viewTracker.getTrackedIds(), time);
        } else {
            // With no visible ad sessions, a reset state is queued instead of a session state.
            jsonSender.sendFinal();
        }

        viewTracker.clearAll();
    }

    public final void runCycle() {
        // Counters are reset before the walk, so viewCount and the elapsed time cover only this
        // cycle.
        resetCycle();
        processSessions();
        notifyElapsed();
    }

    public final void resetCycle() {
        viewCount = 0;
        startTime = Clock.nanoTime();
    }

    public final void notifyElapsed() {
        notifyListeners(Clock.nanoTime() - startTime);
    }

    public final void postTasks() {
        if (pendingHandler == null) {
            // The first flush runs immediately, and polling begins 200 ms later.
            pendingHandler = new Handler(Looper.getMainLooper());
            pendingHandler.post(flushTask);
            pendingHandler.postDelayed(pollTask, 200);
        }
    }

    public final void cancelPending() {
        if (pendingHandler != null) {
            // Only the poll task is removed. A flush task that is already queued still runs once.
            pendingHandler.removeCallbacks(pollTask);
            pendingHandler = null;
        }
    }
}
