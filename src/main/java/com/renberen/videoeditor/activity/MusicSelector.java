/*
 * Lists the device's music, loaded by a background MusicScanTask each time the screen starts.
 * onStart shows the spinner and hides both the list and the empty text. onResult fills the
 * adapter, and updateEmptyState then shows one of the two, with the search item only when there
 * are items. While the search is open, each text change filters the adapter; a tap or long press
 * returns the item and finishes. loadTask is the only handle on the running scan: cancelLoading
 * stops and clears it before a new scan and on destroy.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.SoundDetail;

import java.util.List;

import app.adapter.SoundAdapter;
import app.media.MusicScanTask;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;
import listener.ResultCallback;

/**
 * The music counterpart of VideoSelector: lists the device's music and returns the chosen one
 * with RESULT_OK under "extra_sound_detail", the key SoundReplacement reads.
 */
public class MusicSelector extends BaseActivity
        implements ResultCallback<List<SoundDetail>>, OnItemClickListener<SoundDetail>,
        OnItemLongClickListener<SoundDetail>, SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener {

    public ImageView toolbarTitleView;
    public TextView emptyView;
    public RecyclerView soundList;
    public CircularProgressIndicator progressIndicator;
    /**
     * Set while a scan runs; cleared by onResult and cancelLoading.
     */
    public AsyncTask loadTask;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    public SoundAdapter soundAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the video selector layout, so views with video names hold the sound list here.
        setContentView(R.layout.activity_video_selector);
        toolbarTitleView = findViewById(R.id.toolbar_title);
        emptyView = findViewById(R.id.tv_empty);
        emptyView.setText(R.string.no_music_found);
        soundList = findViewById(R.id.rv_video_list);
        progressIndicator = findViewById(R.id.progress_bar);
        soundAdapter = new SoundAdapter(this);
        soundAdapter.setItemClickListener(this);
        soundAdapter.setItemLongClickListener(this);
        soundList.setAdapter(soundAdapter);
        soundList.setHasFixedSize(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchMenuItem.setOnActionExpandListener(this);
        // The menu may be created before or after the scan returns. Here an empty adapter hides
        // the item; updateEmptyState shows it later once searchMenuItem is set.
        searchMenuItem.setVisible(!soundAdapter.isEmpty());
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        progressIndicator.show();
        soundList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // A scan still running from an earlier start is cancelled, so loadTask always refers to
        // the newest one.
        cancelLoading();
        loadTask = new MusicScanTask(this).execute();
    }

    public final void cancelLoading() {
        if (loadTask != null) {
            // cancel(true) also interrupts the task's worker thread if it is running.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        cancelLoading();
        super.onDestroy();
    }

    public final void updateEmptyState() {
        soundList.setVisibility(soundAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(soundAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        if (searchMenuItem != null) searchMenuItem.setVisible(!soundAdapter.isEmpty());
    }

    @Override
    public void onResult(List<SoundDetail> result) {
        // The finished task is dropped first, so a later cancelLoading has nothing to cancel.
        loadTask = null;
        progressIndicator.hide();
        soundAdapter.setItems(result);
        updateEmptyState();
    }

    @Override
    public void onItemClick(View view, SoundDetail item) {
        // Collapsing first runs onMenuItemActionCollapse, which removes the query listener and
        // clears the filter before the screen finishes.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // The SoundDetail travels as an Intent extra, so it must be Parcelable or Serializable.
        setResult(RESULT_OK, new Intent().putExtra("extra_sound_detail", item));
        finish();
    }

    @Override
    public boolean onItemLongClick(View view, SoundDetail item) {
        // A long press acts as a tap and consumes the event.
        onItemClick(view, item);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Query changes reach the adapter only while the search is open. The empty text and title
        // are hidden for as long as it is open.
        searchView.setOnQueryTextListener(this);
        soundAdapter.filter(null);
        emptyView.setVisibility(View.GONE);
        toolbarTitleView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // The listener goes first, so text changes after this point no longer reach the adapter.
        searchView.setOnQueryTextListener(null);
        soundAdapter.clearFilter();
        toolbarTitleView.setVisibility(View.VISIBLE);
        updateEmptyState();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView; filtering already happens on each
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        soundAdapter.filter(newText);
        // Jumps to the top so the first match is in view after each keystroke.
        soundList.scrollToPosition(0);
        return true;
    }
}
