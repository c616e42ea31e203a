/*
 * Lists the device's videos in a searchable list and returns the chosen one to the activity that
 * started it. Every onStart cancels any running load and starts a new MediaVideoLoader, which
 * reports back through onResult. onResult fills the adapter and switches between the list, the
 * empty text and the search item. Expanding search attaches the query listener and filters as the
 * user types; collapsing detaches it and clears the filter. A click or long click returns
 * RESULT_OK with the video under "extra_video_detail".
 */
package com.renberen.videoeditor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SearchVideoAdapter;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;
import listener.ResultCallback;
import app.media.MediaVideoLoader;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;

import java.util.List;

/**
 * Acts as the loader's result callback, the adapter's click listeners and the search item's
 * listeners.
 */
public class VideoSelector extends BaseActivity
    implements ResultCallback<List<VideoDetail>>, OnItemClickListener<VideoDetail>,
    OnItemLongClickListener<VideoDetail>,
    SearchView.OnQueryTextListener,
    MenuItem.OnActionExpandListener {

  public ImageView toolbarTitleView;
  public TextView emptyView;
  public RecyclerView videoList;
  public CircularProgressIndicator progressIndicator;

  // data
  public AsyncTask loadTask;

  // with search
  public MenuItem searchMenuItem;
  public SearchView searchView;
  public SearchVideoAdapter videoAdapter;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_selector);
    toolbarTitleView = findViewById(R.id.toolbar_title);
    emptyView = findViewById(R.id.tv_empty);
    videoList = findViewById(R.id.rv_video_list);
    progressIndicator = findViewById(R.id.progress_bar);
    videoAdapter = new SearchVideoAdapter(this);
    videoAdapter.setClickListener(this);
    videoAdapter.setLongClickListener(this);
    videoList.setAdapter(videoAdapter);
    videoList.setHasFixedSize(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_search, menu);
    searchMenuItem = menu.findItem(R.id.action_search);
    searchView = (SearchView) searchMenuItem.getActionView();
    searchView.setMaxWidth(Integer.MAX_VALUE);
    searchMenuItem.setOnActionExpandListener(this);
    // The adapter exists from onCreate, so its filtered state decides whether search is offered at
    // all.
    if (videoAdapter != null) {
      searchMenuItem.setVisible(!videoAdapter.isFilteredEmpty());
    }
    return true;
  }

  /**
   * Hides the list and the empty text while the progress indicator shows, so neither appears stale
   * during a reload.
   */
  public final void loadVideos() {
    progressIndicator.show();
    videoList.setVisibility(View.GONE);
    emptyView.setVisibility(View.GONE);
    // Any running load is cancelled before the new one starts, so an older load cannot overwrite
    // the new one.
    cancelLoading();
    loadTask = new MediaVideoLoader(this).execute();
  }

  @Override
  public void onStart() {
    super.onStart();
    loadVideos();
  }

  /**
   * Clears the reference even if the task was already cancelled, so a later cancelLoading does
   * nothing.
   */
  public final void cancelLoading() {
    if (loadTask != null) {
      if (!loadTask.isCancelled()) {
        loadTask.cancel(true);
      }
      loadTask = null;
    }
  }

  @Override
  public void onDestroy() {
    cancelLoading();
    super.onDestroy();
  }

  /**
   * The list and the empty text are always opposites; the search item is hidden when nothing
   * matches.
   */
  public final void updateEmptyState() {
    videoList.setVisibility(videoAdapter.isFilteredEmpty() ? View.GONE : View.VISIBLE);
    emptyView.setVisibility(videoAdapter.isFilteredEmpty() ? View.VISIBLE : View.GONE);
    if (searchMenuItem != null) {
      searchMenuItem.setVisible(!videoAdapter.isFilteredEmpty());
    }
  }

  @Override
  public void onResult(List<VideoDetail> result) {
    // The load has finished, so its reference is dropped before the UI is updated.
    loadTask = null;
    progressIndicator.hide();
    videoAdapter.setAllItems(result);
    updateEmptyState();
  }

  @Override
  public void onItemClick(View v, VideoDetail item) {
    // Collapses the search view before returning so the menu is closed as the screen finishes.
    if (searchMenuItem.isActionViewExpanded()) {
      searchMenuItem.collapseActionView();
    }
    setResult(RESULT_OK, new Intent().putExtra("extra_video_detail", item));
    finish();
  }

  /**
   * A long click picks the video the same way a tap does and consumes the event.
   */
  @Override
  public boolean onItemLongClick(View v, VideoDetail item) {
    onItemClick(v, item);
    return true;
  }

  @Override
  public boolean onMenuItemActionExpand(MenuItem item) {
    // The query listener is attached only while search is expanded, so text changes outside search
    // do not filter.
    searchView.setOnQueryTextListener(this);
    videoAdapter.filter(null);
    emptyView.setVisibility(View.GONE);
    toolbarTitleView.setVisibility(View.GONE);
    return true;
  }

  @Override
  public boolean onMenuItemActionCollapse(MenuItem item) {
    // Detached before clearing the filter so the cleared text does not filter the list again.
    searchView.setOnQueryTextListener(null);
    videoAdapter.clearFilter();
    toolbarTitleView.setVisibility(View.VISIBLE);
    updateEmptyState();
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Returning false leaves submit to the SearchView; filtering already happens on each change.
    return false;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    videoAdapter.filter(newText);
    // Jumps to the top so the first match is visible after each change.
    videoList.scrollToPosition(0);
    return true;
  }
}
