/*
 * Runs SoundReplacement under Robolectric, picking a video and then a sound through the real
 * picker screens. pick drives a picker until it returns its result to the calling screen.
 * savedVideo reads back the single mp4 in the app's movies folder. One test makes the chosen sound
 * fail to load and then checks teardown. The other checks that saving muxes the video with the
 * music and stops at the music's length.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.videoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;


import host.Device;

@RunWith(RobolectricTestRunner.class)
public class SoundReplacementTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * Opens the picker the screen started, searches the music for the query if given, taps the row
     * with the title and hands its result back.
     */
    static void pick(Activity screen, Class<? extends Activity> picker, String title, String... query) {
        // Takes the Intent from the screen's latest startActivityForResult, so each pick must
        // follow the click that opens its picker.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), started.getComponent().getClassName());
        Activity selector = Robolectric.buildActivity(picker, started).setup().get();
        RecyclerView list = selector.findViewById(R.id.rv_video_list);
        Device.waitFor(() -> list.getChildCount() > 0, 20000);
        for (String text : query) {
            // Searching casts to MusicSelector, so queries may only be given when picking music.
            MenuItem search = ((MusicSelector) selector).searchMenuItem;
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery(text, false);
            // Waits until every adapter item has a view, so the check below sees the whole
            // filtered list and not a partly laid-out one.
            Device.waitFor(() -> list.getLayoutManager().getChildCount() == list.getAdapter().getItemCount(), 5000);
            // Titles are uppercased before the check, so queries must be written in upper case; a
            // query that matches nothing leaves no rows, and the loop then checks nothing.
            for (int i = 0; i < list.getChildCount(); i++) assertTrue(title(list, i).toUpperCase().contains(text));
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks every row whose title matches exactly; a pick result must close the picker.
            if (title(list, i).equals(title)) list.getChildAt(i).performClick();
        }
        assertTrue(selector.isFinishing());
        // Passes the picker's result code and Intent back as if the system had delivered them.
        shadowOf(screen).receiveResult(started, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_media_title)).getText().toString();
    }

    /** The saved mp4 in Movies/<package>/ under MediaStore. */
    static String savedVideo(Activity activity) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, MediaStore.Video.Media.RELATIVE_PATH + "=?",
                new String[]{"Movies/" + activity.getPackageName() + "/"}, null)) {
            // Exactly one video must exist in the app's movies folder, otherwise the returned path
            // would be ambiguous.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void anUnplayableSoundIsNotKeptAndLeavingReleasesTheSoundPlayer() {
        ActivityController<SoundReplacement> controller = Robolectric.buildActivity(SoundReplacement.class).setup();
        SoundReplacement activity = controller.get();
        pick(activity, VideoSelector.class, "sample_12s_640x360");
        Device.waitFor(() -> activity.prepared, 10000);
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), Device.MUSIC_10S);
        // Makes the shadow player throw when given the sample's path, so the sound chosen next
        // cannot be loaded.
        ShadowMediaPlayer.addException(DataSource.toDataSource(music.getPath()), new IOException("unplayable"));
        activity.addSoundButton.performClick();
        pick(activity, MusicSelector.class, "sample_10s");
        // An unplayable sound is dropped: a toast appears, the sound panel stays hidden, and the
        // add button stays without the save action.
        assertEquals(activity.getString(R.string.sound_not_playable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.soundLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.addSoundButton.getVisibility());
        assertFalse(activity.saveMenuItem.isVisible());

        activity.findViewById(R.id.fl_play_pause).performClick();
        assertTrue(activity.videoView.isPlaying());
        // Destroying while the video plays must remove the progress callback and release
        // soundPlayer, which leaves it in the END state.
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasCallbacks(activity.progressUpdater));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.soundPlayer).getState());
    }

    @Test
    public void replacesTheVideosSoundWithThePickedMusic() throws Exception {
        SoundReplacement activity = Robolectric.buildActivity(SoundReplacement.class).setup().get();
        pick(activity, VideoSelector.class, "sample_12s_640x360");
        Device.waitFor(() -> activity.prepared, 10000);
        // Before a sound is chosen only "Add a sound" is offered, not saving.
        assertFalse(activity.saveMenuItem.isVisible());
        assertEquals(activity.getString(R.string.add_sound), activity.addSoundButton.getText().toString());

        // A device's player starts at full volume; the shadow's at 0.
        activity.videoView.mediaPlayer.setVolume(1, 1);
        activity.addSoundButton.performClick();
        // "ZZZ" matches no title and is followed by "10S", so each query filters the full list
        // again rather than narrowing the previous result.
        pick(activity, MusicSelector.class, "sample_10s", "ZZZ", "10S");
        assertEquals("sample_10s", activity.titleView.getText().toString());
        assertTrue(activity.dateView.getText().length() > 0);
        // The size and duration line ends with the size in kB, two spaces, then the sound's length
        // of 00:10.
        assertTrue(activity.sizeDurationView.getText().toString().matches(".*kB {2}00:10"));
        assertEquals(View.VISIBLE, activity.soundLayout.getVisibility());
        assertTrue(activity.saveMenuItem.isVisible());
        // The video, ready before the sound was chosen, is muted for it.
        assertEquals(0, shadowOf(activity.videoView.mediaPlayer).getLeftVolume(), 0);

        activity.findViewById(R.id.fl_play_pause).performClick();
        assertTrue(activity.videoView.isPlaying() && activity.soundPlayer.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The real ffmpeg mux can take up to a minute before the screen finishes.
        Device.waitFor(activity::isFinishing, 60000);
        assertEquals(MyStudio.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.save_success_message), ShadowToast.getTextOfLatestToast());

        String saved = savedVideo(activity);
        // The output name joins the video title and the sound title with " - ".
        assertTrue(saved, saved.endsWith("/Movies/" + activity.getPackageName() + "/sample_12s_640x360 - sample_10s.mp4"));
        // The video stream is kept at 640x360 and the audio is mp3, the picked music's codec.
        assertEquals("h264,video,640,360;mp3,audio", Device.ffprobe(saved, "stream=codec_type,codec_name,width,height"));
        double length = Double.parseDouble(Device.ffprobe(saved, "format=duration"));
        // The 12 s video is cut to the 10 s of the music, within 0.3 s.
        assertEquals(10.0, length, 0.3);
    }
}
