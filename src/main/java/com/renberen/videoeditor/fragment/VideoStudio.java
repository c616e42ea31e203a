/*
 * Shows the device's videos in a list and lets the user open, rename, inspect, share and delete
 * them, one at a time or in a multi-select action mode. Loading runs as an AppVideoLoader task
 * that calls back into onResult, and a media-store observer starts a new load whenever the video
 * collection changes. Renames and deletes that need the user's consent are sent with
 * startIntentSenderForResult under request codes 13, 14 and 15. onActivityResult then picks the
 * work back up from the shared pendingDetail and pendingDetails fields. actionMode is non-null
 * only while selecting, and it decides whether a tap opens a video or toggles its selection.
 */
package com.renberen.videoeditor.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import listener.ResultCallback;
import listener.OnItemCheckListener;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;
import listener.OnItemViewClickListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.activity.MyStudio;
import com.renberen.videoeditor.model.VideoDetail;
import com.renberen.videoeditor.provider.WtfFileProvider;

import app.media.AppVideoLoader;

import app.adapter.FileNameDialog;
import app.adapter.CategoryMediaAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import util.MediaUtils;

public class VideoStudio extends BaseStudioFragment implements OnItemClickListener<VideoDetail>, OnItemLongClickListener<VideoDetail>, OnItemCheckListener<VideoDetail>, OnItemViewClickListener<VideoDetail>, ResultCallback<List<VideoDetail>>, ActionMode.Callback {

    /**
     * Set by the first long-press and cleared in onDestroyActionMode. While it is non-null, taps
     * toggle selection instead of opening the video.
     */
    public ActionMode actionMode;
    /**
     * Holds the load currently running, or null when none is running. onResult and cancelLoadTask
     * both reset it to null.
     */
    public AsyncTask loadTask;
    public CategoryMediaAdapter adapter;
    /**
     * Holds a rename waiting on user consent (request code 13). It is dropped when rename returns
     * no sender, when sending fails, or when the user refuses.
     */
    public VideoDetail pendingDetail;
    /**
     * Queue of deletes, worked from the front. The head is the item whose delete is in progress,
     * and it is removed only once it is done or skipped.
     */
    public final List<VideoDetail> pendingDetails = new ArrayList<>();

    /**
     * Bound to the main looper so onChange runs on the main thread, where loadVideos touches
     * views. It is registered in onViewCreated and unregistered in onDestroyView.
     */
    public final ContentObserver mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadVideos();
        }
    };

    @Override
    public void onResult(List<VideoDetail> result) {
        // Clearing the field marks that no load is running, so a later cancelLoadTask has nothing
        // to cancel.
        loadTask = null;
        progressBar.hide();
        adapter.setItems(result);
        updateEmptyView();
    }

    @Override
    public void onItemClick(View itemView, VideoDetail item) {
        // Outside selection mode a tap opens the video; inside it, the tap only flips the item's
        // selection.
        if (actionMode == null) {
            WtfFileProvider.openVideo(getContext(), item);
        } else {
            toggleDetail(item);
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, VideoDetail item) {
        if (actionMode == null) {
            // Only the first long-press starts the action mode; later ones just toggle. This cast
            // requires the host activity to be MyStudio.
            actionMode = ((MyStudio) getActivity()).startSupportActionMode(this);
        }
        toggleDetail(item);
        return true;
    }

    @Override
    public void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, VideoDetail item) {
        // The selected count shown in the title is read back from the adapter, so it stays right
        // however the checkbox was changed.
        updateTitle();
    }

    @Override
    public void onItemViewClick(View itemView, final VideoDetail item) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), itemView);
        popupMenu.inflate(R.menu.popup_menu);
        // Every popup icon is tinted with the accent colour before the menu is shown.
        int color = ContextCompat.getColor(getContext(), R.color.colorAccent);
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            popupMenu.getMenu().getItem(i).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_rename: {
                    // The dialog is given ".mp4" as the extension, and its callback result is cast
                    // to VideoDetail before being handed to renameDetail.
                    new FileNameDialog(getActivity(), ".mp4")
                            .setDefaultName(item.getTitle())
                            .setCallback(s -> {
                                renameDetail(item, (VideoDetail) s);
                            })
                            .show();
                    return true;
                }
                case R.id.action_detail: {
                    // The size is read from the file on disk. File.length gives 0 when the file no
                    // longer exists.
                    String detail = getString(R.string.title) +
                            ": " + item.getTitle() + "\n" +
                            getString(R.string.resolution) +
                            ": " + item.getWidth() + "x" + item.getHeight() + "\n" +
                            getString(R.string.size) +
                            ": " + Formatter.formatFileSize(getContext(), new File(item.getPath()).length()) + "\n" +
                            getString(R.string.path) +
                            ": " + item.getPath() + "\n";
                    new MaterialAlertDialogBuilder(getActivity())
                            .setTitle(R.string.detail)
                            .setMessage(detail)
                            .setPositiveButton(R.string.alert_ok_button, null)
                            .show();
                    return true;
                }
                case R.id.action_share: {
                    WtfFileProvider.shareVideo(getContext(), item);
                    return true;
                }
                case R.id.action_delete: {
                    confirmDelete(item);
                    return true;
                }
            }
            return false;
        });
        // Force the popup menu to show its item icons.
        try {
            // Looks up PopupMenu's field named mPopup and calls setForceShowIcon(true) on the
            // object it holds. If any step throws, the trace is printed and the menu opens without
            // forced icons.
            Field[] fields = PopupMenu.class.getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Resolves the runtime class of the held helper object, so getMethod searches
                    // that class's public methods.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.show();
    }

    public final void updateTitle() {
        if (actionMode != null) {
            // The title is just the number of selected items; three selected shows "3".
            actionMode.setTitle(String.valueOf(adapter.getSelectedItems().size()));
        }
    }

    public final void toggleDetail(VideoDetail detail) {
        adapter.toggleSelected(detail);
        updateTitle();
    }

    public final void loadVideos() {
        // The list and the empty view are both hidden while the progress bar shows. Any earlier
        // load is cancelled first, so at most one task is held in loadTask.
        progressBar.show();
        studioList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        cancelLoadTask();
        loadTask = new AppVideoLoader(this).execute();
    }

    public final void renameDetail(VideoDetail oldVideoDetail, VideoDetail newVideoDetail) {
        // Under scoped storage, the new detail takes the old id so the rename applies to the same
        // media entry. The actual request may need consent, which resumePendingSender handles.
        if (MediaUtils.isScopedStorage()) {
            pendingDetail = newVideoDetail;
            newVideoDetail.setId(oldVideoDetail.getId());
            resumePendingSender();
            return;
        }
        // Without scoped storage the file is renamed on disk and delete is called on the old
        // detail. The new path is then scanned so it shows up in the list. If renameTo fails,
        // nothing else happens.
        if (oldVideoDetail.getFile().renameTo(newVideoDetail.getFile())) {
            // The scan callback adds the renamed file to the media store if the scanner left it
            // out, then reloads the list.
            oldVideoDetail.delete();
            MediaScannerConnection.scanFile(getContext(), new String[]{newVideoDetail.getPath()}, null, (path, uri) -> {
                insertMediaAndReload(newVideoDetail, path, uri);
            });
        }
    }

    public final void updateEmptyView() {
        // The list and the empty view always show opposite states, and searching is hidden when
        // there is nothing to search.
        studioList.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        if (searchItem != null) {
            searchItem.setVisible(!adapter.isEmpty());
        }
    }

    @Override
    public void onSearchExpanded() {
        // Expanding search passes a null filter to the adapter and hides the empty view.
        adapter.setFilter(null);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onSearchCollapsed() {
        // Collapsing search resets the filter and recomputes what is visible from the unfiltered
        // items.
        adapter.resetFilter();
        updateEmptyView();
    }

    public final void deleteSelected(List<VideoDetail> detailList) {
        // A single item goes through the one-item confirmation. On Android R and up, several items
        // go to the system bulk-delete request, which shows its own consent screen. Older versions
        // show the app's own dialog.
        if (detailList.size() == 1) {
            confirmDelete(detailList.get(0));
        } else if (MediaUtils.isAtLeastR()) {
            requestBulkDelete(detailList);
        } else {
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.msg_confirm_delete_items)
                    .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                        confirmDeleteAll(detailList, dialogInterface, which);
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    public final void requestBulkDelete(List<VideoDetail> detailList) {
        try {
            List<Uri> uris = new ArrayList<>();
            for (VideoDetail detail : detailList) {
                uris.add(detail.getContentUri());
            }
            // The system returns a PendingIntent for its consent screen, and the answer comes back
            // under request code 15. If sending fails, the items fall back to the one-by-one
            // queue.
            PendingIntent pi = MediaStore.createDeleteRequest(getContext().getContentResolver(), uris);
            startIntentSenderForResult(pi.getIntentSender(), 15, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            pendingDetails.clear();
            pendingDetails.addAll(detailList);
            processPendingDeletes();
        }
    }

    private void insertMediaAndReload(VideoDetail videoDetail, String path, Uri uri) {
        // A null uri means the scan produced no media-store entry. In that case a row is inserted
        // by hand with the detail's metadata and the scanned path.
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, videoDetail.getTitle());
            values.put(MediaStore.Video.Media.ARTIST, videoDetail.getArtist());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, videoDetail.getDisplayName());
            values.put(MediaStore.Video.Media.MIME_TYPE, videoDetail.getMimeType());
            values.put(MediaStore.Video.Media.DATA, path);
            getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The scan answers off the main thread, so the reload is posted there; loadVideos cancels
        // a load that is still running.
        studioList.post(this::loadVideos);
    }

    public final void confirmDelete(VideoDetail detail) {
        // Yes routes to the private overload below; No just closes the dialog.
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_delete_item)
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    confirmDelete(detail, dialog, i);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void confirmDelete(VideoDetail detail, DialogInterface dialog, int which) {
        // Under scoped storage the item becomes a queue of one. Otherwise it is deleted directly,
        // and the controls are shown only when delete returns true.
        if (MediaUtils.isScopedStorage()) {
            pendingDetails.clear();
            pendingDetails.add(detail);
            processPendingDeletes();
        } else {
            if (detail.delete()) {
                if (getActivity() instanceof MyStudio) {
                    ((MyStudio) getActivity()).showControls();
                }
            }
        }
    }

    private void confirmDeleteAll(List<VideoDetail> detailList, DialogInterface dialog, int which) {
        // Under scoped storage the action mode ends right after the queue starts, even if consent
        // screens are still to come. Without scoped storage each delete's result is ignored.
        if (MediaUtils.isScopedStorage()) {
            pendingDetails.clear();
            pendingDetails.addAll(detailList);
            processPendingDeletes();
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            for (VideoDetail detail : detailList) {
                detail.delete();
            }
            if (actionMode != null) {
                actionMode.finish();
            }
            if (getActivity() instanceof MyStudio) {
                ((MyStudio) getActivity()).showControls();
            }
        }
    }

    // Deletes the pending items one by one, asking the user for permission where needed.
    public final void processPendingDeletes() {
        // Returns at once on an empty queue.
        if (pendingDetails.isEmpty()) {
            return;
        }
        // A non-null sender means the head needs user consent, answered under request code 14.
        // After an OK, the head is still in the queue and is passed to prepareDelete again.
        IntentSender sender = pendingDetails.get(0).prepareDelete();
        if (sender != null) {
            try {
                startIntentSenderForResult(sender, 14, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException ignore) {
                // When sending fails, the head is dropped and the call returns. The remaining
                // items wait until processPendingDeletes is called again.
                pendingDetails.remove(0);
            }
        } else {
            // With three queued items that need no consent, this removes one and recurses twice
            // more. After the third removal the queue is empty, so the action mode ends and the
            // controls show.
            pendingDetails.remove(0);
            if (pendingDetails.isEmpty()) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (getActivity() instanceof MyStudio) {
                    ((MyStudio) getActivity()).showControls();
                }
            } else {
                processPendingDeletes();
            }
        }
    }

    public final void resumePendingSender() {
        if (pendingDetail == null) {
            return;
        }
        // A non-null sender means the rename needs consent, answered under request code 13. After
        // an OK the same detail is passed to rename again.
        IntentSender sender = pendingDetail.rename();
        if (sender != null) {
            try {
                startIntentSenderForResult(sender, 13, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException ignore) {
                pendingDetail = null;
            }
        } else {
            pendingDetail = null;
        }
    }

    public final void cancelLoadTask() {
        // Cancels with interruption only if not already cancelled, but clears the field either
        // way.
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The adapter is null until onViewCreated, so the search item's visibility is only tied to
        // the item count once there is an adapter.
        if (adapter != null) {
            searchItem.setVisible(!adapter.isEmpty());
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The query is trimmed before filtering, and the list jumps to the top so matches are seen
        // from the start.
        adapter.setFilter(newText.trim());
        studioList.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        ((MyStudio) getActivity()).setActionMode(mode);
        // The activity is given the mode, and the adapter switches into selection mode before the
        // action menu is inflated.
        adapter.setSelectionMode(true);
        mode.getMenuInflater().inflate(R.menu.action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The delete icon is tinted white each time the action menu is prepared.
        menu.findItem(R.id.action_delete).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete: {
                // Delete and share do nothing on an empty selection. Share ends the mode at once,
                // while delete leaves the mode for the delete flow to finish.
                if (!adapter.getSelectedItems().isEmpty()) {
                    deleteSelected(adapter.getSelectedItems());
                }
                return true;
            }
            case R.id.action_share: {
                if (!adapter.getSelectedItems().isEmpty()) {
                    WtfFileProvider.shareVideos(getContext(), adapter.getSelectedItems());
                    mode.finish();
                }
                return true;
            }
            case R.id.action_select_all: {
                // After select-all toggles, the title is refreshed to the new count.
                adapter.toggleSelectAll();
                updateTitle();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The field is cleared first, so taps open videos again. The adapter leaves selection mode
        // with every item deselected.
        actionMode = null;
        ((MyStudio) getActivity()).clearActionMode(mode);
        adapter.setSelectionMode(false);
        adapter.selectAll(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 14 is the single-item delete consent. On OK the queue continues with the same head;
        // on refusal the head is skipped and the queue continues.
        if (requestCode == 14) {
            if (resultCode == Activity.RESULT_OK) {
                if (!pendingDetails.isEmpty()) {
                    processPendingDeletes();
                } else {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    if (getActivity() instanceof MyStudio) {
                        ((MyStudio) getActivity()).showControls();
                    }
                }
            } else {
                if (!pendingDetails.isEmpty()) {
                    pendingDetails.remove(0);
                    processPendingDeletes();
                }
            }
        } else if (requestCode == 15) {
            // Code 15 is the bulk delete. Only an OK ends the mode; a refusal leaves the selection
            // open.
            if (resultCode == Activity.RESULT_OK) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (getActivity() instanceof MyStudio) {
                    ((MyStudio) getActivity()).showControls();
                }
            }
        } else if (requestCode == 13) {
            // Code 13 is the rename consent. On OK the rename is retried, and on refusal it is
            // dropped.
            if (resultCode == Activity.RESULT_OK) {
                resumePendingSender();
            } else {
                pendingDetail = null;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_video, 0, 0);
        // The fragment itself serves as all four adapter listeners. The first load starts before
        // the observer is registered.
        adapter = new CategoryMediaAdapter(getContext());
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        adapter.setCheckedChangeListener(this);
        adapter.setItemActionListener(this);
        studioList.setAdapter(adapter);
        studioList.setHasFixedSize(true);
        loadVideos();
        // The observed collection URI depends on scoped storage. Passing true also reports changes
        // to single-item URIs beneath it.
        getContext().getContentResolver().registerContentObserver(
                MediaUtils.isScopedStorage() ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    @Override
    public void onDestroyView() {
        // The observer is removed and any load cancelled before the view goes away, so no reload
        // touches a destroyed list.
        getContext().getContentResolver().unregisterContentObserver(mediaObserver);
        cancelLoadTask();
        super.onDestroyView();
    }
}
