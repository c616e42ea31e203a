/*
 * Lets the user pick a video, preview it with flips and quarter turns applied to the view, and
 * export that transform through an ffmpeg filter chain. onCreate opens VideoSelector at once,
 * onActivityResult loads the chosen file, and onPrepared enables seeking and the save item. The
 * view's scaleX, scaleY and rotation are the only record of the transform; they are read back to
 * show the save item, name the output and build the filter. Saving runs from the file name dialog
 * to startExport, to ffmpeg, then to copyToMediaStore (scoped storage) or a media scan, ending in
 * onSaveSucceeded. The shared handler runs both the once-a-second progress updater and that final
 * step.
 */
package com.renberen.videoeditor.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;
import com.renberen.widget.TextureVideoView;

import app.adapter.FileNameDialog;
import app.adapter.ProgressDialogHelper;
import listener.FfmpegCallback;
import app.media.AudioFocusHelper;
import app.media.FfmpegCommand;
import app.media.StorageDirs;
import app.media.ToastUtil;
import util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Registers itself in onCreate as the player's error, prepared and completion listener, the audio
 * focus listener and the seek bar listener.
 */
public class VideoRotation
    extends BaseActivity
    implements MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    AudioManager.OnAudioFocusChangeListener,
    SeekBar.OnSeekBarChangeListener {

  // player controller parts
  public TextView durationView;
  public TextView positionView;
  public SeekBar seekBar;
  public TextureVideoView videoView;
  public ImageView playIcon;

  // player state
  public boolean prepared;
  public AudioFocusHelper audioFocusHelper;
  /**
   * Created on the main thread at construction, so everything posted to it runs there; it is
   * shared by progressUpdater, the audio focus helper and finishSaveLater.
   */
  public final Handler handler = new Handler();

  // operations parts
  public MenuItem saveMenuItem;

  // current file
  public VideoDetail videoDetail;

  // saving
  public ProgressDialogHelper saveDialog;

  /**
   * The seek bar stays disabled until onPrepared gives it the duration as its maximum.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_rotation);
    durationView = findViewById(R.id.tv_video_duration);
    positionView = findViewById(R.id.tv_video_position);
    seekBar = findViewById(R.id.sb_video);
    videoView = findViewById(R.id.video_loader);
    playIcon = findViewById(R.id.iv_video_play);
    audioFocusHelper = new AudioFocusHelper(this, this, handler);
    videoView.setOnErrorListener(this);
    videoView.setOnPreparedListener(this);
    videoView.setOnCompletionListener(this);
    seekBar.setEnabled(false);
    seekBar.setOnSeekBarChangeListener(this);

    View.OnClickListener clickListener = this::onToolClick;
    findViewById(R.id.btn_flip_vertical).setOnClickListener(clickListener);
    findViewById(R.id.btn_flip_horizontal).setOnClickListener(clickListener);
    findViewById(R.id.btn_rotate_90).setOnClickListener(clickListener);
    findViewById(R.id.btn_reset).setOnClickListener(clickListener);
    findViewById(R.id.fl_play_pause).setOnClickListener(this::togglePlayPause);
    // Request code 13 is matched in onActivityResult; if the selector returns anything but
    // RESULT_OK, this screen finishes.
    startActivityForResult(new Intent(this, VideoSelector.class), 13);
  }

  /**
   * Reposts itself every 1000 ms until removed from the handler; the seek bar maximum is the
   * duration, so the current position in ms maps straight to progress.
   */
  public final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      positionView.setText(MediaUtils.formatDuration(videoView.getCurrentPosition()));
      seekBar.setProgress(videoView.getCurrentPosition());
      handler.postDelayed(this, 1000);
    }
  };

  /**
   * The vertical-flip button toggles scaleX and the horizontal-flip button toggles scaleY, each
   * between 1 and -1. The export filter follows the scale values, not the button names.
   */
  private void onToolClick(View view) {
    switch (view.getId()) {
      case R.id.btn_flip_vertical:
        videoView.setScaleX(videoView.getScaleX() == 1 ? -1 : 1);
        ToastUtil.showShortResource(R.string.flip_vertical);
        break;

      case R.id.btn_flip_horizontal:
        videoView.setScaleY(videoView.getScaleY() == 1 ? -1 : 1);
        ToastUtil.showShortResource(R.string.flip_horizontal);
        break;

      case R.id.btn_rotate_90:
        // Rotation steps 0, 90, 180, 270 and then wraps to 0 rather than 360, so getRotation()/90
        // in startExport stays between 0 and 3.
        videoView.setRotation(videoView.getRotation() == 270 ? 0 : videoView.getRotation() + 90);
        ToastUtil.showShort(getString(R.string.rotate) + " " + Math.round(videoView.getRotation())
            + "º");
        break;

      case R.id.btn_reset:
        videoView.setRotation(0);
        videoView.setScaleX(1);
        videoView.setScaleY(1);
        ToastUtil.showShortResource(R.string.reset);
        break;
    }

    // The save item is null until the menu is created; once it exists, it is shown only while some
    // transform differs from the identity.
    if (saveMenuItem != null) {
      saveMenuItem.setVisible(
          videoView.getRotation() != 0 ||
              videoView.getScaleX() == -1 ||
              videoView.getScaleY() == -1);
    }
  }

  /**
   * The updater is removed first, so starting playback never leaves two copies of it posted.
   */
  private void togglePlayPause(View view) {
    handler.removeCallbacks(progressUpdater);
    if (videoView.isPlaying()) {
      playIcon.setVisibility(View.VISIBLE);
      audioFocusHelper.abandonFocus();
      videoView.pause();
    } else {
      playIcon.setVisibility(View.GONE);
      audioFocusHelper.requestFocus();
      videoView.start();
      handler.post(progressUpdater);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_save, menu);
    saveMenuItem = menu.findItem(R.id.action_save);
    // Also needs prepared, so the item stays hidden until the player is ready; onPrepared
    // re-checks it in case the menu was built first.
    saveMenuItem.setVisible(
        prepared && (videoView.getRotation() != 0 || videoView.getScaleX() == -1 ||
            videoView.getScaleY() == -1));
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_save) {
      // The default name appends the rounded scaleX, scaleY and rotation with no separators; for
      // example title "clip" with scaleX -1, scaleY 1 and rotation 90 gives "clip -1190".
      new FileNameDialog(this,".mp4")
          .setDefaultName(videoDetail.getTitle() + " " +
              Math.round(videoView.getScaleX()) +
              Math.round(videoView.getScaleY()) +
              Math.round(videoView.getRotation()))
          .setCallback(this::onFileNameEntered)
          .show();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Does nothing if the transforms were reset while the dialog was open. Otherwise playback is
   * stopped and the seek bar rewound, and the dialog result is cast to the output VideoDetail for
   * startExport.
   */
  private void onFileNameEntered(Object result) {
    if (videoView.getRotation() != 0 || videoView.getScaleX() == -1 ||
        videoView.getScaleY() == -1) {
      if (videoView.isPlaying()) {
        handler.removeCallbacks(progressUpdater);
        playIcon.setVisibility(View.VISIBLE);
        audioFocusHelper.abandonFocus();
        videoView.stopPlayback();
        videoView.seekTo(0);
      }
      seekBar.setProgress(0);
      startExport((VideoDetail) result);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 13) {
      if (resultCode == RESULT_OK) {
        // The extra key must match the one VideoSelector puts in its result intent.
        videoDetail = data.getParcelableExtra("extra_video_detail");
        videoView.setVideoPath(videoDetail.getPath());
        videoView.requestFocus();
        durationView.setText(MediaUtils.formatDuration(videoDetail.getDuration()));
      } else {
        finish();
      }
    }
  }

  /**
   * Returning true marks the error as handled, so the player does not also call onCompletion.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    ToastUtil.showShortResource(R.string.alert_title_failure);
    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (saveMenuItem != null) {
      saveMenuItem.setVisible(videoView.getRotation() != 0 || videoView.getScaleX() == -1 ||
          videoView.getScaleY() == -1);
    }
    prepared = true;
    seekBar.setEnabled(true);
    // Progress is measured in ms, the same unit progressUpdater and onStopTrackingTouch use.
    seekBar.setMax(mp.getDuration());
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Negative values are the focus-loss codes, including transient loss and ducking; any of them
    // pauses playback.
    if (focusChange < 0 && videoView.isPlaying()) {
      handler.removeCallbacks(progressUpdater);
      playIcon.setVisibility(View.VISIBLE);
      audioFocusHelper.abandonFocus();
      videoView.pause();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only drags update the label here; progressUpdater already sets the text when it moves the
    // bar itself.
    if (fromUser) {
      positionView.setText(MediaUtils.formatDuration(progress));
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // The updater stops during a drag so it does not pull the thumb back to the playing position.
    handler.removeCallbacks(progressUpdater);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    int progress = seekBar.getProgress();
    videoView.seekTo(progress);
    // Position updates resume only if the video is still playing after the seek.
    if (videoView.isPlaying()) {
      handler.post(progressUpdater);
    }
  }

  /**
   * Rewinds and shows the play icon again so the next tap restarts from the beginning.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    playIcon.setVisibility(View.VISIBLE);
    videoView.seekTo(0);
    audioFocusHelper.abandonFocus();
    seekBar.setProgress(0);
  }

  @Override
  public void onDestroy() {
    // The progress updater reposts itself, so it is stopped with the screen.
    handler.removeCallbacks(progressUpdater);
    // Cancels a save dialog that is still showing, which runs its cancel listener and deletes the
    // output file.
    releaseSaveDialog();
    super.onDestroy();
  }

  /**
   * Ends the flow by opening MyStudio and closing this screen.
   */
  private void onSaveSucceeded() {
    if (saveDialog != null) {
      saveDialog.dismiss();
    }
    ToastUtil.showShortResource(R.string.save_success_message);
    startActivity(new Intent(this, MyStudio.class));
    finish();
  }

  private void onSaveCancelled(File output, DialogInterface dialog) {
    onProgressCancelled();
    output.delete();
  }

  private void onSaveDialogShown(DialogInterface dialog) {
    onProgressShown();
  }

  /**
   * Under scoped storage the output is only the temporary copy in app storage, so it is deleted
   * once the dialog closes, whether the copy succeeded or not.
   */
  private void onSaveDialogDismissed(File output, DialogInterface dialog) {
    if (MediaUtils.isScopedStorage()) {
      //noinspection ResultOfMethodCallIgnored
      output.delete();
    }
    onProgressDismissed();
  }

  /**
   * Under scoped storage, copyToMediaStore has already created the MediaStore row, so only the
   * finish is scheduled. Otherwise the file is scanned so the gallery can see it.
   */
  public final void scanMedia(VideoDetail videoDetail) {
    if (MediaUtils.isScopedStorage()) {
      finishSaveLater();
    } else {
      MediaScannerConnection.scanFile(this,
          new String[]{videoDetail.getPath()}, null,
          (path, uri) -> insertVideoRecord(videoDetail, path, uri));
    }
  }

  /**
   * A null uri means the scan did not index the file, so a row is inserted by hand from the
   * output's metadata. finishSaveLater moves the final step onto the handler's thread.
   */
  private void insertVideoRecord(VideoDetail videoDetail, String path, Uri uri) {
    if (uri == null) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Video.Media.TITLE, videoDetail.getTitle());
      values.put(MediaStore.Video.Media.DISPLAY_NAME, videoDetail.getDisplayName());
      values.put(MediaStore.Video.Media.ARTIST, videoDetail.getArtist());
      values.put(MediaStore.Video.Media.MIME_TYPE, videoDetail.getMimeType());
      values.put(MediaStore.Video.Media.DATA, path);
      getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
    finishSaveLater();
  }

  public final void releaseSaveDialog() {
    if (saveDialog != null) {
      if (saveDialog.isShowing()) {
        saveDialog.cancel();
      }
      saveDialog = null;
    }
  }

  /**
   * Copies the temporary export into a new MediaStore row on a background thread, then hands the
   * result to scanMedia or reports a failure.
   */
  public final void copyToMediaStore(final File inputFile, final VideoDetail videoDetail) {
    new AsyncTask<Void, Integer, VideoDetail>() {
      @Override
      public VideoDetail doInBackground(Void... voids) {
        ContentResolver resolver = getContentResolver();
        Uri contentUri;
        if (MediaUtils.isScopedStorage()) {
          contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoDetail.getDisplayName());
        values.put(MediaStore.Video.Media.MIME_TYPE, videoDetail.getMimeType());
        values.put(MediaStore.Video.Media.RELATIVE_PATH, StorageDirs.getMoviesDirPath());
        values.put(MediaStore.Video.Media.TITLE, videoDetail.getTitle());
        values.put(MediaStore.Video.Media.ARTIST, getString(R.string.artist_name));
        // IS_PENDING 1 keeps the row hidden from other apps until the copy is complete; it is
        // cleared after the stream closes.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri newItem = resolver.insert(contentUri, values);
        try {
          // The new row id is taken from the last path segment of the inserted URI. A null row Uri
          // fails the save here, inside the try.
          videoDetail.setId(Long.parseLong(newItem.getLastPathSegment()));
          try (InputStream input = new FileInputStream(inputFile);
              OutputStream output =
                  resolver.openOutputStream(videoDetail.getContentUri())) {
            long fileLength = inputFile.length();
            long total = 0;
            int count;
            byte[] data = new byte[1024];
            while ((count = input.read(data)) != -1) {
              total += count;
              // Byte progress is scaled to the duration so it matches the dialog maximum set in
              // onPreExecute; for example, duration 60000 with half the file copied gives 30000.
              publishProgress((int) (videoDetail.getDuration() * total / fileLength));
              output.write(data, 0, count);
            }
          }
          values.clear();
          values.put(MediaStore.Video.Media.IS_PENDING, 0);
          resolver.update(newItem, values, null, null);
          videoDetail.loadMetadata();
          return videoDetail;
        } catch (Exception e) {
          // Any failure returns null, and onPostExecute reports null as a failed save. The pending
          // row goes with its partial file.
          if (newItem != null) resolver.delete(newItem, null, null);
          return null;
        }
      }

      @Override
      public void onPostExecute(VideoDetail result) {
        // null means the copy failed: cancelling the dialog runs its cancel listener, which
        // deletes the temporary file.
        if (result == null) {
          if (saveDialog != null) {
            saveDialog.cancel();
          }
          ToastUtil.showShortResource(R.string.save_failed);
        } else {
          if (saveDialog != null) {
            saveDialog.dismiss();
          }
          scanMedia(result);
        }
      }

      @Override
      public void onProgressUpdate(Integer... values) {
        if (saveDialog != null && values != null && values.length > 0) {
          saveDialog.setProgress(values[0]);
        }
      }

      @Override
      public void onPreExecute() {
        if (saveDialog != null) {
          saveDialog.setProgress(0);
          saveDialog.setMax((int) videoDetail.getDuration());
        }
      }
    }.execute();
  }

  public final void finishSaveLater() {
    handler.post(this::onSaveSucceeded);
  }

  /**
   * The parameter is the output file's details and the field this.videoDetail is the source, which
   * is why both appear below.
   */
  public final void startExport(VideoDetail videoDetail) {
    releaseSaveDialog();
    // The output takes the source duration, so the dialog maximum and the MediaStore copy progress
    // use the same scale.
    videoDetail.setDuration(this.videoDetail.getDuration());
    final File file;
    if (MediaUtils.isScopedStorage()) {
      // Under scoped storage ffmpeg writes to a temporary file in app storage, which
      // copyToMediaStore later copies; otherwise it writes straight to the target file.
      file = new File(getFilesDir(), "temp." + videoDetail.getExtension());
    } else {
      file = videoDetail.getFile();
    }
    //noinspection ResultOfMethodCallIgnored
    file.delete();
    saveDialog = new ProgressDialogHelper(this);
    saveDialog.setHeader(R.string.progress_dialog_saving);
    saveDialog.setCancelable(false);
    saveDialog.setCancelListener(dialog -> onSaveCancelled(file, dialog));
    saveDialog.setShowListener(dialog -> onSaveDialogShown(dialog));
    saveDialog.setDismissListener(dialog -> onSaveDialogDismissed(file, dialog));
    saveDialog.setMax((int) this.videoDetail.getDuration());

    StringBuilder filter = new StringBuilder();
    // Each quarter turn becomes one transpose=1, a 90° clockwise turn; for example rotation 270
    // gives "transpose=1,transpose=1,transpose=1".
    int numberOfRotation =
        (int) (videoView.getRotation() == 0 ? 0 : videoView.getRotation() / 90);
    for (int i = 1; i <= numberOfRotation; i++) {
      filter.append(i == numberOfRotation ? "transpose=1" : "transpose=1,");
    }
    if (videoView.getScaleX() == -1) {
      // The view scales before it rotates, so the flips go in front of the transposes, with a
      // comma only before a later filter. For example, rotation 90 with scaleX -1 gives
      // "hflip,transpose=1".
      filter.insert(0, filter.length() == 0 ? "hflip" : "hflip,");
    }
    // vflip is inserted after hflip, so it ends up first; scaleX -1, scaleY -1 and rotation 90
    // give "vflip,hflip,transpose=1".
    if (videoView.getScaleY() == -1) {
      filter.insert(0, filter.length() == 0 ? "vflip" : "vflip,");
    }
    // -y overwrites the output, video is re-encoded with libx264 through the filter chain, and
    // audio is copied unchanged.
    String[] command = new FfmpegCommand()
        .addArg("-y")
        .addArg("-i")
        .addArg(this.videoDetail.getPath())
        .addArg("-vf")
        .addArg(filter.toString())
        .addArg("-c:v")
        .addArg("libx264")
        .addArg("-crf") // range is:
        .addArg("18")   // 0-51,
                        // 0 is the highest quality,
                        // 51 is the lowest quality,
                        // 18 is considered virtually lossless
        .addArg("-preset")
        .addArg("ultrafast") // ultrafast,superfast, veryfast, faster, fast, medium,
                             // slow, slower, veryslow
        .addArg("-c:a")
        .addArg("copy")
        .addArg(file.getPath())
        .getArgs();
    runFfmpegCommand(command, new FfmpegCallback() {
      @Override
      public void onFailure() {
        ToastUtil.showShortResource(R.string.save_failed);
        if (saveDialog != null) {
          saveDialog.cancel();
        }
      }

      @Override
      public void onSuccess() {
        if (MediaUtils.isScopedStorage()) {
          copyToMediaStore(file, videoDetail);
        } else {
          scanMedia(videoDetail);
        }
      }

      @Override
      public void onProgress(String message) {
        if (saveDialog != null && saveDialog.isShowing()) {
          // A parsed time of 0 is skipped, leaving the bar where it was.
          int timeInMillis = parseProgress(message);
          if (timeInMillis != 0) saveDialog.setProgress(timeInMillis);
        }
      }

      @Override
      public void onCancel() {
        ToastUtil.showShortResource(R.string.save_cancel);
        if (saveDialog != null) {
          saveDialog.cancel();
        }
      }

      // The progress dialog appears only once ffmpeg reports that it has started.
      @Override
      public void onStart() {
        if (saveDialog != null) {
          saveDialog.show();
        }
      }
    });
  }
}
