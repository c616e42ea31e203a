/*
 * Lists the project's sound files and lets the user open, share, rename, inspect and delete them,
 * one at a time from a popup menu or several at once in a multi-select action mode. Loading starts
 * a ProjectSoundScanTask with this fragment as its ResultCallback, and onResult fills the adapter.
 * A ContentObserver on the audio MediaStore rescans after any change, so renames and deletes show
 * up without further code. Under scoped storage, renames and deletes go through system
 * IntentSenders: request 13 is a rename, 14 is one deletion from the queue, and 15 is a batch
 * delete. Their answers arrive in onActivityResult, while pendingDetail and pendingDetails hold
 * the affected items between request and answer. Otherwise files are renamed or deleted directly.
 */
package com.renberen.videoeditor.fragment;

import android.annotation.TargetApi;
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

import listener.OnItemCheckListener;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;
import listener.OnItemViewClickListener;
import listener.ResultCallback;

import app.adapter.FileNameDialog;
import app.adapter.SoundListAdapter;
import app.media.ProjectSoundScanTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.activity.MyStudio;
import com.renberen.videoeditor.model.SoundDetail;
import com.renberen.videoeditor.provider.WtfFileProvider;

import util.MediaUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MusicStudio extends BaseStudioFragment implements OnItemClickListener<SoundDetail>, OnItemLongClickListener<SoundDetail>, OnItemCheckListener<SoundDetail>, OnItemViewClickListener<SoundDetail>, ResultCallback<List<SoundDetail>>, androidx.appcompat.view.ActionMode.Callback {

    /**
     * Non-null only while multi-select is active; clicks then toggle selection instead of opening
     * a sound, and updateTitle writes the count into it.
     */
    public ActionMode actionMode;
    public SoundListAdapter adapter;
    /**
     * The running scan; set to null by onResult or cancelLoad so that a finished task is not
     * cancelled again.
     */
    public AsyncTask loadTask;

    /**
     * The renamed detail waiting for the user's answer to request 13; cleared when the user
     * declines, the request fails or no sender is returned.
     */
    public SoundDetail pendingDetail;
    /**
     * FIFO queue of scoped-storage deletions; its head is the item whose confirmation is
     * outstanding.
     */
    public final List<SoundDetail> pendingDetails = new ArrayList<>();

    /**
     * Runs on the main looper, so loadSounds can touch views directly; it fires for the fragment's
     * own deletes and renames too, which is how the list refreshes after them.
     */
    public final ContentObserver mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadSounds();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the user grants access, rename() is called again on pendingDetail; when it then
        // returns no sender, startPendingIntentSender clears the field.
        if (requestCode == 13) {
            if (resultCode == android.app.Activity.RESULT_OK) startPendingIntentSender();
            else pendingDetail = null;
            return;
        }

        // 14: confirmation for a single queued deletion
        // 15: batch delete request
        if (requestCode == 14) {
            // On confirmation the head is not removed here; processPendingQueue calls
            // prepareDelete on it again, and a null sender there drops it and moves on.
            if (resultCode == android.app.Activity.RESULT_OK) {
                // The user confirmed this deletion; continue with the queue if anything is left
                if (!pendingDetails.isEmpty()) {
                    processPendingQueue();
                } else {
                    // Nothing left in the queue, so selection mode ends and the host controls come
                    // back.
                    if (actionMode != null) actionMode.finish();
                    if (getActivity() instanceof MyStudio)
                        ((MyStudio) getActivity()).showControls();
                }
            } else {
                // The user declined this item; drop it and move to the next
                if (!pendingDetails.isEmpty()) {
                    pendingDetails.remove(0);
                    processPendingQueue();
                }
            }
        } else if (requestCode == 15) {
            // Only an accepted batch is handled; a declined one leaves the action mode open with
            // its selection intact.
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (actionMode != null) actionMode.finish();
                if (getActivity() instanceof MyStudio)
                    ((MyStudio) getActivity()).showControls();
            }
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                if (!adapter.getSelectedSounds().isEmpty())
                    deleteSelected(adapter.getSelectedSounds());
                break;
            case R.id.action_select_all:
                adapter.toggleSelectAll();
                updateTitle();
                break;
            case R.id.action_share:
                if (!adapter.getSelectedSounds().isEmpty()) {
                    // Share ends the action mode at once, while delete leaves it open until the
                    // deletion flow finishes.
                    WtfFileProvider.shareSounds(getContext(), adapter.getSelectedSounds());
                    mode.finish();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        ((MyStudio) getActivity()).setActionMode(actionMode);
        // Switches the adapter into selection mode so that clicks and checks feed the selection.
        adapter.setSelectionMode(true);
        actionMode.getMenuInflater().inflate(R.menu.action_mode, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides search when the list is empty; adapter is still null if the menu is built before
        // the view.
        if (adapter != null)
            searchItem.setVisible(!adapter.isEmpty());
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Cleared first, so later clicks open sounds again and the next long press starts a new
        // mode.
        this.actionMode = null;
        ((MyStudio) getActivity()).clearActionMode(actionMode);
        adapter.setSelectionMode(false);
        // Drops every selection so the next action mode starts with none.
        adapter.selectAll(false);
    }

    @Override
    public void onDestroyView() {
        // The observer is unregistered and the scan cancelled before the views go away, so neither
        // can update released views.
        getContext().getContentResolver().unregisterContentObserver(mediaObserver);
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        menu.findItem(R.id.action_delete).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Trimmed so leading or trailing spaces don't change the match; the list jumps to the top
        // because the filtered contents changed.
        adapter.filter(newText.trim());
        studioList.scrollToPosition(0);
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SoundListAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnItemCheckListener(this);
        adapter.setOnItemViewClickListener(this);

        studioList.setAdapter(adapter);
        studioList.setHasFixedSize(true);
        loadSounds();
        // Registered with notifyForDescendants true, so changes to any single audio row also
        // trigger a rescan; scoped storage watches the external volume URI instead of the legacy
        // constant.
        getContext().getContentResolver().registerContentObserver(
                MediaUtils.isScopedStorage() ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true,
                mediaObserver
        );
    }

    @Override
    public boolean onItemLongClick(View itemView, SoundDetail item) {
        // The first long press starts the action mode with this fragment as its callback; later
        // ones only toggle the item.
        if (actionMode == null)
            actionMode = ((MyStudio) getActivity()).startSupportActionMode(this);
        selectDetail(item);
        return true;
    }

    @Override
    public void onItemCheckedChanged(CompoundButton view, boolean isChecked, SoundDetail item) {
        updateTitle();
    }

    @Override
    public void onItemClick(View itemView, SoundDetail item) {
        if (actionMode == null)
            WtfFileProvider.openSound(getContext(), item);
        else
            selectDetail(item);
    }

    @Override
    public void onItemViewClick(View view, SoundDetail item) {
        PopupMenu menu = new PopupMenu(getContext(), view);
        menu.inflate(R.menu.popup_menu);

        int color = ContextCompat.getColor(getContext(), R.color.colorAccent);
        Menu m = menu.getMenu();
        for (int i = 0; i < m.size(); i++)
            m.getItem(i).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        //Show Popup Menu with icons
        try {
            // The icon forcing works through reflection on the private mPopup helper; if the field
            // or method is missing, the exception is printed and the menu shows without icons.
            Field[] fields = menu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(menu);
                    Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                    Method method = cls.getMethod("setForceShowIcon", boolean.class);
                    method.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The clicked sound is captured so the chosen action applies to this row.
        menu.setOnMenuItemClickListener(mi -> handlePopupAction(item, mi));
        menu.show();
    }

    @Override
    public void onSearchCollapsed() {
        adapter.clearFilter();
        updateEmptyState();
    }

    @Override
    public void onSearchExpanded() {
        adapter.filter(null);
        // Hides the empty text while searching; onSearchCollapsed restores it through
        // updateEmptyState.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onResult(List<SoundDetail> result) {
        // Cleared before the UI update so that a later cancelLoad does not act on a finished task.
        loadTask = null;
        progressBar.hide();
        adapter.setSounds(result);
        // Also sets search visibility, so an empty result hides the search action.
        updateEmptyState();
    }

    public final void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void selectDetail(SoundDetail item) {
        adapter.toggleSelection(item);
        updateTitle();
    }

    public final void updateTitle() {
        // The title is the selection count, e.g. three checked sounds show "3".
        actionMode.setTitle(String.valueOf(adapter.getSelectedSounds().size()));
    }

    public final void updateEmptyState() {
        studioList.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        if (searchItem != null)
            searchItem.setVisible(!adapter.isEmpty());
    }

    public final void loadSounds() {
        // Only the spinner shows during a scan; the earlier scan is cancelled so its results can't
        // overwrite the new ones.
        progressBar.show();
        studioList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        cancelLoad();
        loadTask = new ProjectSoundScanTask(this).execute();
    }

    private boolean handlePopupAction(SoundDetail item, MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.action_rename:
                // The dialog receives the extension with a leading dot, e.g. "mp3" becomes ".mp3",
                // and the current title as the default; its result is cast to SoundDetail in
                // onRenameConfirmed.
                new FileNameDialog(getActivity(), "." + item.getExtension())
                        .setDefaultName(item.getTitle())
                        .setCallback(result -> onRenameConfirmed(item, result)).show();
                break;
            case R.id.action_share:
                WtfFileProvider.shareSound(getContext(), item);
                break;
            case R.id.action_detail:
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.detail)
                        .setMessage(getString(R.string.title) + ": " + item.getTitle() + "\n" + getString(R.string.size) + ": " + Formatter.formatFileSize(getContext(), new File(item.getPath()).length()) + "\n" + getString(R.string.path) + ": " + item.getPath() + "\n")
                        .setPositiveButton(R.string.alert_ok_button, null)
                        .show();
                break;
            case R.id.action_delete:
                confirmDelete(item);
                break;
            default:
                return false;
        }
        return true;
    }

    private void onRenameConfirmed(SoundDetail detail, Object result) {
        applyRename(detail, (SoundDetail) result);
    }

    public final void applyRename(SoundDetail detail, SoundDetail newDetail) {
        if (MediaUtils.isScopedStorage()) {
            pendingDetail = newDetail;
            // The new detail takes the old MediaStore id, so the rename targets the existing row.
            newDetail.setId(detail.getId());
            startPendingIntentSender();
        } else {
            // Below Q the file is renamed directly. Only on success is delete called on the old
            // detail and the new path scanned so it gets indexed.
            if (detail.getFile().renameTo(newDetail.getFile())) {
                detail.delete();
                // The scan callback passes the new path and the uri it got, and
                // insertIntoMediaStore adds a row only if that uri is null.
                MediaScannerConnection.scanFile(getContext(), new String[]{newDetail.getPath()},
                        null,
                        (path, uri) -> insertIntoMediaStore(newDetail, path, uri));
            }
        }
    }

    public final void startPendingIntentSender() {
        SoundDetail detail = pendingDetail;
        // Returns at once when no rename is pending, e.g. after a request 13 answer that arrives
        // once the field has been cleared.
        if (detail == null) return;
        // A non-null sender means the system must ask the user first; null leaves nothing to wait
        // for, so pendingDetail is cleared.
        IntentSender intentSender = detail.rename();
        if (intentSender != null) {
            try {
                startIntentSenderForResult(intentSender, 13, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                pendingDetail = null;
            }
        } else {
            pendingDetail = null;
        }
    }

    private void insertIntoMediaStore(SoundDetail newDetail, String path, Uri uri) {
        // The row is inserted only when the scanner gave back no uri; DATA stores the absolute
        // path, and any insert failure is printed and ignored.
        if (uri == null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.TITLE, newDetail.getTitle());
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, newDetail.getDisplayName());
                values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.artist_name));
                values.put(MediaStore.Audio.Media.MIME_TYPE, newDetail.getMimeType());
                values.put(MediaStore.Audio.Media.DATA, path);

                getContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void deleteSelected(List<SoundDetail> details) {
        // One selected item takes the single-confirm path even in action mode; for several, API 30
        // and up use one system request, and lower levels show this fragment's own dialog.
        if (details.size() == 1) {
            confirmDelete(details.get(0));
        } else {
            if (MediaUtils.isAtLeastR()) {
                requestBatchDelete(details);
            } else {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.msg_confirm_delete_items)
                        .setPositiveButton(R.string.yes, (d, w) -> confirmDeleteItems(details, d, w))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        }
    }

    public final void confirmDelete(SoundDetail detail) {
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_delete_item)
                .setPositiveButton(R.string.yes, (d, w) -> confirmDeleteItem(detail, d, w))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void confirmDeleteItem(SoundDetail detail, DialogInterface dialog, int which) {
        if (MediaUtils.isScopedStorage()) {
            // Cleared so that the queue holds only this item and no earlier leftovers.
            pendingDetails.clear();
            pendingDetails.add(detail);
            processPendingQueue();
        } else {
            if (detail.delete() && getActivity() instanceof MyStudio)
                ((MyStudio) getActivity()).showControls();
        }
    }

    private void confirmDeleteItems(List<SoundDetail> detailList, DialogInterface dialog, int which) {
        if (MediaUtils.isScopedStorage()) {
            pendingDetails.clear();
            pendingDetails.addAll(detailList);
            processPendingQueue();
            // The action mode ends as soon as the queue starts; the rest of the deletions go on
            // through onActivityResult.
            if (actionMode != null) actionMode.finish();
        } else {
            // The result of each delete is ignored here; the observer's rescan shows what was
            // actually removed.
            for (SoundDetail item : detailList)
                item.delete();

            if (actionMode != null) actionMode.finish();
            if (getActivity() instanceof MyStudio) ((MyStudio) getActivity()).showControls();
        }
    }

    public final void processPendingQueue() {
        // If the list is empty, we are completely done!
        if (pendingDetails.isEmpty()) return;

        // Look only at the first item in the list (FIFO)
        SoundDetail next = pendingDetails.get(0);
        // A non-null sender means this item needs the user's confirmation before it can be
        // deleted.
        IntentSender intentSender = next.prepareDelete();

        if (intentSender != null) {
            try {
                // Ask the user to confirm the deletion
                startIntentSenderForResult(intentSender, 14, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                pendingDetails.remove(0); // Skip the item if the request cannot be started
            }
        } else {
            // No confirmation needed: drop the item and move to the next
            pendingDetails.remove(0);
            // Example: with two items and no senders, the first is dropped, the recursion drops
            // the second, and the now empty queue ends the action mode and restores the controls.
            if (pendingDetails.isEmpty()) {
                if (actionMode != null) actionMode.finish();
                if (getActivity() instanceof MyStudio)
                    ((MyStudio) getActivity()).showControls();
            } else processPendingQueue();
        }
    }

    /**
     * createDeleteRequest exists only from API 30, and the caller checks isAtLeastR first.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public final void requestBatchDelete(List<SoundDetail> details) {
        try {
            List<Uri> uris = new ArrayList<>();
            for (SoundDetail item : details)
                uris.add(item.getContentUri());
            // One system dialog covers every selected URI, and its answer comes back as request
            // 15.
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContext().getContentResolver(), uris);
            startIntentSenderForResult(pendingIntent.getIntentSender(), 15, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            // If the batch request can't start, the same items go through the one-by-one queue
            // instead.
            pendingDetails.clear();
            pendingDetails.addAll(details);
            processPendingQueue();
        }
    }
}
