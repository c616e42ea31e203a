/*
 * Runs VideoCutter end to end under Robolectric. setUp picks the 12 s sample and fakes a prepared
 * player that reports the probed duration; save then sets the trim range and opens the name
 * dialog. The tests cover a real 7 s cut saved to MediaStore, a range shorter than 5 s being
 * rejected, and blank or duplicate names keeping the dialog open with an error.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.renberen.videoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.media.StorageDirs;
import host.Device;
import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {

    /**
     * Set by setUp, which leaves the cutter with the sample chosen and its player prepared.
     */
    private VideoCutter cutter;

    /**
     * Opens the cutter, taps the 12 s sample in the picker it starts, lets the player get ready,
     * sets the range and taps save: the name dialog is returned.
     */
    @Before
    public void setUp() {
        Device.setUp();
        cutter = Robolectric.buildActivity(VideoCutter.class).setup().get();
        VideoSelector picker = Robolectric.buildActivity(VideoSelector.class,
                shadowOf(cutter).getNextStartedActivityForResult().intent).setup().get();
        // Waits for the picker's background load so that its rows exist before one is tapped.
        Device.waitFor(() -> picker.loadTask == null, 20000);
        for (int i = 0; i < picker.videoList.getChildCount(); i++) {
            // Taps the row whose display name is the 12 s sample; the click finishes the picker
            // with its result.
            if (picker.videoAdapter.getItem(i).getDisplayName().equals(Device.VIDEO_12S)) picker.videoList.getChildAt(i).performClick();
        }
        shadowOf(cutter).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The player stand-in reports the real duration once prepared.
        File file = new File(cutter.videoDetail.getPath());
        // Without a real duration the trimmer would have no length to map its thumbs onto, so the
        // one probed from the file is fed to the shadow before onPrepared fires.
        shadowOf(cutter.trimmerView.videoView).setDuration(MediaStoreProvider.probe(file).getAsInteger("duration"));
        shadowOf(cutter.trimmerView.videoView).getOnPreparedListener().onPrepared(null);
    }

    private Dialog save(float startSeconds, float endSeconds) {
        // Thumb values are percentages of the 12 s sample: 2 s becomes 16.67 and 9 s becomes 75;
        // the mapping assumes that length.
        cutter.trimmerView.rangeSeekBarView.setThumbValue(0, startSeconds * 100 / 12);
        cutter.trimmerView.rangeSeekBarView.setThumbValue(1, endSeconds * 100 / 12);
        // The save action only shows once the player is prepared.
        assertTrue(cutter.saveMenuItem.isVisible());
        shadowOf(cutter).clickMenuItem(R.id.action_save);
        return ShadowDialog.getLatestDialog();
    }

    private static Cursor rows(String displayName) {
        // The rows are looked up by display name, and the caller must close the cursor.
        return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "relative_path", "duration"}, "_display_name=?", new String[]{displayName}, null);
    }

    @Test
    public void cuttingTheSampleSavesTheRangeAndOpensMyStudio() {
        Dialog dialog = save(2, 9);
        EditText name = dialog.findViewById(R.id.et_file_name);
        // The dialog proposes the source title followed by " cut".
        assertEquals("sample_12s_640x360 cut", name.getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        Device.waitFor(cutter::isFinishing, 60000);

        assertEquals(MyStudio.class.getName(), shadowOf(cutter).getNextStartedActivity().getComponent().getClassName());
        try (Cursor row = rows("sample_12s_640x360 cut.mp4")) {
            assertTrue(row.moveToFirst());
            assertEquals(StorageDirs.getMoviesDirPath(), row.getString(1));
            // A cut from 2 s to 9 s gives 7000 ms, within 300 ms, both in MediaStore and in the
            // probed file.
            assertEquals(7000, row.getLong(2), 300);
            File saved = new File(row.getString(0));
            assertEquals(new File(StorageDirs.getMoviesDir(), "sample_12s_640x360 cut.mp4"), saved);
            ContentValues probed = MediaStoreProvider.probe(saved);
            assertEquals(7000, probed.getAsInteger("duration"), 300);
            assertEquals(640, (int) probed.getAsInteger("width"));
        }
        // The work file temp.mp4 in the app's files folder must be gone after a successful save.
        assertFalse(new File(cutter.getFilesDir(), "temp.mp4").exists());
    }

    @Test
    public void aRangeUnderFiveSecondsWritesNothing() {
        // 6.5 − 2 = 4.5 s is below the 5 s minimum, so the cutter shows an error and writes
        // nothing to MediaStore or to disk.
        save(2, 6.5f).findViewById(R.id.btn_ok).performClick();
        assertEquals(cutter.getString(R.string.too_small_error), ShadowToast.getTextOfLatestToast());
        assertFalse(cutter.isFinishing());
        try (Cursor row = rows("sample_12s_640x360 cut.mp4")) {
            assertEquals(0, row.getCount());
        }
        assertEquals(0, StorageDirs.getMoviesDir().list().length);
    }

    @Test
    public void anEmptyOrExistingNameKeepsTheDialogOpenWithItsError() {
        Dialog dialog = save(2, 9);
        EditText name = dialog.findViewById(R.id.et_file_name);
        TextInputLayout layout = dialog.findViewById(R.id.text_input_layout);
        // A name of only spaces counts as empty.
        name.setText("  ");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(cutter.getString(R.string.msg_not_be_empty), layout.getError().toString());

        name.setText("SAMPLE_8S_320x240");
        // The duplicate-name error appears as soon as the text changes, before OK is pressed, and
        // pressing OK keeps it and does not open another dialog.
        assertEquals(cutter.getString(R.string.msg_file_already_exists), layout.getError().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(cutter.getString(R.string.msg_file_already_exists), layout.getError().toString());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
