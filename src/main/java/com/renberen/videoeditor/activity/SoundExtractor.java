/*
 * Lets the user pick a video, preview it, and save its audio track in a chosen format. onCreate
 * starts VideoSelector with request 13, the result loads the video into the player, and the save
 * action appears only once the player is prepared. Saving asks for a file name, stops playback and
 * runs ffmpeg to drop the video stream. On scoped storage ffmpeg writes a private temp file that
 * is then copied into MediaStore; otherwise the output file is media-scanned. Both paths end in
 * finishAndOpenStudio. The progressDialog field is shared by the ffmpeg callbacks, the copy task
 * and the finish step, and its listeners decide whether the output file is deleted.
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
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.adapter.FileNameDialog;
import app.adapter.ProgressDialogHelper;
import listener.FfmpegCallback;
import app.media.AudioFocusHelper;
import app.media.FfmpegCommand;
import app.media.StorageDirs;
import app.media.ToastUtil;

import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.SoundDetail;
import com.renberen.videoeditor.model.VideoDetail;
import com.renberen.widget.TextureVideoView;

import util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class SoundExtractor extends BaseActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Refreshes the position label and seek bar from the player, then reposts itself every 1000 ms
     * until removed. Start paths remove any pending copy before posting, so only one chain runs at
     * a time.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            positionText.setText(MediaUtils.formatDuration(videoView.getCurrentPosition()));
            seekBar.setProgress(videoView.getCurrentPosition());
            handler.postDelayed(this, 1000);
        }
    };
    public AudioFocusHelper audioFocusHelper;
    public ImageView playPauseIcon;
    public ProgressDialogHelper progressDialog;
    public RadioButton radioAac;
    public final Handler handler = new Handler();
    /**
     * The options menu may be built before or after the player is prepared; this flag lets
     * onCreateOptionsMenu show the save item if preparation came first.
     */
    public boolean prepared;
    public TextView positionText;
    public RadioButton radioFlac;
    public MenuItem saveMenuItem;
    public SeekBar seekBar;
    public TextView durationText;
    public RadioButton radioM4a;
    public TextureVideoView videoView;
    public RadioButton radioMp3;
    public RadioButton radioWav;
    public VideoDetail videoDetail;

    /**
     * On scoped storage the MediaStore row already exists after the copy, so this goes straight to
     * finishing. Otherwise the scanner's callback adds a row when needed and then posts the
     * finish.
     */
    public final void scanAudioFile(SoundDetail soundDetail) {
        if (MediaUtils.isScopedStorage()) {
            postFinish();
        } else {
            MediaScannerConnection.scanFile(this, new String[]{soundDetail.getPath()}, null, (path, uri) -> insertMediaRecord(soundDetail, path, uri));
        }
    }

    /**
     * Dismiss listener of the progress dialog. On scoped storage the file is only the temp copy,
     * so it is removed; on legacy storage it is the saved result and is kept.
     */
    private void onDialogDismiss(File file, DialogInterface dialogInterface) {
        // The temp file is only used when copying through MediaStore
        if (MediaUtils.isScopedStorage()) {
            file.delete();
        }
        onProgressDismissed();
    }

    /**
     * Cancelling a showing dialog runs its cancel listener, which deletes that dialog's output
     * file; the reference is then dropped so callbacks see null.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                this.progressDialog.cancel();
            }
            this.progressDialog = null;
        }
    }

    /**
     * All five buttons are cleared and only the clicked one is checked, so exactly one stays
     * selected. An unknown id leaves none checked, and getSelectedExtension then falls back to
     * ".mp3".
     */
    private void onFormatSelected(View view) {
        radioAac.setChecked(false);
        radioFlac.setChecked(false);
        radioM4a.setChecked(false);
        radioMp3.setChecked(false);
        radioWav.setChecked(false);
        switch (view.getId()) {
            case R.id.rb_aac:
                radioAac.setChecked(true);
                return;
            case R.id.rb_flac:
                radioFlac.setChecked(true);
                return;
            case R.id.rb_m4a:
                radioM4a.setChecked(true);
                return;
            case R.id.rb_mp3:
                radioMp3.setChecked(true);
                return;
            case R.id.rb_wav:
                radioWav.setChecked(true);
                return;
            default:
        }
    }

    public final void copyToMediaStore(File file, SoundDetail soundDetail) {
        // Copies the extracted file into MediaStore; progress is scaled to the sound's duration
        new AsyncTask<Void, Integer, SoundDetail>() {
            @Override
            public SoundDetail doInBackground(Void... params) {
                ContentResolver contentResolver = getContentResolver();
                // On scoped storage the row goes into the "external_primary" volume; otherwise the
                // legacy external audio table is used.
                Uri externalContentUri = MediaUtils.isScopedStorage() ? MediaStore.Audio.Media.getContentUri("external_primary") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", soundDetail.getDisplayName());
                contentValues.put("mime_type", soundDetail.getMimeType());
                contentValues.put("relative_path", StorageDirs.getMusicDirPath());
                contentValues.put("title", soundDetail.getTitle());
                contentValues.put("artist", getString(R.string.artist_name));
                // is_pending = 1 keeps the row hidden from other apps until the copy completes and
                // the flag is cleared below.
                contentValues.put("is_pending", 1);
                Uri itemUri = contentResolver.insert(externalContentUri, contentValues);
                try {
                    // A null row Uri fails the save here, inside the try.
                    soundDetail.setId(Long.parseLong(itemUri.getLastPathSegment()));
                    try (FileInputStream inputStream = new FileInputStream(file);
                         OutputStream outputStream = contentResolver.openOutputStream(soundDetail.getContentUri())) {
                        long length = file.length();
                        byte[] buffer = new byte[1024];
                        long copied = 0;
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                // Both streams are closed before the pending flag is cleared, so
                                // the row is published only after all bytes have been written.
                                inputStream.close();
                                outputStream.close();
                                contentValues.clear();
                                contentValues.put("is_pending", 0);
                                contentResolver.update(itemUri, contentValues, null, null);
                                soundDetail.loadMetadata();
                                return soundDetail;
                            }
                            copied += read;
                            // Progress is reported in duration units to match the dialog's max.
                            // For example, with a 2,048,000-byte file and a duration of 120000,
                            // the first 1024 bytes give 1024 * 120000 / 2048000 = 60. The product
                            // is computed as a long so large files do not overflow.
                            publishProgress((int) ((copied * soundDetail.getDuration()) / length));
                            outputStream.write(buffer, 0, read);
                        }
                    }
                } catch (Exception ignored) {
                    // The pending row of a failed copy goes with its partial file.
                    if (itemUri != null) contentResolver.delete(itemUri, null, null);
                    return null;
                }
            }

            @Override
            public void onPostExecute(SoundDetail soundDetail) {
                // A null result means the copy failed. Cancelling the dialog runs its cancel
                // listener, which deletes the temp file; on success the dialog is dismissed, which
                // also removes the temp file, and scanning follows.
                if (soundDetail == null) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    ToastUtil.showShortResource(R.string.save_failed);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    scanAudioFile(soundDetail);
                }
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                if (progressDialog != null && values != null && values.length > 0) {
                    progressDialog.setProgress(values[0]);
                }
            }

            @Override
            public void onPreExecute() {
                // The bar is reset and rescaled to the sound's duration, which extractSound copied
                // from the video, so the copy progress starts again from zero.
                if (progressDialog != null) {
                    progressDialog.setProgress(0);
                    progressDialog.setMax((int) soundDetail.getDuration());
                }
            }
        }.execute();
    }

    public final String getSelectedExtension() {
        // The checks run in this order, and if no button is checked the result is ".mp3".
        return radioAac.isChecked() ? ".aac" : radioM4a.isChecked() ? ".m4a" : radioFlac.isChecked() ? ".flac" : radioWav.isChecked() ? ".wav" : ".mp3";
    }

    private void insertMediaRecord(SoundDetail soundDetail, String path, Uri uri) {
        // The scanner did not index the file, so add the record by hand
        if (uri == null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", soundDetail.getTitle());
            contentValues.put("_display_name", soundDetail.getDisplayName());
            contentValues.put("artist", getString(R.string.artist_name));
            contentValues.put("mime_type", soundDetail.getMimeType());
            // The _data path is set because this runs only on non-scoped storage, where rows still
            // point at file paths.
            contentValues.put("_data", path);
            getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        postFinish();
    }

    public final void postFinish() {
        // Finishing touches the dialog and starts an activity, so it is posted to the handler,
        // which was created with the activity, whatever thread calls this.
        handler.post(() -> finishAndOpenStudio());
    }

    private void finishAndOpenStudio() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastUtil.showShortResource(R.string.save_success_message);
        // Extra value 1 opens MyStudio on its second page, MusicStudio.
        startActivity(new Intent(this, MyStudio.class).putExtra("extra_current_tab", 1));
        finish();
    }

    /**
     * A cancelled save leaves incomplete output, so the file is deleted in both storage modes.
     */
    private void abortExtraction(File file, DialogInterface dialogInterface) {
        onProgressCancelled();
        file.delete();
    }

    private void onSaveDialogShown(DialogInterface dialogInterface) {
        onProgressShown();
    }

    private void onSaveRequested(Object o) {
        // FileNameDialog hands back the SoundDetail for the chosen name and extension. Any
        // playback is fully stopped and the seek bar reset before extraction starts.
        SoundDetail soundDetail = (SoundDetail) o;
        if (videoView.isPlaying()) {
            handler.removeCallbacks(progressUpdater);
            playPauseIcon.setVisibility(View.VISIBLE);
            audioFocusHelper.abandonFocus();
            videoView.stopPlayback();
            videoView.seekTo(0);
        }
        seekBar.setProgress(0);
        extractSound(soundDetail);
    }

    public final void extractSound(SoundDetail soundDetail) {
        File file;
        // The old dialog is cancelled first, so its listeners act on their own file before the new
        // dialog and file replace them.
        dismissProgressDialog();
        // The video's duration becomes the sound's duration, which copyToMediaStore uses to scale
        // its progress.
        soundDetail.setDuration(videoDetail.getDuration());
        // On scoped storage ffmpeg writes to a private temp file that is copied into MediaStore afterwards
        if (MediaUtils.isScopedStorage()) {
            file = new File(getFilesDir(), "temp." + soundDetail.getExtension());
        } else {
            file = soundDetail.getFile();
        }
        // Any earlier file at this path is removed before ffmpeg writes to it.
        file.delete();
        this.progressDialog = new ProgressDialogHelper(this);
        this.progressDialog.setHeader(R.string.progress_dialog_saving);
        // The user cannot dismiss the dialog; only the cancel, failure and finish paths close it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCancelListener(dialogInterface -> abortExtraction(file, dialogInterface));
        this.progressDialog.setShowListener(dialogInterface -> onSaveDialogShown(dialogInterface));
        this.progressDialog.setDismissListener(dialogInterface -> onDialogDismiss(file, dialogInterface));
        this.progressDialog.setMax((int) videoDetail.getDuration());
        // -y overwrites without prompting and -vn drops the video stream. No codec is given, so
        // ffmpeg takes the output format from the file extension.
        String[] command = new FfmpegCommand().addArg("-y").addArg("-i").addArg(videoDetail.getPath()).addArg("-vn").addArg(file.getPath()).getArgs();
        runFfmpegCommand(command, new FfmpegCallback() {

            @Override
            public void onCancel() {
                ToastUtil.showShortResource(R.string.save_cancel);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            @Override
            public void onFailure() {
                ToastUtil.showShortResource(R.string.save_failed);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            @Override
            public void onProgress(String message) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    // A parsed value of 0 is skipped, so the bar never jumps back to zero partway
                    // through a run.
                    int progress = BaseActivity.parseProgress(message);
                    if (progress != 0) {
                        progressDialog.setProgress(progress);
                    }
                }
            }

            @Override
            public void onStart() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onSuccess() {
                if (MediaUtils.isScopedStorage()) {
                    copyToMediaStore(file, soundDetail);
                } else {
                    scanAudioFile(soundDetail);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 13 matches the request made in onCreate. Without a picked video there is nothing to
        // extract, so the screen closes.
        if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                // getParcelableExtra is read without a null check, so a successful result must
                // carry "extra_video_detail".
                videoDetail = intent.getParcelableExtra("extra_video_detail");
                videoView.setVideoPath(this.videoDetail.getPath());
                videoView.requestFocus();
                durationText.setText(MediaUtils.formatDuration(videoDetail.getDuration()));
            } else {
                finish();
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Negative focus changes are the loss cases, including transient loss and ducking. Each of
        // them pauses playback and stops the progress updates.
        if (focusChange < 0 && videoView.isPlaying()) {
            handler.removeCallbacks(progressUpdater);
            playPauseIcon.setVisibility(View.VISIBLE);
            audioFocusHelper.abandonFocus();
            videoView.pause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback is rewound and the seek bar reset so the next start begins from zero.
        playPauseIcon.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        audioFocusHelper.abandonFocus();
        seekBar.setProgress(0);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sound_extractor);
        radioMp3 = findViewById(R.id.rb_mp3);
        radioWav = findViewById(R.id.rb_wav);
        radioFlac = findViewById(R.id.rb_flac);
        radioM4a = findViewById(R.id.rb_m4a);
        radioAac = findViewById(R.id.rb_aac);
        durationText = findViewById(R.id.tv_video_duration);
        positionText = findViewById(R.id.tv_video_position);
        seekBar = findViewById(R.id.sb_video);
        videoView = findViewById(R.id.video_loader);
        playPauseIcon = findViewById(R.id.iv_video_play);
        audioFocusHelper = new AudioFocusHelper(this, this, handler);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        // The seek bar stays disabled until onPrepared gives it the video's length as its max.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(this);
        // Each format button has its own click handler rather than a radio group, and
        // onFormatSelected keeps exactly one of them checked.
        View.OnClickListener listener = this::onFormatSelected;
        radioAac.setOnClickListener(listener);
        radioFlac.setOnClickListener(listener);
        radioM4a.setOnClickListener(listener);
        radioMp3.setOnClickListener(listener);
        radioWav.setOnClickListener(listener);
        findViewById(R.id.fl_play_pause).setOnClickListener(this::togglePlayback);
        // Request code 13 must match the check in onActivityResult.
        startActivityForResult(new Intent(this, VideoSelector.class), 13);

    }

    private void togglePlayback(View view) {
        // Any pending update is removed first, so starting again never runs two update chains.
        handler.removeCallbacks(progressUpdater);
        if (videoView.isPlaying()) {
            playPauseIcon.setVisibility(View.VISIBLE);
            audioFocusHelper.abandonFocus();
            videoView.pause();
            return;
        }
        playPauseIcon.setVisibility(View.GONE);
        audioFocusHelper.requestFocus();
        videoView.start();
        handler.post(progressUpdater);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // If the player was prepared before the menu existed, the item is shown here; otherwise
        // onPrepared shows it later.
        saveMenuItem.setVisible(prepared);
        return true;
    }

    @Override
    public void onDestroy() {
        // The progress updater reposts itself, so it is stopped with the screen.
        handler.removeCallbacks(progressUpdater);
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ToastUtil.showShortResource(R.string.alert_title_failure);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
            // The dialog is seeded with the selected extension and the video's title, and
            // onSaveRequested runs with the resulting SoundDetail.
            new FileNameDialog(this, getSelectedExtension()).setDefaultName(videoDetail.getTitle()).setCallback(this::onSaveRequested).show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (saveMenuItem != null) {
            saveMenuItem.setVisible(true);
        }
        prepared = true;
        seekBar.setEnabled(true);
        // MediaPlayer reports its duration in milliseconds, so seek bar values are positions that
        // can be passed straight to seekTo.
        seekBar.setMax(mediaPlayer.getDuration());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's drags update the label here, because the progress updater already sets
        // the label itself.
        if (fromUser) {
            positionText.setText(MediaUtils.formatDuration(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Updates pause during a drag so the updater does not pull the thumb back to the playing
        // position.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek happens when the user releases the thumb, and updates resume only if the video
        // is still playing.
        int progress = seekBar.getProgress();
        videoView.seekTo(progress);
        if (videoView.isPlaying()) {
            handler.post(progressUpdater);
        }
    }
}
