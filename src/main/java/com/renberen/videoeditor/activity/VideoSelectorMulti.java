/*
 * Lets the user pick videos from the device's loaded media into a chosen list and returns that
 * list to the caller. onStart starts a MediaVideoLoader with this activity as its ResultCallback,
 * and onResult splits the loaded videos between the left page (not chosen) and the right page
 * (chosen). A tap on either list moves the video across with a flying-item animation built by
 * moveItem. A tap on a search result moves the video without animation. The search adapter's
 * source list is kept in step with the left page: a video leaves it when chosen and returns when
 * unchosen.
 */
package com.renberen.videoeditor.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import listener.ResultCallback;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renberen.recyclerviewfastscroll.FastScroller;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;
import com.renberen.videoeditor.widget.MultiSelectViewPager;

import app.media.ToastUtil;
import app.media.MediaVideoLoader;

import app.adapter.SelectorItemAnimator;
import app.adapter.SortedVideoAdapter;
import app.adapter.FilterableVideoAdapter;
import app.adapter.TwoPageAdapter;
import app.adapter.VideoAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-page picker. availableAdapter backs the left page (loaded videos not yet chosen) and
 * chosenAdapter backs the right page (videos chosen so far). A search list can temporarily
 * replace the pager. Confirming returns the chosen list only when it holds at least
 * two videos.
 */
public class VideoSelectorMulti extends BaseActivity implements ResultCallback<List<VideoDetail>>, SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * The running loader. loadVideos sets it, and onResult or cancelLoadTask clears it, so a
     * non-null value means a load is still pending.
     */
    private AsyncTask loadTask;
    private TwoPageAdapter pagerAdapter;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * True while the FAB hide animation runs, so hideFab does not restart it and showFab knows it
     * must interrupt it.
     */
    private boolean fabAnimating;

    private MultiSelectViewPager viewPager;
    /**
     * availableList and chosenList come from the pager pages in onCreate, not from the activity
     * layout; searchList lives in the activity layout and takes the pager's place while search is
     * open.
     */
    private RecyclerView searchList, availableList, chosenList;
    private FilterableVideoAdapter searchAdapter;
    private SortedVideoAdapter availableAdapter;
    private VideoAdapter chosenAdapter;
    private CircularProgressIndicator progressBar;
    private ConstraintLayout parentLayout;
    private TextView emptyText;
    private ImageView fab, toolbarTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_selector_multi);

        viewPager = findViewById(R.id.view_pager);
        parentLayout = findViewById(R.id.cl_parent);
        searchList = findViewById(R.id.rv_video_list_full);
        emptyText = findViewById(R.id.tv_empty);
        progressBar = findViewById(R.id.progress_bar);
        fab = findViewById(R.id.fab);
        toolbarTitle = findViewById(R.id.toolbar_title);


        // Both list adapters report taps that start moveItem; the index returned by their addItem
        // is later used to find where the flying view lands.
        availableAdapter = new SortedVideoAdapter(this);
        availableAdapter.setClickListener(this::onAvailableItemClick);
        chosenAdapter = new VideoAdapter(this);
        chosenAdapter.setItemClickListener(this::onChosenItemClick);

        // Initialize ViewPager sub-views.
        View view1 = getLayoutInflater().inflate(R.layout.multi_selector_page_left, viewPager, false);
        View view2 = getLayoutInflater().inflate(R.layout.multi_selector_page_right, viewPager, false);
        int sideWidth = getResources().getDimensionPixelSize(R.dimen.selector_sidebar_width);
        // The ratio is 1 minus the sidebar's share of the screen width, for example a 90 px
        // sidebar on a 1080 px screen gives 1 - 0.0833 = 0.9167.
        pagerAdapter = new TwoPageAdapter(view1, view2, computeSidebarRatio(sideWidth));
        viewPager.setAdapter(pagerAdapter);
        // The pager forwards taps here; switchPageByTouch decides whether a tap turns the page.
        viewPager.setOnClickCallback(this::switchPageByTouch);

        // RecyclerView of the left page: videos available for selection.
        RecyclerView listView = pagerAdapter.getFirstView().findViewById(R.id.recycler_view);
        listView.setItemAnimator(new SelectorItemAnimator());
        listView.setAdapter(availableAdapter);
        ((FastScroller) pagerAdapter.getFirstView().findViewById(R.id.fast_scroller))
                .setRecyclerView(listView);
        // Kept so moveItem can pick the source and target list by direction.
        availableList = listView;

        // RecyclerView of the right page: videos chosen so far.
        listView = pagerAdapter.getSecondView().findViewById(R.id.recycler_view);
        listView.setAdapter(chosenAdapter);
        listView.setItemAnimator(new SelectorItemAnimator());
        // Both lists use the same item animator.
        chosenList = listView;

        // RecyclerView for search results.
        searchAdapter = new FilterableVideoAdapter(this);
        // Search picks skip the flying animation because the tapped view belongs to the search
        // list, not to either page.
        searchAdapter.setClickListener((v, d) -> onSearchItemSelected(v, d));
        searchList.setAdapter(searchAdapter);
        searchList.setHasFixedSize(true);

        // FAB button.
        fab.setOnClickListener(this::confirmSelection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Lifts the default width limit so the expanded search view can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchMenuItem.setOnActionExpandListener(this);
        // Search is offered only when some videos were loaded; updateViews repeats this after each
        // load because the menu can be built before the result arrives.
        if (searchAdapter != null) {
            searchMenuItem.setVisible(!searchAdapter.isSourceEmpty());
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending AsyncTask keeps its onPostExecute from running after the activity
        // is gone.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Videos reload each time the activity becomes visible; onResult subtracts the chosen list
        // again, so choices survive a reload.
        loadVideos();
    }

    @Override
    public void onStop() {
        // Collapsing here restores the pager and FAB, so the activity comes back in its normal
        // two-page state.
        collapseSearchView();
        super.onStop();
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // With no loaded videos, expanding search changes nothing on screen.
        if (!searchAdapter.isSourceEmpty()) {
            viewPager.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.GONE);
            hideFab();
            searchView.setOnQueryTextListener(this);
            // The query listener is attached only while expanded, so typed text reaches the
            // adapter only during search.
            searchAdapter.filter(null);
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (!searchAdapter.isSourceEmpty()) {
            viewPager.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.VISIBLE);
            showFab();
            searchView.setOnQueryTextListener(null);
            // Only the shown results are dropped; the source list built in onResult stays for the
            // next search.
            searchAdapter.clearItems();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; results already
        // follow each keystroke through onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        if (!searchAdapter.isSourceEmpty()) {
            searchAdapter.filter(text);
            // Each new query shows its results from the top.
            searchList.scrollToPosition(0);
        }
        return true;
    }

    @Override
    public void onResult(List<VideoDetail> videos) {
        // Cleared first so a later cancelLoadTask does not touch a task that has finished.
        loadTask = null;
        progressBar.hide();
        // The left list only shows videos that are not already in the right list.
        List<VideoDetail> selectedVids = chosenAdapter.getItems();
        List<VideoDetail> unselectedVids = new ArrayList<>(videos);
        if (!selectedVids.isEmpty()) {
            // removeAll matches by VideoDetail equality, for example loaded [A, B, C] with chosen
            // [B] leaves [A, C] for the left page.
            unselectedVids.removeAll(selectedVids);
        }
        availableAdapter.replaceItems(unselectedVids, true);
        // The search source gets every loaded video, so updateViews sees whether there are any.
        searchAdapter.setAllItems(videos);
        updateViews();
        // Chosen videos then leave the search source, as a tap that chooses one does.
        searchAdapter.allItems.removeAll(selectedVids);
    }

    /**
     * Uses the default display's full pixel width as the whole.
     */
    private float computeSidebarRatio(int sidebarWidthInPixel) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float ratio = (float) sidebarWidthInPixel / metrics.widthPixels;
        return 1 - ratio;
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            // Cancels only once, and drops the reference either way so a new load can start.
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    private void collapseSearchView() {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Compares the tap's x with the left edge of the second page in window coordinates. For
     * example, on page 0 with that edge at 950, a tap at x 1000 turns to page 1, while a tap at x
     * 900 returns false and changes nothing.
     */
    private boolean switchPageByTouch(float touchX, float touchY) {
        int[] loc = {0, 0};
        pagerAdapter.getSecondView().getLocationInWindow(loc);
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == 0 && touchX > loc[0]) {
            viewPager.setCurrentItem(1);
            return true;
        } else if (currentItem == 1 && touchX < loc[0]) {
            viewPager.setCurrentItem(0);
            return true;
        }
        return false;
    }

    private void onAvailableItemClick(View v, VideoDetail detail) {
        // A chosen video leaves the search source so search no longer offers it.
        searchAdapter.removeFromAll(detail);
        moveItem(v, detail, true);
    }

    public void onChosenItemClick(View v, VideoDetail detail) {
        // Back in the left list, the video can be found by search again.
        searchAdapter.allItems.add(detail);
        moveItem(v, detail, false);
    }

    /**
     * Collapsing first restores the pager and clears results before the data moves from the left
     * adapter to the right one.
     */
    private void onSearchItemSelected(final View v, final VideoDetail detail) {
        collapseSearchView();
        searchAdapter.removeFromAll(detail);
        availableAdapter.removeItem(detail);
        chosenAdapter.addItem(detail, false);
    }

    private void confirmSelection(View v) {
        final ArrayList<VideoDetail> list = chosenAdapter.getItems();
        // Fewer than two chosen videos keeps the activity open and shows a toast instead.
        if (list.size() >= 2) {
            // The caller reads the chosen videos under this extra key with RESULT_OK.
            Intent intent = new Intent().putParcelableArrayListExtra("extra_video_detail_list", list);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ToastUtil.showShortResource(R.string.msg_select_two_videos_required);
        }
    }

    /**
     * When a video is moved from one list to another, its item view is taken out of the source list
     * and animated from its old position to the new position in the target list.
     * <p>
     * The logic is as follows:
     * <ol>
     * <li> remove the view from the source list and the corresponding entry from its adapter.
     * <li> add the view to the parent layout with the same size, translated to its old position.
     * <li> insert the video into the target adapter and look up the target location.
     * <li> animate the alpha channel of the child views (except the cover) so it appears to fade.
     * <li> animate the translation so it appears to move to the new position.
     * <li> remove the view from the parent layout and notify the target adapter.
     * </ol>
     *
     * @param view   the item view inside the source RecyclerView.
     * @param detail the video being moved.
     * @param left   whether the video moves from the left list to the right one.
     */
    private void moveItem(View view, VideoDetail detail, boolean left) {
        // Any exception during the move is printed and swallowed, so a failed lookup does not
        // crash the tap handler.
        try {
            RecyclerView fromList, toList;
            if (left) {
                fromList = availableList;
                toList = chosenList;
            } else {
                fromList = chosenList;
                toList = availableList;
            }

            // Disabled so the flying copy ignores further taps.
            view.setEnabled(false);
            // Get the location on screen to set up the translation distance.
            int[] translation = getScreenLocation(view);
            // The view is detached from its list's layout before the adapter entry goes, so this
            // same view object can become the flying copy.
            fromList.getLayoutManager().removeView(view);
            if (!left) {
                chosenAdapter.remove(detail);
            } else {
                availableAdapter.removeItem(detail);
            }
            // Ensures the view has no parent before it is added to parentLayout, since a view can
            // have only one parent.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            // Keeps the item's measured size while it flies over both pages.
            parentLayout.addView(view, new ConstraintLayout.LayoutParams(view.getWidth(), view.getHeight()));

            int fromListTop = getScreenLocation(fromList)[1];
            view.setTranslationX(translation[0]);
            // X uses the screen position as is, while Y is made relative to the source list's top,
            // for example an item at screen y 600 in a list whose top is at 200 starts at
            // translationY 400.
            view.setTranslationY(translation[1] - fromListTop);

            // The target adapter is updated before the end point is looked up, so the lookup finds
            // the new entry's slot.
            int toPos = left ? chosenAdapter.addItem(detail, true) : availableAdapter.addItem(detail, true);
            int[] endPoint = getItemScreenLocation(toList, toPos);
            float dx = endPoint[0] - translation[0];
            // Both points are screen coordinates, for example from (0, 600) to (960, 300) gives dx
            // 960 and dy -300.
            float dy = endPoint[1] - translation[1];
            long duration = computeDuration(dx, dy);
            // Fade and move share one duration, so the copy disappears as it arrives.
            animateFadeAndRemove(left, detail, (ViewGroup) view, duration);
            animateTranslation(view, dx, dy, duration);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void animateFadeAndRemove(boolean left, VideoDetail detail, final ViewGroup view,
                                      long duration) {
        // One value from 1 to 0 drives the alpha of every child except the cover.
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1, 0).setDuration(duration);
        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                for (int i = 0; i < view.getChildCount(); ++i) {
                    View v = view.getChildAt(i);
                    // The cover stays opaque, so the thumbnail appears to travel while the rest
                    // fades.
                    if (v.getId() != R.id.iv_cover) {
                        v.setAlpha(alpha);
                    }
                }
            }
        });
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Routing cancel to the end handler makes cancellation run the same cleanup.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flying copy leaves the layout and the target adapter's showItem is called
                // for the entry inserted in moveItem.
                parentLayout.removeView(view);
                if (left) {
                    chosenAdapter.showItem(detail);
                } else {
                    availableAdapter.showItem(detail);
                }
            }
        });
        fadeOut.start();
    }

    private void animateTranslation(View view, float dx, float dy, long duration) {
        // The By methods add to the translation set in moveItem, and the overshoot of 1.1 carries
        // the view a little past the target before it settles.
        view.animate()
                .setDuration(duration)
                .setInterpolator(new OvershootInterpolator(1.1f))
                .translationXBy(dx)
                .translationYBy(dy)
                .start();
    }

    private long computeDuration(float dx, float dy) {
        double length = Math.sqrt(dx * dx + dy * dy);
        // Duration is 0.7 ms per pixel of straight-line distance, for example dx 960 and dy -300
        // give about 1006 px and 704 ms.
        return (long) (length * 0.7f);
    }

    private int[] getScreenLocation(@NonNull View view) {
        int[] position = {0, 0};
        view.getLocationOnScreen(position);
        return position;
    }

    private int[] getItemScreenLocation(RecyclerView listView, int pos) {
        // A negative index is clamped to the first slot.
        pos = Math.max(0, pos);
        // Falls back in order: the target slot's own view, then the bottom edge of the view just
        // above it, then the list itself when neither is laid out.
        RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(pos);
        View target = holder == null ? null : holder.itemView;
        View base = null;
        if (target == null) {
            RecyclerView.ViewHolder prevHolder = listView.findViewHolderForAdapterPosition(pos - 1);
            base = prevHolder == null ? null : prevHolder.itemView;
        }
        if (base != null) {
            int[] xy = getScreenLocation(base);
            xy[1] += base.getHeight();
            return xy;
        }
        if (target == null) {
            int[] xy = getScreenLocation(listView);
            // An empty list lands the item at the list's top; otherwise the item aims at the
            // list's bottom edge.
            if (listView.getChildCount() != 0) {
                xy[1] += listView.getHeight();
            }
            return xy;
        }
        return getScreenLocation(target);
    }

    public void hideFab() {
        // Does nothing if the FAB is missing, already hiding or not visible.
        if (fab == null || fabAnimating || fab.getVisibility() != View.VISIBLE) {
            return;
        }
        fabAnimating = true;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fab_out);
        animation.setInterpolator(new LinearInterpolator());
        // The fixed 200 ms overrides the duration in the animation resource.
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fabAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fabAnimating = false;
                // GONE is set only at the end so the FAB stays drawn while it animates out.
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fab.startAnimation(animation);
    }

    public void showFab() {
        // Returns early only when the FAB is fully shown; a FAB that is visible but mid-hide is
        // handled below.
        if (fab == null || (fab.getVisibility() == View.VISIBLE && !fabAnimating)) {
            return;
        }

        // Stops any hide animation in progress before the show animation starts.
        fab.clearAnimation();
        fab.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fab_in);
        animation.setDuration(400);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fab.startAnimation(animation);
    }

    private void loadVideos() {
        // The pager and empty text stay hidden until updateViews, run from onResult, shows one of
        // them.
        progressBar.show();
        viewPager.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        // Any earlier load is cancelled so only one loader can deliver a result.
        cancelLoadTask();
        loadTask = new MediaVideoLoader(this).execute();
    }

    private void updateViews() {
        // The source holds every loaded video at this point, because onResult calls this before
        // removing chosen ones, so empty means nothing was loaded.
        if (searchAdapter.isSourceEmpty()) {
            viewPager.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            hideFab();
        } else {
            viewPager.setVisibility(View.VISIBLE);
            showFab();
        }
        // The options menu may not exist yet when the first result arrives.
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!searchAdapter.isSourceEmpty());
        }
    }
}
