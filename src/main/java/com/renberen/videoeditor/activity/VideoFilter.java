/*
 * Lets the user pick a video, preview it with a live GL filter chosen from a list, then re-encode
 * it with the matching compose effect and save it as a new video. The picker result fills
 * videoDetail, and until it arrives the seek bar stays disabled and the save item hidden. Saving
 * runs in order: name dialog, applyFilterAndSave starting Mp4Composer, then either a copy into
 * MediaStore (scoped storage) or a media scan, and last a posted hop to the studio screen. All of
 * these steps share one progress dialog field and one main-thread Handler, which also drives the
 * once-a-second playback position updater.
 */
package com.renberen.videoeditor.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import listener.FilterSelectionListener;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.renberen.epf.FilterVideoView;
import com.renberen.mp4compose.composer.Mp4Composer;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;

import app.media.AudioFocusHelper;
import app.media.StorageDirs;
import app.media.ToastUtil;

import app.adapter.ProgressDialogHelper;
import app.adapter.FilterAdapter;
import app.adapter.FileNameDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import glfilter.BilateralFilter;
import glfilter.BoxBlurFilter;
import glfilter.BulgeDistortionFilter;
import glfilter.CgacColorspaceFilter;
import glfilter.GaussianFilter;
import glfilter.GrayScaleFilter;
import glfilter.HazeFilter;
import glfilter.InvertFilter;
import glfilter.MonochromeFilter;
import glfilter.SepiaFilter;
import glfilter.SharpFilter;
import glfilter.SphereRefractionFilter;
import glfilter.VignetteFilter;
import glfilter.PassThroughFilter;

import composefilter.BilateralEffect;
import composefilter.BoxBlurEffect;
import composefilter.BulgeDistortionEffect;
import composefilter.CgacColorspaceEffect;
import composefilter.GaussianEffect;
import composefilter.GrayScaleEffect;
import composefilter.HazeEffect;
import composefilter.InvertEffect;
import composefilter.MonochromeEffect;
import composefilter.SepiaEffect;
import composefilter.SharpEffect;
import composefilter.SphereRefractionEffect;
import composefilter.VignetteEffect;
import composefilter.VideoFilterEffect;

import util.MediaUtils;

public class VideoFilter extends BaseActivity implements FilterVideoView.OnCompletionListener, FilterVideoView.OnErrorListener,
        SeekBar.OnSeekBarChangeListener, AudioManager.OnAudioFocusChangeListener, FilterSelectionListener {

    public RecyclerView filterRecycler;
    public FilterAdapter filterAdapter;
    public TextView positionText;
    public TextView durationText;
    public SeekBar seekBar;
    /**
     * Null until onCreateOptionsMenu runs, which can be before or after the picked video arrives,
     * so every other use checks it first.
     */
    public MenuItem saveMenuItem;
    public ImageView playButton;
    public FilterVideoView videoView;
    public AudioFocusHelper audioFocusHelper;
    /**
     * The source video from the picker. It is null until onActivityResult stores it, and
     * applyFilterAndSave reads its path and duration.
     */
    public VideoDetail videoDetail;
    /**
     * The one save-progress dialog. resetSaveDialog cancels and clears it, and the composer and
     * copy callbacks only touch it after a null check.
     */
    public ProgressDialogHelper progressDialog;
    /**
     * Made during field initialisation on the thread that builds the activity, so posted work such
     * as navigateToStudio runs on the main thread whatever thread posts it.
     */
    public final Handler handler = new Handler();
    /**
     * Copies the player position into the label and seek bar, then reposts itself every 1000 ms.
     * It stops only when someone calls removeCallbacks, so each start path removes it before
     * posting again.
     */
    public final Runnable progressUpdater = new Runnable() {
        public void run() {
            positionText.setText(MediaUtils.formatDuration(videoView.getCurrentPosition()));
            seekBar.setProgress((int) videoView.getCurrentPosition());
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Callback from MediaScannerConnection for the non-scoped save path. newFilePath is the
     * scanned path, and newFileUri is the media row the scanner made, if any.
     */
    private void insertMediaRecord(VideoDetail videoFile, String newFilePath, Uri newFileUri) {
        ContentResolver resolver = getContentResolver();
        // The scanner did not register the file, so add the record by hand
        if (newFileUri == null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.TITLE, videoFile.getTitle());
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getDisplayName());
            contentValues.put(MediaStore.Video.Media.ARTIST, videoFile.getArtist());
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, videoFile.getMimeType());
            contentValues.put(MediaStore.Video.Media.DATA, newFilePath);

            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            resolver.insert(videoUri, contentValues);
        }
        // Navigation goes ahead whether the row came from the scanner or from the insert above.
        // The insert result is not checked.
        openStudioLater();
    }

    /**
     * Click handler for the play/pause frame. Pausing shows the play icon and gives up audio
     * focus. Playing hides the icon, asks for focus and restarts the position updater.
     */
    private void togglePlayPause(View view) {
        // Removing first means the play branch never leaves two copies of the updater posted.
        handler.removeCallbacks(progressUpdater);
        if (videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
            audioFocusHelper.abandonFocus();
            videoView.pause();
        } else {
            playButton.setVisibility(View.GONE);
            audioFocusHelper.requestFocus();
            videoView.play();
            handler.post(progressUpdater);
        }
    }

    /**
     * FileNameDialog hands back an Object. It is cast to VideoDetail, which describes the output
     * file the user named.
     */
    private void applyFilterCallback(VideoFilterEffect effect, Object result) {
        applyFilterAndSave(effect, (VideoDetail) result);
    }

    /**
     * Final step of a save, reached only through openStudioLater. It closes the dialog, shows the
     * success toast, opens MyStudio and finishes this activity so Back does not return here.
     */
    private void navigateToStudio() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastUtil.showShortResource(R.string.save_success_message);
        Intent intent = new Intent(VideoFilter.this, MyStudio.class);
        startActivity(intent);
        finish();
    }

    /**
     * Wired as the progress dialog's cancel listener. The dialog argument is not used, only the
     * composer captured when the save started.
     */
    public static void cancelComposition(Mp4Composer composer, DialogInterface dialog) {
        composer.cancel();
    }

    private void onSaveDialogShown(DialogInterface dialog) {
        onProgressShown();
    }

    private void onSaveDialogDismissed(DialogInterface dialog) {
        onProgressDismissed();
    }

    /**
     * At the end of playback it rewinds to 0 and drops audio focus, so the next tap on play starts
     * from the beginning. The position updater is not removed here.
     */
    @Override
    public void onCompletion(ExoPlayer mediaPlayer) {
        playButton.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        audioFocusHelper.abandonFocus();
        seekBar.setProgress(0);
    }

    @Override
    public void onError(ExoPlayer mediaPlayer, ExoPlaybackException e) {
        ToastUtil.showShortResource(R.string.alert_title_failure);
    }

    /**
     * Adapter positions 1 to 13 each map to one preview filter. Position 0 and any other value
     * fall to PassThroughFilter, so the preview shows the video unfiltered.
     */
    @Override
    public void onFilterSelected(int position) {
        switch (position) {
            case 1:
                videoView.setGlFilter(new BilateralFilter());
                break;
            case 2:
                videoView.setGlFilter(new BoxBlurFilter());
                break;
            case 3:
                videoView.setGlFilter(new BulgeDistortionFilter());
                break;
            case 4:
                videoView.setGlFilter(new CgacColorspaceFilter());
                break;
            case 5:
                videoView.setGlFilter(new GaussianFilter());
                break;
            case 6:
                videoView.setGlFilter(new GrayScaleFilter());
                break;
            case 7:
                videoView.setGlFilter(new HazeFilter());
                break;
            case 8:
                videoView.setGlFilter(new InvertFilter());
                break;
            case 9:
                videoView.setGlFilter(new MonochromeFilter());
                break;
            case 10:
                videoView.setGlFilter(new SepiaFilter());
                break;
            case 11:
                SharpFilter sharpFilter = new SharpFilter();
                sharpFilter.setSharpness(4.0f);
                videoView.setGlFilter(sharpFilter);
                break;
            case 12:
                videoView.setGlFilter(new SphereRefractionFilter());
                break;
            case 13:
                videoView.setGlFilter(new VignetteFilter());
                break;
            default:
                videoView.setGlFilter(new PassThroughFilter());
                break;
        }
        // The save action is offered only when a real filter is chosen. For example, position 0
        // hides it and position 6 (gray scale) shows it.
        if (saveMenuItem != null) {
            saveMenuItem.setVisible(position != 0);
        }
    }

    /**
     * Posting rather than calling directly lets scanner or background callbacks finish the save on
     * the main thread.
     */
    public final void openStudioLater() {
        handler.post(VideoFilter.this::navigateToStudio);
    }

    /**
     * Stops any playback, sets up the save dialog and starts an asynchronous encode of
     * videoDetail's file through filterEffect. The Mp4Composer listener then routes completion to
     * writeToMediaStore or scanAndRegister.
     */
    public final void applyFilterAndSave(VideoFilterEffect filterEffect, VideoDetail file) {
        if (videoView.isPlaying()) {
            handler.removeCallbacks(progressUpdater);
            playButton.setVisibility(View.VISIBLE);
            audioFocusHelper.abandonFocus();
            videoView.stop();
            videoView.seekTo(0);
        }
        seekBar.setProgress(0);
        // The target gets the source duration because writeToMediaStore later uses it to scale its
        // progress and set the dialog maximum.
        file.setDuration(videoDetail.getDuration());
        File outputFile;

        // With scoped storage the result is encoded into app storage first and copied to MediaStore afterwards
        if (MediaUtils.isScopedStorage()) {
            // Every scoped save reuses the same temp name, for example temp.mp4 for an mp4 target.
            outputFile = new File(getFilesDir(), "temp" + "." + file.getExtension());
        } else {
            outputFile = file.getFile();
        }
        // Clears a leftover file from an earlier run, or an existing target, before the composer
        // writes to that path.
        outputFile.delete();

        Mp4Composer composer = new Mp4Composer(videoDetail.getPath(), outputFile.getPath())
                .filter(filterEffect)
                .listener(new Mp4Composer.Listener() {
                    // Called on the UI thread through onProgress. The dialog maximum is the
                    // duration, so the fraction is scaled to it: 0.25 of a 60000 ms video sets
                    // progress to 15000.
                    private void updateProgress(double progress) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress((int) (progress * videoDetail.getDuration()));
                        }
                    }

                    @Override
                    public void onProgress(double progress) {
                        // The composer reports from its own thread, and dialog views may only be
                        // changed on the UI thread.
                        runOnUiThread(() -> updateProgress(progress));
                    }

                    @Override
                    public void onCanceled() {
                        // A cancelled encode leaves no partial output behind.
                        outputFile.delete();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        outputFile.delete();
                        // Cancels and clears the dialog at once, so a later save builds a new one.
                        resetSaveDialog();
                        // Called on the composer's thread, which has no looper to show a toast.
                        runOnUiThread(() -> ToastUtil.showShortResource(R.string.save_failed));
                    }

                    @Override
                    public void onCompleted() {
                        // Under scoped storage the temp file still has to be copied into
                        // MediaStore. Otherwise the output is already at its final path and only
                        // needs scanning. The copy's task touches the dialog, so it starts on
                        // the UI thread rather than the composer's.
                        if (MediaUtils.isScopedStorage()) {
                            runOnUiThread(() -> writeToMediaStore(outputFile, file));
                        } else {
                            scanAndRegister(file);
                        }
                    }
                });
        // Drops any dialog left over from an earlier save before making the new one.
        resetSaveDialog();
        progressDialog = new ProgressDialogHelper(this);
        progressDialog.setHeader(R.string.progress_dialog_saving);
        progressDialog.setCancelable(false);
        // The dialog is set not cancelable by the user, so this listener runs when the code
        // cancels it, as resetSaveDialog does.
        progressDialog.setCancelListener(dialog -> cancelComposition(composer, dialog));
        progressDialog.setShowListener(this::onSaveDialogShown);
        progressDialog.setDismissListener(this::onSaveDialogDismissed);
        // The dialog counts in milliseconds of the source video, matching updateProgress.
        progressDialog.setMax((int) videoDetail.getDuration());
        // The encode starts before the dialog shows. Early progress callbacks are skipped by the
        // isShowing check.
        composer.start();
        progressDialog.show();
    }

    /**
     * Under scoped storage the MediaStore row was already written by writeToMediaStore, so only
     * navigation is left. Otherwise the finished file is scanned so the gallery sees it, and
     * insertMediaRecord runs with the scanner's result.
     */
    public final void scanAndRegister(VideoDetail outputFile) {
        if (MediaUtils.isScopedStorage()) {
            openStudioLater();
        } else {
            MediaScannerConnection.scanFile(VideoFilter.this, new String[]{outputFile.getPath()}, null,
                    (String path, Uri newFileUri) -> insertMediaRecord(outputFile, path, newFileUri));
        }
    }

    /**
     * Cancels the dialog if it is showing and always clears the field. This is safe to call when
     * no save is running.
     */
    public final void resetSaveDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    /**
     * Copies the encoded temp file into a new MediaStore video row on a background thread.
     * onPostExecute then either reports failure or hands the saved file to scanAndRegister.
     */
    public final void writeToMediaStore(File tempStorage, VideoDetail outputFile) {
        new AsyncTask<Void, Integer, VideoDetail>() {
            @Override
            protected VideoDetail doInBackground(Void... none) {
                ContentResolver resolver = getContentResolver();
                // Picks the primary-volume collection under scoped storage and the older external
                // collection otherwise.
                Uri mediaStore = MediaUtils.isScopedStorage() ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentValues details = new ContentValues();
                details.put(MediaStore.Video.Media.DISPLAY_NAME, outputFile.getDisplayName());
                details.put(MediaStore.Video.Media.MIME_TYPE, outputFile.getMimeType());
                details.put(MediaStore.Video.Media.RELATIVE_PATH, StorageDirs.getMoviesDirPath());
                details.put(MediaStore.Video.Media.TITLE, outputFile.getTitle());
                details.put(MediaStore.Video.Media.ARTIST, getString(R.string.artist_name));
                // The row is inserted as pending so other apps do not see a half-written video. It
                // is cleared to 0 once the copy ends.
                details.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri fileUri = resolver.insert(mediaStore, details);

                try {
                    // The id has to be stored on outputFile before openOutputStream reads
                    // outputFile.getContentUri() below. A null row Uri fails the save here, inside
                    // the try.
                    outputFile.setId(Long.parseLong(fileUri.getLastPathSegment()));
                    try (InputStream input = new FileInputStream(tempStorage);
                         OutputStream output = resolver.openOutputStream(outputFile.getContentUri())) {
                        // Progress is bytes copied scaled to the duration. A 2048000-byte file
                        // with 512000 bytes done and a 60000 ms duration publishes 15000.
                        long fileSize = tempStorage.length();
                        byte[] data = new byte[1024];
                        long progress = 0;
                        int completeCount;
                        // Copy the temp file, reporting progress scaled to the video duration
                        while ((completeCount = input.read(data)) != -1) {
                            progress += completeCount;
                            publishProgress((int) ((progress * outputFile.getDuration()) / fileSize));
                            output.write(data, 0, completeCount);
                        }
                    }
                    // Reuses the values object so the update only flips the pending flag and
                    // leaves the other columns as inserted.
                    details.clear();
                    details.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(fileUri, details, null, null);
                    outputFile.loadMetadata();
                    return outputFile;
                } catch (Exception e) {
                    // Any failure in the insert or the copy returns null. onPostExecute then
                    // cancels the dialog and shows the failure toast. The pending row goes with
                    // its partial file.
                    if (fileUri != null) resolver.delete(fileUri, null, null);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(VideoDetail result) {
                // A null result is the failure signal from doInBackground. On success the dialog
                // is dismissed and the studio hop follows through scanAndRegister.
                if (result == null) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    ToastUtil.showShortResource(R.string.save_failed);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    scanAndRegister(result);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Guards against a dialog already cleared by resetSaveDialog and against an empty
                // progress array.
                if (progressDialog != null && values != null && values.length > 0) {
                    progressDialog.setProgress(values[0]);
                }
            }

            @Override
            protected void onPreExecute() {
                // Restarts the bar for the copy phase. The maximum is the duration copied onto the
                // target in applyFilterAndSave.
                if (progressDialog != null) {
                    progressDialog.setProgress(0);
                    progressDialog.setMax((int) outputFile.getDuration());
                }
            }
        }.execute();
    }

    /**
     * Receives the pick started in onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13 is the request code passed to startActivityForResult in onCreate.
        if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                videoDetail = data.getParcelableExtra("extra_video_detail");
                videoView.setVideoURI(videoDetail.getContentUri());
                videoView.requestFocus();
                durationText.setText(MediaUtils.formatDuration(videoDetail.getDuration()));
                if (saveMenuItem != null) {
                    // Refreshes the save item, because the menu may have been built while
                    // videoDetail was still null.
                    saveMenuItem.setVisible(filterAdapter.getSelectedPosition() != 0);
                }
                // The seek bar is enabled only now, once there is a duration to use as its
                // maximum.
                seekBar.setEnabled(true);
                seekBar.setMax((int) videoDetail.getDuration());
            } else {
                // Without a picked video the screen has nothing to edit, so it closes.
                finish();
            }
        }
    }

    /**
     * Negative focus changes are the loss kinds: permanent, transient and can-duck. Any of them
     * pauses playback the same way the pause button does.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange < 0) {
            if (videoView.isPlaying()) {
                handler.removeCallbacks(progressUpdater);
                playButton.setVisibility(View.VISIBLE);
                audioFocusHelper.abandonFocus();
                videoView.pause();
            }
        }
    }

    /**
     * Binds the views and listeners, then at once opens VideoSelector. Playback and saving wait
     * until onActivityResult supplies the video.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_filter);

        filterRecycler = findViewById(R.id.rv_filter);
        durationText = findViewById(R.id.tv_video_duration);
        positionText = findViewById(R.id.tv_video_position);
        seekBar = findViewById(R.id.sb_video);
        videoView = findViewById(R.id.video_loader);
        playButton = findViewById(R.id.iv_video_play);
        audioFocusHelper = new AudioFocusHelper(VideoFilter.this, this, handler);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        // Stays disabled until a video with a known duration is loaded.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(this);
        filterAdapter = new FilterAdapter(this);
        filterAdapter.setListener(this);
        filterRecycler.setAdapter(filterAdapter);
        filterRecycler.setHasFixedSize(true);
        findViewById(R.id.fl_play_pause).setOnClickListener(VideoFilter.this::togglePlayPause);

        startActivityForResult(new Intent(this, VideoSelector.class), 13);
    }

    /**
     * Hidden unless a video is loaded and a filter other than position 0 is selected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        saveMenuItem.setVisible(videoDetail != null && filterAdapter.getSelectedPosition() != 0);
        return true;
    }

    @Override
    public void onDestroy() {
        // Tears down the save dialog before the activity goes away. Its cancel listener also stops
        // any running composition. The progress updater reposts itself, so it stops here too.
        resetSaveDialog();
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    /**
     * Maps the selected position to the compose effect matching the preview filter, with a name
     * suffix. It then asks for a file name and saves through applyFilterCallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            final VideoFilterEffect effect;
            String suffix;
            switch (filterAdapter.getSelectedPosition()) {
                case 1:
                    effect = new BilateralEffect();
                    suffix = "Bilateral";
                    break;
                case 2:
                    effect = new BoxBlurEffect();
                    suffix = "Box Blur";
                    break;
                case 3:
                    effect = new BulgeDistortionEffect();
                    suffix = "Bulge Distortion";
                    break;
                case 4:
                    effect = new CgacColorspaceEffect();
                    suffix = "CGAC Colorspace";
                    break;
                case 5:
                    effect = new GaussianEffect();
                    suffix = "Gaussian Filter";
                    break;
                case 6:
                    effect = new GrayScaleEffect();
                    suffix = "Gray Scale";
                    break;
                case 7:
                    effect = new HazeEffect();
                    suffix = "Haze";
                    break;
                case 8:
                    effect = new InvertEffect();
                    suffix = "Invert";
                    break;
                case 9:
                    effect = new MonochromeEffect();
                    suffix = "Monochrome";
                    break;
                case 10:
                    effect = new SepiaEffect();
                    suffix = "Sepia";
                    break;
                case 11:
                    effect = new SharpEffect();
                    suffix = "Sharp";
                    break;
                case 12:
                    effect = new SphereRefractionEffect();
                    suffix = "Sphere Refraction";
                    break;
                case 13:
                    effect = new VignetteEffect();
                    suffix = "Vignette";
                    break;
                // Position 0 or any unmapped position only shows a prompt to choose a filter, and
                // no dialog opens.
                default:
                    ToastUtil.showShortResource(R.string.msg_select_filter);

                    return true;
            }

            // The suggested name is the title plus the suffix. A title of "Trip" with position 6
            // gives "Trip - Gray Scale", with the .mp4 extension passed to the dialog.
            new FileNameDialog(VideoFilter.this, ".mp4").setDefaultName(videoDetail.getTitle() + " - " + suffix)
                    .setCallback(result -> applyFilterCallback(effect, result)).show();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the video view before the activity's own pause handling. onResume reverses the order.
     */
    @Override
    public void onPause() {
        videoView.onPause();
        super.onPause();
    }

    /**
     * Only user drags update the label. Programmatic updates from progressUpdater already set it
     * themselves.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            positionText.setText(MediaUtils.formatDuration(progress));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.onResume();
    }

    /**
     * Stops the updater while the thumb is held, so it cannot pull the thumb back to the playing
     * position.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Seeks to where the thumb was released, and restarts the updater only if the video is still
     * playing.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        videoView.seekTo(seekBar.getProgress());
        if (videoView.isPlaying()) {
            handler.post(progressUpdater);
        }
    }
}
