/*
 * Lets the user pick a video, mark a start and an end on a trimmer view, and save that span as a
 * new file with an FFmpeg stream copy. onCreate launches the selector for request 13. Its result
 * loads the source into the trimmer, whose ready callback shows the save action, and saving asks
 * for a name before trimAndSave runs. Under scoped storage FFmpeg writes a temporary file in the
 * app's files directory, which copyToMediaStore then streams into a pending MediaStore row;
 * otherwise FFmpeg writes straight to the output path, which the media scanner indexes. Every
 * stage shares one progress dialog field, and each use is null-checked because
 * releaseProgressDialog can clear it.
 */
package com.renberen.videoeditor.activity;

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

import androidx.annotation.Nullable;

import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;
import com.renberen.videoeditor.widget.VideoTrimmerView;

import app.media.FfmpegCommand;
import app.media.StorageDirs;
import app.media.ToastUtil;

import app.adapter.FileNameDialog;
import app.adapter.ProgressDialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import util.MediaUtils;
import listener.FfmpegCallback;

public class VideoCutter extends BaseActivity implements
        VideoTrimmerView.OnVideoListener {

    /**
     * Shared by the FFmpeg run and the MediaStore copy; its cancel and dismiss listeners delete
     * files, so cancelling or dismissing it is more than a UI action.
     */
    public ProgressDialogHelper progressDialog;
    public VideoTrimmerView trimmerView;
    /**
     * The source video chosen in the selector; trimAndSave's parameter of the same name describes
     * the output and shadows this field.
     */
    public VideoDetail videoDetail;
    public MenuItem saveMenuItem;
    /**
     * Kept for onCreateOptionsMenu, since the menu may be built before or after onVideoReady
     * fires.
     */
    public boolean videoReady;
    /**
     * Created while the activity is constructed, so it posts onto the main looper; postSaveSuccess
     * uses it to run UI work from callbacks on any thread.
     */
    public final Handler handler = new Handler();

    /**
     * Runs when the scan finishes; a null uri means the scanner did not index the file, so a row
     * pointing at the file path through DATA is inserted by hand before success is reported.
     */
    private void insertScannedVideo(VideoDetail videoDetail, String path, Uri uri) {
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.VideoColumns.TITLE, videoDetail.getTitle());
            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, videoDetail.getDisplayName());
            values.put(MediaStore.Video.VideoColumns.ARTIST, videoDetail.getArtist());
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, videoDetail.getMimeType());
            values.put(MediaStore.Video.VideoColumns.DATA, path);
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        postSaveSuccess();
    }
    /**
     * FileNameDialog hands back an Object, which is cast to the VideoDetail describing the output.
     */
    private void onOutputNameChosen(Object object) {
        trimAndSave((VideoDetail) object);
    }

    /**
     * Dismissing runs deleteFileAndStop, which removes the temporary copy under scoped storage but
     * keeps a file that was written in place.
     */
    private void openStudioAfterSave() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastUtil.showShortResource(R.string.save_success_message);
        startActivity(new Intent(this, MyStudio.class));
        finish();
    }

    /**
     * Cancel listener: deletes the file in both storage modes, so a cancelled or failed save
     * leaves no partial output behind.
     */
    private void cancelSaveAndDelete(File file, DialogInterface dialogInterface) {
        onProgressCancelled();
        file.delete();
    }

    private void onSaveDialogShown(DialogInterface dialogInterface) {
        onProgressShown();
    }

    /**
     * The file is a temporary copy only under scoped storage; otherwise it is the saved video
     * itself and must survive the dismiss that follows success.
     */
    private void deleteFileAndStop(File file, DialogInterface dialogInterface) {
        if (MediaUtils.isScopedStorage()) {
            file.delete();
        }
        onProgressDismissed();
    }

    public final void scanAndInsert(VideoDetail videoDetail) {
        // Under scoped storage copyToMediaStore has already written the row, so no scan is needed.
        if (MediaUtils.isScopedStorage()) {
            postSaveSuccess();
        }
        else {
            MediaScannerConnection.scanFile(this, new String[]{
                    videoDetail.getPath()}, null, (path, uri) ->
                            insertScannedVideo(videoDetail, path, uri));
        }
    }

    public final void releaseProgressDialog() {
        if (progressDialog != null) {
            // Cancelling a showing dialog fires its cancel listener and so deletes that save's
            // file; nulling the field makes later callbacks skip their dialog calls.
            if (progressDialog.isShowing()) {
                this.progressDialog.cancel();
            }
            this.progressDialog = null;
        }
    }

    // Copies the trimmed file into the MediaStore, reporting progress in duration units
    public final void copyToMediaStore(File file, VideoDetail videoDetail) {

        // The copy runs off the main thread, while onPreExecute, onProgressUpdate and
        // onPostExecute run on it and are the only parts that touch the dialog.
        new AsyncTask<Void, Integer, VideoDetail>() {
            @Override
            public VideoDetail doInBackground(Void... voids) {
                ContentResolver contentResolver = getContentResolver();
                Uri collectionUri = MediaUtils.isScopedStorage() ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, videoDetail.getDisplayName());
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, videoDetail.getMimeType());
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, StorageDirs.getMoviesDirPath());
                contentValues.put(MediaStore.Video.Media.TITLE, videoDetail.getTitle());
                contentValues.put(MediaStore.Video.Media.ARTIST, getString(R.string.artist_name));
                // Keeps the row hidden from other apps until the copy ends and the flag is cleared
                // below.
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri contentUri = contentResolver.insert(collectionUri, contentValues);

                try {
                    // The id comes from the inserted row's last path segment and is set before the
                    // output stream is opened on videoDetail.getContentUri(). A null row fails
                    // here.
                    videoDetail.setId(Long.parseLong(contentUri.getLastPathSegment()));
                    try (InputStream inputStream = new FileInputStream(file);
                         OutputStream outputStream = contentResolver.openOutputStream(videoDetail.getContentUri())) {
                        // An empty file returns -1 on the first read, so the loop body and its
                        // division by totalSize never run.
                        long totalSize = file.length();
                        long writtenSize = 0;
                        int percent;
                        int readLength;
                        byte[] buffer = new byte[1024];
                        while ((readLength = inputStream.read(buffer)) != -1) {
                            writtenSize += readLength;
                            // Scales the byte fraction to duration units, which match the dialog
                            // max set in onPreExecute: a duration of 10000 with 500000 of 2000000
                            // bytes written gives 10000*500000/2000000 = 2500.
                            percent = (int)(videoDetail.getDuration() * writtenSize/totalSize);
                            publishProgress(percent);
                            outputStream.write(buffer, 0, readLength);
                        }
                    }
                    // Reuses the values object to clear IS_PENDING, which publishes the finished
                    // row.
                    contentValues.clear();
                    contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                    contentResolver.update(contentUri, contentValues, null, null);
                    videoDetail.loadMetadata();
                    return videoDetail;
                } catch (Exception ignore) {
                    // The pending row of a failed copy is removed with its partial file.
                    if (contentUri != null) contentResolver.delete(contentUri, null, null);
                    return null;
                }
            }

            @Override
            public void onPostExecute(VideoDetail outputDetail) {
                if (outputDetail == null) {
                    if (progressDialog != null) {
                        // Cancel rather than dismiss, so the cancel listener runs
                        // onProgressCancelled and deletes the temporary file.
                        progressDialog.cancel();
                    }
                    ToastUtil.showShortResource(R.string.save_failed);
                } else {
                    if (progressDialog != null) {
                        // Dismiss runs deleteFileAndStop, which removes the temporary file now
                        // that its bytes are in the MediaStore.
                        progressDialog.dismiss();
                    }
                    scanAndInsert(outputDetail);
                }
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                if (progressDialog != null) {
                    if (values != null && values.length > 0) {
                        progressDialog.setProgress(values[0]);
                    }
                }
            }

            @Override
            public void onPreExecute() {
                if (progressDialog != null) {
                    progressDialog.setProgress(0);
                    // Resets the bar on the main thread before the copy starts, using the span
                    // length that trimAndSave stored as the duration.
                    progressDialog.setMax((int)videoDetail.getDuration());
                }
            }
        }.execute();
    }

    public final void postSaveSuccess() {
        // Called from scan callbacks and from onPostExecute; posting keeps the dialog, toast and
        // activity switch on the handler's thread.
        handler.post(()-> openStudioAfterSave());
    }

    /**
     * Reads the span from the trimmer and rejects one under 5000, so a start of 2000 and an end of
     * 6500 gives 4500 and is refused; only then are the output file and dialog prepared.
     */
    public final void trimAndSave(VideoDetail videoDetail) {
        int start = trimmerView.getStartPosition();
        int end = trimmerView.getEndPosition();
        int duration = end - start;
        if (duration < 5000) {
            ToastUtil.showLongResource(R.string.too_small_error);
            return;
        }
        // Clears any earlier dialog so the new one is the only dialog the callbacks below update.
        releaseProgressDialog();

        // The output's duration becomes the span length, which copyToMediaStore later uses as the
        // progress max.
        videoDetail.setDuration(duration);

        File saveFile = MediaUtils.isScopedStorage() ? new File(getFilesDir(), "temp." + videoDetail.getExtension()) : videoDetail.getFile();
        // Removes any leftover file with this name before FFmpeg writes it.
        saveFile.delete();

        progressDialog = new ProgressDialogHelper(this);
        progressDialog.setHeader(R.string.progress_dialog_saving);
        progressDialog.setCancelable(false);
        progressDialog.setCancelListener(dialog -> cancelSaveAndDelete(saveFile, dialog));
        progressDialog.setShowListener(dialogInterface -> onSaveDialogShown(dialogInterface));
        progressDialog.setDismissListener(dialogInterface -> deleteFileAndStop(saveFile, dialogInterface));
        progressDialog.setMax(duration);
        // -y overwrites without prompting, -ss and -to cut from start to end given as formatted
        // times, and -c copy copies the streams without re-encoding; the input is the source
        // field, not the output parameter.
        FfmpegCommand command = new FfmpegCommand()
                .addArg("-y")
                .addArg("-i")
                .addArg(this.videoDetail.getPath())
                .addArg("-ss")
                .addArg(MediaUtils.formatTime(Locale.ENGLISH, start, 2))
                .addArg("-to")
                .addArg(MediaUtils.formatTime(Locale.ENGLISH, end, 2))
                .addArg("-c")
                .addArg("copy")
                .addArg(saveFile.getPath());
        runFfmpegCommand(command.getArgs(), new FfmpegCallback() {
            @Override
            public void onFailure() {
                ToastUtil.showShortResource(R.string.save_failed);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }

            }

            @Override
            public void onSuccess() {
                // The scoped-storage temporary file still has to reach the MediaStore, while the
                // direct path only needs a scan.
                if (MediaUtils.isScopedStorage()) {
                    copyToMediaStore(saveFile, videoDetail);
                }
                else {
                    scanAndInsert(videoDetail);
                }
            }

            @Override
            public void onProgress(String message) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    int percent = BaseActivity.parseProgress(message);
                    // A parsed value of zero or less leaves the bar unchanged.
                    if (percent > 0) {
                        progressDialog.setProgress(percent);
                    }
                }
            }

            @Override
            public void onCancel() {
                ToastUtil.showShortResource(R.string.save_cancel);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            @Override
            public void onStart() {
                if (progressDialog != null) {
                    // The dialog appears only once FFmpeg starts, and its show listener then calls
                    // onProgressShown.
                    progressDialog.show();
                }
            }
        });
    }

    @Override
    public void onVideoReady() {
        if (this.saveMenuItem != null) {
            this.saveMenuItem.setVisible(true);
        }
        videoReady = true;
    }

    @Override
    public void onVideoError(int what, int extra) {
        ToastUtil.showShortResource(R.string.alert_title_failure);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 13 is the request code used for VideoSelector in onCreate; any other result code, such
        // as backing out, closes the activity because there is nothing to edit.
        if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                videoDetail = intent.getParcelableExtra("extra_video_detail");
                trimmerView.setOnVideoListener(this);
                trimmerView.setVideoURI(videoDetail.getContentUri());
            } else {
                finish();
            }

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cutter);
        trimmerView = findViewById(R.id.time_line);
        this.startActivityForResult(new Intent(this, VideoSelector.class), 13);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // Hidden until the trimmer reports the video ready, so saving cannot start before
        // videoDetail and the trimmer are set.
        saveMenuItem.setVisible(videoReady);
        return true;
    }

    @Override
    public void onDestroy() {
        releaseProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Pauses playback while naming; the name dialog defaults to the source title plus "
            // cut" and passes the chosen output detail to onOutputNameChosen.
            trimmerView.pauseVideo();
            new FileNameDialog(this, ".mp4")
                    .setDefaultName(videoDetail.getTitle() + " cut")
                    .setCallback(object -> onOutputNameChosen(object))
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
