/*
 * Lets the user pick a video and then a sound, preview the two together with the video muted, and
 * save a new file in which the sound replaces the video's audio. onCreate opens the video picker
 * at once (request 13). The sound picker (request 14) loads the chosen sound into a separate
 * MediaPlayer, and the play/pause, seek, focus and completion handlers keep that player in step
 * with the video. Saving asks for a file name, then runs an ffmpeg stream copy of stream 0 of each
 * input. The result is either scanned in place or, under scoped storage, copied from a temporary
 * file into a pending MediaStore row. The saveDialog field is shared by the ffmpeg callbacks and
 * the copy task, and every successful save ends in onSaveSuccess, which opens MyStudio and
 * finishes.
 */
package com.renberen.videoeditor.activity;

import android.app.Activity;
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
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.SoundDetail;
import com.renberen.videoeditor.model.VideoDetail;
import com.renberen.widget.TextureVideoView;

import app.adapter.FileNameDialog;
import app.adapter.ProgressDialogHelper;
import app.media.AudioFocusHelper;
import app.media.FfmpegCommand;
import app.media.StorageDirs;
import app.media.ToastUtil;

import listener.FfmpegCallback;

import util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SoundReplacement extends BaseActivity implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener,
		SeekBar.OnSeekBarChangeListener
{
	/**
	 * Picked by sound id modulo the array length, e.g. id 12 gives index 2, the third drawable; it
	 * serves as both placeholder and error image for the album art.
	 */
	public static final int[] defaultCovers = {
			R.drawable.default_music_cover_1, R.drawable.default_music_cover_2,
			R.drawable.default_music_cover_3, R.drawable.default_music_cover_4,
			R.drawable.default_music_cover_5
	};
	/**
	 * Runs the progress updater and the posted save success, and is also handed to
	 * AudioFocusHelper.
	 */
	public final Handler handler = new Handler();
	public VideoDetail videoDetail;
	public SoundDetail soundDetail;
	public ImageView coverView;
	public TextView titleView;
	public TextView dateView;
	public TextView sizeDurationView;
	public TextView videoDurationView;
	public TextView videoPositionView;
	public SeekBar videoSeekBar;
	public TextureVideoView videoView;
	public ImageView playPauseIcon;
	public ConstraintLayout soundLayout;
	public Button addSoundButton;

	public AudioFocusHelper audioFocusHelper;
	public MediaPlayer soundPlayer;
	public ProgressDialogHelper saveDialog;

	public MenuItem saveMenuItem;
	/**
	 * Set in onPrepared; onCreateOptionsMenu combines it with soundDetail, because the menu may be
	 * built after the video is already prepared.
	 */
	public boolean prepared;

	/**
	 * Reposts itself every second until removed, so every pause, stop, seek touch and onDestroy
	 * removes it, and starting playback removes it before posting so that two copies never run.
	 */
	public final Runnable progressUpdater = new Runnable()
	{
		// 实时更新视频播放进度
		@Override
		public void run()
		{
			videoPositionView.setText(MediaUtils.formatDuration(videoView.getCurrentPosition()));
			videoSeekBar.setProgress(videoView.getCurrentPosition());
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * When the scanner returns no Uri the file was not indexed, so a row is inserted by hand with
	 * the file path in DATA; either way the save completes through finishAfterSave.
	 */
	private void insertVideoRecord(VideoDetail video, String path, Uri uri)
	{
		if (uri == null)
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.TITLE, video.getTitle());
			values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getDisplayName());
			values.put(MediaStore.Video.Media.ARTIST, video.getArtist());
			values.put(MediaStore.Video.Media.MIME_TYPE, video.getMimeType());
			values.put(MediaStore.Video.Media.DATA, path);
			getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		finishAfterSave();
	}

	private void togglePlayPause(View view)
	{
		// 重置进度条的更新，视频播放和暂停调整
		handler.removeCallbacks(progressUpdater);
		// The soundDetail checks matter because soundPlayer has no data source until a sound is
		// chosen.
		if (videoView.isPlaying())
		{
			// 正在播放
			playPauseIcon.setVisibility(View.VISIBLE);
			// 释放音频焦点
			audioFocusHelper.abandonFocus();
			// 视频暂停
			videoView.pause();
			// 存在添加的音频且正在播放
			if (soundDetail != null && soundPlayer.isPlaying())
			{
				// 音频暂停
				soundPlayer.pause();
			}
		} else
		{
			playPauseIcon.setVisibility(View.GONE);
			// 获取音频焦点
			audioFocusHelper.requestFocus();
			// 当前视频播放
			videoView.start();
			// 存在音频内容则开始播放
			startSoundPlayback();
			handler.post(progressUpdater);
		}
	}

	private void openSoundSelector(View view)
	{
		// 打开音频选择器，暂停视频播放，重置进度条，释放音频焦点
		resetPlayback();
		// resetPlayback stops rather than pauses, so the preview restarts from 0 after the picker;
		// request code 14 is matched in onActivityResult.
		Intent msSelector = new Intent(this, MusicSelector.class);
		startActivityForResult(msSelector, 14);
	}

	private void onSaveRequested(Object resultValue)
	{
		if (soundDetail == null)
		{
			ToastUtil.showShortResource(R.string.add_sound);
		}
		else
		{
			// FileNameDialog hands back the target VideoDetail (name, path, extension) that the
			// mux and the MediaStore copy use.
			VideoDetail video = (VideoDetail) resultValue;
			resetPlayback();
			// 命令合并视频
			muxSoundIntoVideo(video);
		}
	}

	/**
	 * Reached only through finishAfterSave, after either the scan or the scoped-storage copy.
	 */
	private void onSaveSuccess()
	{
		// 保存成功，取消“正在保存”的dialog
		if (saveDialog != null)
		{
			saveDialog.dismiss();
		}
		ToastUtil.showShortResource(R.string.save_success_message);
		// 跳转到MyStudio界面
		Intent mystudio = new Intent(SoundReplacement.this, MyStudio.class);
		startActivity(mystudio);
		finish();
	}

	private void onCancelSave(File tempFile, DialogInterface di)
	{
		// 停止：停止合并视频，并删除临时文件
		onProgressCancelled();
		// This also runs when the dialog is cancelled after an ffmpeg or copy failure, so the
		// output file is removed then as well; without scoped storage that is the file at the
		// final path.
		tempFile.delete();
	}

	private void onSaveDialogShown(DialogInterface di)
	{
		onProgressShown();
	}

	/**
	 * Cancelling a dialog also dismisses it, so this follows every cancel too; under scoped
	 * storage dest is the private temp file, and the copy task dismisses only after copying, so
	 * deleting here never cuts a copy short.
	 */
	private void onSaveDialogDismissed(File tempFile, DialogInterface di)
	{
		// 关闭保存对话框。如果是临时文件，就删除
		if (MediaUtils.isScopedStorage())
		{
			tempFile.delete();
		}
		onProgressDismissed();
	}

	public final void scanVideoFile(final VideoDetail video)
	{
		if (MediaUtils.isScopedStorage())
		{
			// Under scoped storage the row was already created by copyFileToMediaStore, so only
			// finishing remains.
			finishAfterSave();
		}
		else
		{
			// 刷新媒体库中的视频
			MediaScannerConnection.scanFile(this, new String[]{video.getPath()}, null,
					(path, uri) -> insertVideoRecord(video, path, uri));
		}
	}

	/**
	 * Cancelling a visible dialog fires its cancel and dismiss listeners, so releasing it also
	 * deletes its file; clearing the field makes later callbacks skip their null-checked dialog
	 * calls.
	 */
	public final void releaseSaveDialog()
	{
		if (saveDialog != null)
		{
			if (saveDialog.isShowing()) {
				saveDialog.cancel();
			}
			saveDialog = null;
		}
	}

	public final void copyFileToMediaStore(final File tempFile, final VideoDetail video)
	{
		// The copy runs off the main thread: a row is inserted with IS_PENDING 1, the temp file's
		// bytes are streamed into it, and the flag is then cleared.
		new AsyncTask<Void, Integer, VideoDetail>()
		{
			@Override
			public VideoDetail doInBackground(Void... params)
			{
				ContentResolver resolver = getContentResolver();
				Uri collection;
				if (MediaUtils.isScopedStorage())
				{
					collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				}
				else
				{
					collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, video.getDisplayName());
				values.put(MediaStore.Images.Media.MIME_TYPE, video.getMimeType());
				values.put(MediaStore.Images.Media.RELATIVE_PATH, StorageDirs.getMoviesDirPath());
				values.put(MediaStore.Images.Media.TITLE, video.getTitle());
				values.put(MediaStore.Images.Media.ARTIST, getString(R.string.artist_name));
				// The pending flag hides the row from other readers until the copy finishes and it
				// is reset to 0 below.
				values.put(MediaStore.Images.Media.IS_PENDING, 1);
				Uri uri = resolver.insert(collection, values);
				try
				{
					// The new row's id must be set before opening the output stream, which is
					// opened through video.getContentUri() rather than uri. A null row Uri fails
					// the save here, inside the try.
					video.setId(Long.parseLong(uri.getLastPathSegment()));
					try (InputStream in = new FileInputStream(tempFile);
						OutputStream out = resolver.openOutputStream(video.getContentUri()))
					{
						long fileSize = tempFile.length();
						byte[] buffer = new byte[1024];
						long writNum = 0;
						int readLength;
						while ((readLength = in.read(buffer)) != -1)
						{
							writNum += readLength;
							// Progress is scaled to the video duration so it matches the dialog
							// max set in onPreExecute. Example: duration 60000 ms and a
							// 6,000,000-byte file give 30000 after 3,000,000 bytes; the multiply
							// happens in long before the divide. An empty file reads -1 at once,
							// so nothing is divided.
							publishProgress((int) (video.getDuration() * writNum / fileSize));
							out.write(buffer, 0, readLength);
						}
					}
					values.clear();
					values.put(MediaStore.Images.Media.IS_PENDING, 0);
					resolver.update(uri, values, null, null);
					video.loadMetadata();
					return video;
				} catch (Exception e)
				{
					// The pending row of a failed copy goes with its partial file.
					if (uri != null)
					{
						resolver.delete(uri, null, null);
					}
					return null;
				}
			}

			@Override
			public void onPostExecute(VideoDetail result)
			{
				// A null result means the copy failed; cancel rather than dismiss also runs
				// onCancelSave, which deletes the temp file.
				if (result == null)
				{
					if (saveDialog != null)
					{
						saveDialog.cancel();
					}
					ToastUtil.showShortResource(R.string.save_failed);
				}
				else
				{
					if (saveDialog != null)
					{
						saveDialog.dismiss();
					}
					// The dismiss here triggers onSaveDialogDismissed, which deletes the temp file
					// now that its bytes are in the MediaStore.
					scanVideoFile(result);
				}
			}

			@Override
			public void onProgressUpdate(Integer... values)
			{
				if (saveDialog != null && values != null && values.length > 0)
				{
					saveDialog.setProgress(values[0]);
				}
			}

			@Override
			public void onPreExecute()
			{
				if (saveDialog != null)
				{
					saveDialog.setProgress(0);
					// Same duration scale as the values published from doInBackground.
					saveDialog.setMax((int) video.getDuration());
				}
			}
		}.execute();
	}

	public final void finishAfterSave()
	{
		// Posting runs onSaveSuccess on the handler's looper, whichever thread calls this, for
		// example the scanner's callback.
		handler.post(this::onSaveSuccess);
	}

	public final void muxSoundIntoVideo(final VideoDetail video)
	{
		// 视频和音频都已选择
		if (videoDetail != null && soundDetail != null)
		{
			// 释放之前的“正在保存”的进度条对话框
			releaseSaveDialog();
			// 视频时长设置为视频和音频中最短的
			video.setDuration(Math.min(videoDetail.getDuration(), soundDetail.getDuration()));
			// 分区存储时生成的视频为临时文件 暂时存到FILES_DIR
			File dest = MediaUtils.isScopedStorage() ? new File(getFilesDir(),
					"temp." + video.getExtension()) : video.getFile();
			// Removes any leftover output before the run. Under scoped storage the fixed name
			// temp.<extension> in the files dir means only one temp output exists at a time.
			dest.delete();
			// 设置“正在保存”的进度条对话框
			saveDialog = new ProgressDialogHelper(this);
			saveDialog.setHeader(R.string.progress_dialog_saving);
			saveDialog.setCancelable(false);
			saveDialog.setCancelListener(di -> onCancelSave(dest, di));
			saveDialog.setShowListener(SoundReplacement.this::onSaveDialogShown);
			saveDialog.setDismissListener(di -> onSaveDialogDismissed(dest, di));
			// The dialog counts in milliseconds of the shorter input, matching -shortest; ffmpeg
			// output lines are turned into that unit by parseProgress, and a zero result leaves
			// the bar where it is.
			saveDialog.setMax((int) Math.min(videoDetail.getDuration(), soundDetail.getDuration()));
			// Arguments: overwrite, the video then the sound as inputs, copy streams without
			// re-encoding, keep stream 0 of each input, and stop at the shorter one.
			runFfmpegCommand(new FfmpegCommand().addArg("-y").addArg("-i").addArg(videoDetail.getPath())
					.addArg("-i").addArg(soundDetail.getPath()).addArg("-c").addArg("copy")
					.addArg("-map").addArg("0:0").addArg("-map").addArg("1:0")
					.addArg("-shortest").addArg(dest.getPath()).getArgs(), new FfmpegCallback()
			{
				@Override
				public void onSuccess()
				{
					// Under scoped storage dest is a temp file that still has to go into the
					// MediaStore; otherwise it is already at its final path and only needs
					// scanning.
					if (MediaUtils.isScopedStorage())
					{
						copyFileToMediaStore(dest, video);
					} else
					{
						scanVideoFile(video);
					}
				}

				@Override
				public void onFailure()
				{
					ToastUtil.showShortResource(R.string.save_failed);
					// 取消对话框
					if (saveDialog != null)
					{
						saveDialog.cancel();
					}
				}

				@Override
				public void onProgress(String message)
				{
					if (saveDialog != null && saveDialog.isShowing())
					{
						int percent = parseProgress(message);
						if (percent != 0)
						{
							saveDialog.setProgress(percent);
						}
					}
				}

				@Override
				public void onCancel()
				{
					ToastUtil.showShortResource(R.string.save_cancel);
					// 取消对话框
					if (saveDialog != null)
					{
						saveDialog.cancel();
					}
				}

				@Override
				public void onStart()
				{
					if (saveDialog != null)
					{
						// The dialog appears only once ffmpeg starts; its show listener then calls
						// onProgressShown.
						saveDialog.show();
					}
				}
			});
		}
	}

	public final void startSoundPlayback()
	{
		// 存在音频，并且没有播放音频时
		if (soundDetail != null && !soundPlayer.isPlaying())
		{
			// 播放音频
			soundPlayer.start();
		}
	}

	public final void stopSoundPlayback()
	{
		// 存在音频，并且正在播放音频
		if (soundDetail != null && soundPlayer.isPlaying())
		{
			// 停止播放音频
			soundPlayer.stop();
			// 重新准备音频并回到开头
			try
			{
				soundPlayer.prepare();
				soundPlayer.seekTo(0);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void resetPlayback()
	{
		// 停止视频和音频的播放
		if (videoView.isPlaying())
		{
			// 不更新进度条
			handler.removeCallbacks(progressUpdater);
			// 显示播放按钮
			playPauseIcon.setVisibility(View.VISIBLE);
			// 释放音频焦点
			audioFocusHelper.abandonFocus();
			// 停止视频播放
			videoView.stopPlayback();
			// 跳转到视频时间位置0
			videoView.seekTo(0);
		}
		// 停止播放音频
		stopSoundPlayback();
		// 设置视频时间为0
		videoSeekBar.setProgress(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 13 and 14 come from onCreate and openSoundSelector. Cancelling the video picker
		// closes the screen, since there is nothing to edit; cancelling the sound picker keeps the
		// current sound.
		switch (requestCode)
		{
			// 选择视频的结果
			case 13:
				if (resultCode == Activity.RESULT_OK)
				{
					// 获得在媒体库中选中视频的信息
					videoDetail = data.getParcelableExtra("extra_video_detail");
					videoView.setVideoPath(videoDetail.getPath());
					videoView.requestFocus();
					videoDurationView.setText(MediaUtils.formatDuration(videoDetail.getDuration()));
				}
				else
				{
					finish();
				}
				break;
			// 选择背景音乐的结果
			case 14:
				if (resultCode == Activity.RESULT_OK)
				{
					// 获得选中音频的信息
					soundDetail = data.getParcelableExtra("extra_sound_detail");
					// 根据音频id选择默认封面
					int cover = defaultCovers[(int) (soundDetail.getId() % defaultCovers.length)];
					// 加载音频专辑封面
					Glide.with(this)
							.load(soundDetail.getAlbumArtUri()).centerCrop().error(cover).placeholder(cover).into(coverView);
					// 音频路径
					File soundFile = new File(soundDetail.getPath());
					// 展示音频的标题
					titleView.setText(soundDetail.getTitle());
					// 音频最后修改时间
					dateView.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)
							.format(soundFile.lastModified()));
					// 音频大小和时长
					sizeDurationView.setText(String.format(Locale.getDefault(), "%1$s  %2$s",
							Formatter.formatFileSize(this, soundFile.length()),
							MediaUtils.formatDuration(soundDetail.getDuration())));
					// 音频控制栏可见，添加按钮不可见
					soundLayout.setVisibility(View.VISIBLE);
					addSoundButton.setVisibility(View.GONE);
					// 菜单栏的音频合并可见
					if (saveMenuItem != null)
					{
						saveMenuItem.setVisible(true);
					}
					// 释放音频player资源，允许播放audio
					try
					{
						// 停止
						soundPlayer.reset();
						// 设置播放源
						soundPlayer.setDataSource(soundDetail.getPath());
						// 准备播放
						soundPlayer.prepare();
						// A video prepared before the sound was chosen is muted now, as onPrepared
						// mutes one prepared after.
						if (videoView.prepared)
						{
							videoView.mediaPlayer.setVolume(0, 0);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A sound that cannot be played is not kept: the screen goes back to
						// asking for one.
						soundDetail = null;
						soundLayout.setVisibility(View.GONE);
						addSoundButton.setVisibility(View.VISIBLE);
						if (saveMenuItem != null)
						{
							saveMenuItem.setVisible(false);
						}
						ToastUtil.showShortResource(R.string.sound_not_playable);
					}
				}
				break;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// 失去音频焦点时暂停视频和音频
		if (focusChange < 0)
		{
			// 视频正在播放
			if (videoView.isPlaying())
			{
				// 取消progress更新
				handler.removeCallbacks(progressUpdater);
				// 播放按钮可见
				playPauseIcon.setVisibility(View.VISIBLE);
				// 释放音频焦点
				audioFocusHelper.abandonFocus();
				// 暂停视频播放
				videoView.pause();
				// 若存在音频并且音频正在播放
				if (soundDetail != null && soundPlayer.isPlaying())
				{
					// 暂停音频播放
					soundPlayer.pause();
				}
			}
		}
	}

	/**
	 * The video has ended, so the sound is stopped and rewound and the video is put back at 0,
	 * ready for the next play.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// 停止播放音频
		stopSoundPlayback();
		// 当视频播放结束时，显示播放按钮
		playPauseIcon.setVisibility(View.VISIBLE);
		// 视频跳转到0位置
		videoView.seekTo(0);
		// 释放音频焦点
		audioFocusHelper.abandonFocus();
		// progress设置为0
		videoSeekBar.setProgress(0);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 设置音频替换界面的布局
		setContentView(R.layout.activity_sound_replacement);
		// 设置控件
		coverView = findViewById(R.id.iv_cover);
		titleView = findViewById(R.id.tv_media_title);
		dateView = findViewById(R.id.tv_media_date);
		sizeDurationView = findViewById(R.id.tv_media_size_duration);
		videoDurationView = findViewById(R.id.tv_video_duration);
		videoPositionView = findViewById(R.id.tv_video_position);
		videoSeekBar = findViewById(R.id.sb_video);
		videoView = findViewById(R.id.video_loader);
		playPauseIcon = findViewById(R.id.iv_video_play);
		soundLayout = findViewById(R.id.cl_sound);
		addSoundButton = findViewById(R.id.btn_add_sound);
		// 音频焦点管理
		audioFocusHelper = new AudioFocusHelper(this, this, handler);
		// 创建音频播放器
		soundPlayer = new MediaPlayer();
		// 视频控件的监听器设置
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		// seekbar不可滑动
		videoSeekBar.setEnabled(false);
		// 视频进度seekbar监听器设置
		videoSeekBar.setOnSeekBarChangeListener(this);
		// 实现视频播放和暂停的点击事件
		findViewById(R.id.fl_play_pause).setOnClickListener(this::togglePlayPause);
		// 选择音频的按钮
		View.OnClickListener soundSelectorListener = this::openSoundSelector;
		findViewById(R.id.btn_add_sound).setOnClickListener(soundSelectorListener);
		findViewById(R.id.cl_sound).setOnClickListener(soundSelectorListener);
		// 跳转到视频选择界面
		Intent vdSelector = new Intent(this, VideoSelector.class);
		// The screen starts empty; the video arrives through the request-13 result.
		startActivityForResult(vdSelector, 13);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_save, menu);
		saveMenuItem = menu.findItem(R.id.action_save);
		// Shown only when the video is prepared and a sound is chosen; onPrepared and the sound
		// result update it when they happen after this.
		saveMenuItem.setVisible(prepared && soundDetail != null);
		return true;
	}

	@Override
	public void onDestroy()
	{
		// The progress updater reposts itself, so it is stopped with the screen, and the sound
		// player is released.
		handler.removeCallbacks(progressUpdater);
		stopSoundPlayback();
		// The player is stopped first and then released; nothing may use it after this.
		soundPlayer.release();
		releaseSaveDialog();
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// 弹出toast显示错误
		ToastUtil.showShortResource(R.string.alert_title_failure);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_save)
		{
			// The default name is "<video title> - <sound title>", and the dialog is given the
			// .mp4 extension.
			new FileNameDialog(this, ".mp4").setDefaultName(videoDetail.getTitle()
					+ " - " + soundDetail.getTitle()).setCallback(this::onSaveRequested).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// 视频设置好有音频，显示合并
		if (saveMenuItem != null)
		{
			saveMenuItem.setVisible(soundDetail != null);
		}
		// 媒资已经准备好了
		prepared = true;
		// 设置seekbar可滑动
		videoSeekBar.setEnabled(true);
		// 设置seekbar最大值
		videoSeekBar.setMax(mp.getDuration());
		// 如果已经设置音频
		if (soundDetail != null)
		{
			// 设置为禁音，保证音频播放
			mp.setVolume(0, 0);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// 如果是用户调整，就实时显示progress
		if (fromUser)
		{
			// Only drags are shown here; the updater sets the text itself during playback.
			videoPositionView.setText(MediaUtils.formatDuration(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// 当触碰seekbar时，视频播放进度的更新取消
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Example: with a 30000 ms sound, releasing at 10000 seeks both players there, while
		// releasing at 45000 stops and rewinds the sound, seeks only the video, and does not
		// restart the sound even if the video plays.
		int progress = seekBar.getProgress();
		// 存在音频且progress小于音频最大时长，就播放音频
		if (soundDetail != null && progress <= soundPlayer.getDuration())
		{
			// 更新音频播放进度
			soundPlayer.seekTo(progress);
		}
		else
		{
			// 否则停止音频播放
			stopSoundPlayback();
		}
		// 视频跳转到progress位置
		videoView.seekTo(progress);
		// 视频如果正在播放
		if (videoView.isPlaying())
		{
			// 播放音频
			if (progress <= soundPlayer.getDuration())
			{
				startSoundPlayback();
			}
			// handler更新进度
			handler.post(progressUpdater);
		}
	}
}
