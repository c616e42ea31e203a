/*
 * Lets the user pick several videos, reorder them or swipe them out of a list, and join them into
 * one saved file with FFmpeg. onCreate opens a multi-selector straight away and finishes if
 * nothing comes back; the chosen items fill the adapter, whose list every later step reads. Saving
 * starts from the menu: a file-name dialog yields a VideoDetail, then saveMerged writes a concat
 * list and builds either a stream-copy command or a scale-pad-re-encode command, and the FFmpeg
 * callbacks drive a progress dialog. On success the output is copied into MediaStore under scoped
 * storage, or scanned in place otherwise, and onSaveComplete opens MyStudio and closes this
 * screen.
 */
package com.renberen.videoeditor.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import listener.FfmpegCallback;
import listener.ItemTouchHelperAdapter;
import listener.OnDragStartListener;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;
import listener.SimpleItemTouchHelperCallback;

import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;
import com.renberen.videoeditor.provider.WtfFileProvider;

import app.media.FfmpegCommand;
import app.media.StorageDirs;
import app.media.ToastUtil;

import app.adapter.DragVideoAdapter;
import app.adapter.FileNameDialog;
import app.adapter.ProgressDialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import util.MediaUtils;

public class VideoMerger extends BaseActivity implements OnItemClickListener<VideoDetail>,
        OnItemLongClickListener<VideoDetail>, OnDragStartListener, ItemTouchHelperAdapter {
    public DragVideoAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    /**
     * Created anew for each save and cleared by dismissProgressDialog; every callback checks it
     * for null because it can already be gone when FFmpeg or the copy task reports.
     */
    public ProgressDialogHelper progressDialog;
    /**
     * Built during construction on the UI thread, so anything posted to it runs on the main
     * looper; onSaveFinished uses it to leave the scanner's callback thread.
     */
    public final Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_merger);

        RecyclerView recyclerView = findViewById(R.id.rv_video_list);
        adapter = new DragVideoAdapter(this);
        adapter.setDragListener(this);
        adapter.setLongClickListener(this);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this);
        // The helper's own long-press dragging is off, so reordering begins only when the adapter
        // calls onStartDrag, while a swipe goes to onItemDismiss.
        callback.setDragEnabled(false);
        callback.setSwipeEnabled(true);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Request code 13 pairs with the check in onActivityResult; the selector opens on every
        // onCreate, so a recreated activity asks again.
        startActivityForResult(new Intent(this, VideoSelectorMulti.class), 13);
    }

    @Override
    public void onItemClick(View view, VideoDetail item) {
        WtfFileProvider.openVideo(this, item);
    }

    @Override
    public boolean onItemLongClick(View view, VideoDetail item) {
        // A long press does the same as a tap and consumes the event.
        onItemClick(view, item);
        return true;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                // The selected videos arrive as a parcelable list and go straight into the
                // adapter, which then supplies the order, sizes and durations used when saving.
                ArrayList<VideoDetail> list = data.getParcelableArrayListExtra("extra_video_detail_list");
                adapter.replaceOrPrepend(list);
            } else {
                finish(); // finish activity if nothing selected
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            new FileNameDialog(this, ".mp4")
                    .setDefaultName(MediaUtils.formatDate("'Video merged 'yyyyMMdd'-'hhmmss", System.currentTimeMillis()))
                    .setCallback(this::onFileNameSelected)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the item from the adapter's backing list directly and then notifies only that
        // position, so the list and the view stay in step after a swipe.
        adapter.getItems().remove(position);
        adapter.notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        adapter.moveItem(fromPosition, toPosition);
        return true;
    }

    /**
     * The file-name dialog hands back an untyped object; it is cast to VideoDetail, which carries
     * the chosen name and target file.
     */
    private void onFileNameSelected(Object obj) {
        VideoDetail detail = (VideoDetail) obj;
        saveMerged(detail);
    }

    public final void saveMerged(VideoDetail detail) {
        // One fixed cache file is reused by every save; the dismiss listener deletes it
        // afterwards.
        File listFile = new File(getCacheDir(), "mylist.txt");
        long totDuration = 0;
        for (VideoDetail vdo : adapter.getItems())
            totDuration += vdo.getDuration();

        if (totDuration < 3000) { // total duration too short to merge
            ToastUtil.showLongResource(R.string.too_small_error);
            return;
        }

        // Reading item 0 is possible here because an empty list sums to 0 and has already returned
        // above; the first item seeds the size search.
        int width = adapter.getItem(0).getWidth();
        int height = adapter.getItem(0).getHeight();

        // concat list file; also find the largest width and height
        PrintWriter out = null;
        try {
            // Deleting and recreating the file truncates any list left over from an earlier save.
            listFile.delete();
            listFile.createNewFile();
            out = new PrintWriter(listFile);
            // The list opens with a blank line, then has one file line per item in adapter order,
            // which is the order in which the clips are joined.
            out.println();
            for (VideoDetail vdo : adapter.getItems()) {
                out.println("file '" + vdo.getPath() + "'");
                // Width and height are maximised separately, so clips of 1920x1080 and 1080x1920
                // give a 1920x1920 target.
                if (vdo.getWidth() > width)
                    width = vdo.getWidth();
                if (vdo.getHeight() > height)
                    height = vdo.getHeight();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (out != null)
                out.close();
        }

        // Any dialog left from an earlier save is cancelled and dropped before the new one is
        // built.
        dismissProgressDialog();

        // The merged duration is stored on the target so copyToMediaStore can scale its own
        // progress against it.
        detail.setDuration(totDuration);

        File outFile;
        // Under scoped storage FFmpeg writes a private temp file that is later copied into
        // MediaStore; otherwise it writes straight to the chosen file.
        if (MediaUtils.isScopedStorage())
            outFile = new File(getFilesDir(), "temp." + detail.getExtension());
        else
            outFile = detail.getFile();
        outFile.delete();

        progressDialog = new ProgressDialogHelper(this);
        progressDialog.setHeader(R.string.progress_dialog_saving);
        progressDialog.setCancelable(false);
        // The cancel listener deletes the output. The dismiss listener removes the list file and,
        // under scoped storage, the temp file.
        progressDialog.setCancelListener(dialog -> onSaveCancelled(outFile, dialog));
        progressDialog.setShowListener(this::onSaveDialogShown);
        progressDialog.setDismissListener(dialog -> onSaveDismiss(outFile, listFile, dialog));
        // The maximum is the summed duration cast to int; onProgress moves the bar toward it with
        // values from parseProgress.
        progressDialog.setMax((int) totDuration);
        FfmpegCommand cmd = new FfmpegCommand().addArg("-y");

        // When all sizes are equal, the concat demuxer reads the list file and copies the streams
        // without re-encoding; -safe 0 lets it accept the absolute paths written there.
        if (allSameSize(adapter.getItems())) {
            cmd.addArg("-f").addArg("concat")
                    .addArg("-safe").addArg("0")
                    .addArg("-i").addArg(listFile.getPath())
                    .addArg("-c").addArg("copy");
        } else {
            // sizes differ: scale and pad every input to the largest size, then re-encode
            for (VideoDetail vdo : adapter.getItems())
                cmd.addArg("-i").addArg(vdo.getPath());

            // For two inputs at 1920x1080 the filter reads
            // [0:v]scale=1920:1080:force_original_aspect_ratio=decrease,pad=1920:1080:(ow-iw)/2:(oh-ih)/2[outv0];
            // then the same for [1:v] into [outv1]; then [outv0][outv1]concat=n=2:v=1:a=0[outv];
            // then [0:a][1:a]concat=n=2:v=0:a=1[outa].
            StringBuilder filterComplex = new StringBuilder();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                filterComplex.append("[").append(i).append(":v]scale=")
                        .append(width).append(":").append(height)
                        .append(":force_original_aspect_ratio=decrease,pad=")
                        .append(width).append(":").append(height)
                        .append(":(ow-iw)/2:(oh-ih)/2[outv").append(i).append("];");
            }
            for (int i = 0; i < adapter.getItemCount(); i++) {
                filterComplex.append("[outv").append(i).append("]");
            }
            // Video labels are joined in input order into [outv], then each input's audio into
            // [outa], so every input needs both a video and an audio stream for these labels to
            // resolve.
            filterComplex.append("concat=n=").append(adapter.getItemCount()).append(":v=1:a=0[outv];");
            for (int i = 0; i < adapter.getItemCount(); i++) {
                filterComplex.append("[").append(i).append(":a]");
            }
            filterComplex.append("concat=n=").append(adapter.getItemCount()).append(":v=0:a=1[outa]");

            // Both concat outputs are mapped explicitly and re-encoded to H.264 and AAC; -vsync 2
            // lets frames with repeated timestamps be dropped.
            cmd
                    .addArg("-filter_complex").addArg(filterComplex.toString())
                    .addArg("-vsync").addArg("2")
                    .addArg("-map").addArg("[outv]")
                    .addArg("-map").addArg("[outa]")
                    .addArg("-c:v").addArg("libx264")
                    .addArg("-crf").addArg("18")
                    .addArg("-preset").addArg("ultrafast")
                    .addArg("-c:a").addArg("aac")
                    .addArg("-b:a").addArg("128k");
        }

        // The output path goes last, after every input and option.
        cmd.addArg(outFile.getPath());

        runFfmpegCommand(cmd.getArgs(), new FfmpegCallback() {
            @Override
            public void onFailure() {
                ToastUtil.showShortResource(R.string.save_failed);
                // The null check covers a dialog already cleared by dismissProgressDialog, for
                // example after onDestroy.
                if (progressDialog != null)
                    progressDialog.cancel();
            }

            @Override
            public void onSuccess() {
                // Success hands off to the storage path chosen for outFile above, and both
                // branches end in onSaveFinished.
                if (MediaUtils.isScopedStorage())
                    copyToMediaStore(outFile, detail);
                else
                    scanSavedFile(detail);
            }

            @Override
            public void onProgress(String statisticsLog) {
                if (progressDialog == null)
                    return;
                // Only positive values move the bar, so log lines that yield no position leave it
                // unchanged.
                int p = parseProgress(statisticsLog);
                if (p > 0) {
                    progressDialog.setProgress(p);
                }
            }

            @Override
            public void onCancel() {
                ToastUtil.showShortResource(R.string.save_cancel);
                if (progressDialog != null)
                    progressDialog.cancel();
            }

            @Override
            public void onStart() {
                if (progressDialog != null)
                    progressDialog.show();
            }
        });
    }

    /**
     * Compares each item with the first, so a single item counts as same size; the list must not
     * be empty, because element 0 is read first.
     */
    public final boolean allSameSize(@NonNull List<VideoDetail> list) {
        int width = list.get(0).getWidth();
        int height = list.get(0).getHeight();
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).getWidth() != width || list.get(i).getHeight() != height)
                return false;
        }
        return true;
    }

    private void onScanCompleted(VideoDetail detail, String path, Uri uri) {
        // A null Uri means the scanner did not index the file, so a row is inserted by hand with
        // DATA set to the scanned path; the save completes either way.
        if (uri == null) {
            ContentValues videoValues = new ContentValues();
            videoValues.put(MediaStore.Video.Media.TITLE, detail.getTitle());
            videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, detail.getDisplayName());
            videoValues.put(MediaStore.Video.Media.ARTIST, detail.getArtist());
            videoValues.put(MediaStore.Video.Media.MIME_TYPE, detail.getMimeType());
            videoValues.put(MediaStore.Video.Media.DATA, path);
            ContentResolver resolver = getContentResolver();
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
        }
        onSaveFinished();
    }

    public final void scanSavedFile(VideoDetail detail) {
        if (MediaUtils.isScopedStorage())
            onSaveFinished(); // copyToMediaStore already indexed new file
        else {
            // Scans the chosen target path, which is where FFmpeg wrote when storage is not
            // scoped.
            MediaScannerConnection.scanFile(this,
                    new String[]{detail.getPath()}, null,
                    (path, uri) -> onScanCompleted(detail, path, uri));
        }
    }

    public final void onSaveFinished() {
        // The scan callback can arrive on another thread, so posting moves dialog dismissal, the
        // toast and the activity switch onto the main thread.
        handler.post(this::onSaveComplete);
    }

    private void onSaveCancelled(File outFile, DialogInterface dialog) {
        // if user cancels it
        onProgressCancelled();
        outFile.delete();
    }

    private void onSaveDialogShown(DialogInterface dialog) {
        onProgressShown();
    }

    private void onSaveDismiss(File outFile, File listFile, DialogInterface dialog) {
        // Only under scoped storage is outFile a temp copy; otherwise it is the saved video and
        // must be kept.
        if (MediaUtils.isScopedStorage())
            outFile.delete();
        listFile.delete();
        onProgressDismissed();
    }

    private void onSaveComplete() {
        // On the scoped path copyToMediaStore's onPostExecute has already dismissed the dialog
        // before this runs.
        if (progressDialog != null)
            progressDialog.dismiss();
        ToastUtil.showShortResource(R.string.save_success_message);
        startActivity(new Intent(this, MyStudio.class));
        finish();
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    public final void copyToMediaStore(File sourceFile, VideoDetail detail) {
        // The copy runs off the UI thread, and its progress and result come back on the UI thread
        // through onProgressUpdate and onPostExecute.
        AsyncTask<Void, Integer, VideoDetail> task = new AsyncTask<Void, Integer, VideoDetail>() {
            @Override
            public VideoDetail doInBackground(Void... voids) {
                ContentResolver resolver = getContentResolver();

                Uri collection;
                // Under scoped storage the primary external volume is used; otherwise the legacy
                // external content URI is used.
                if (MediaUtils.isScopedStorage())
                    collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                else
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                ContentValues mInsertFileValues = new ContentValues();
                mInsertFileValues.put(MediaStore.Video.Media.DISPLAY_NAME, detail.getDisplayName());
                mInsertFileValues.put(MediaStore.Video.Media.MIME_TYPE, detail.getMimeType());
                mInsertFileValues.put(MediaStore.Video.Media.RELATIVE_PATH, StorageDirs.getMoviesDirPath());
                mInsertFileValues.put(MediaStore.Video.Media.TITLE, detail.getTitle());
                mInsertFileValues.put(MediaStore.Video.Media.ARTIST, getString(R.string.artist_name));
                // IS_PENDING 1 keeps the row hidden from other apps while the bytes are written,
                // and it is cleared to 0 only after the copy finishes.
                mInsertFileValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri videoContentUri = resolver.insert(collection, mInsertFileValues);
                try {
                    // The id comes from the last segment of the inserted row's URI and is set
                    // before the output stream is opened on detail's content URI. A null row Uri
                    // fails the save here, inside the try.
                    detail.setId(Long.parseLong(videoContentUri.getLastPathSegment()));
                    try (InputStream inputStream = new FileInputStream(sourceFile);
                         OutputStream outputStream = resolver.openOutputStream(detail.getContentUri())) {

                        long totalSize = sourceFile.length();
                        long copiedSize = 0;
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            copiedSize += len;
                            // Progress maps bytes to duration: with 10,000,000 bytes and a
                            // duration of 60,000, copying 5,000,000 bytes publishes 30,000.
                            int pos = (int) ((copiedSize * detail.getDuration()) / totalSize);
                            publishProgress(pos);
                            outputStream.write(buffer, 0, len);
                        }
                    }
                    mInsertFileValues.clear();
                    mInsertFileValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(videoContentUri, mInsertFileValues, null, null);

                    // Metadata is reloaded from the finished entry before the detail goes to
                    // onPostExecute.
                    detail.loadMetadata();
                    return detail;
                } catch (Exception ex) {
                    // Any failure, including a null insert URI, returns null so onPostExecute
                    // reports the save as failed. The pending row goes with its partial file.
                    if (videoContentUri != null) resolver.delete(videoContentUri, null, null);
                    return null;
                }
            }

            @Override
            public void onPostExecute(VideoDetail videoDetail) {
                // Null marks a failure, so the dialog is cancelled and a toast is shown. On
                // success the dialog is dismissed, which removes the temp file, and scanSavedFile
                // then completes the save.
                if (videoDetail == null) {
                    if (progressDialog != null)
                        progressDialog.cancel();
                    ToastUtil.showShortResource(R.string.save_failed);
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    scanSavedFile(videoDetail);
                }
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                if (progressDialog != null && values != null && values.length > 0)
                    progressDialog.setProgress(values[0]);
            }

            @Override
            public void onPreExecute() {
                // Resets the bar that FFmpeg filled and reuses it for the copy phase, with the
                // merged duration as its maximum.
                if (progressDialog != null) {
                    progressDialog.setProgress(0);
                    progressDialog.setMax((int) detail.getDuration()); // TODO-future handle int32 problems
                }
            }
        };
        task.execute();
    }
}
