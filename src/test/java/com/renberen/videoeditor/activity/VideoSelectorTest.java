/*
 * Tests VideoSelector as opened by VideoCutter: which rows it lists and in what order, each row's
 * size and duration, date and cover, and case-insensitive search with the match highlighted. It
 * also checks the result intent for a tapped row, titles whose upper-case form is longer, and the
 * empty state with back closing the tool. openPicker builds the picker from the intent the tool
 * started and waits for loading to finish.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class VideoSelectorTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** The picker the tool started, launched from the tool's Intent, once its list has loaded. */
    private static VideoSelector openPicker(Activity tool) {
        // The tool starts the picker for a result at once; building from that intent keeps its
        // extras.
        Intent started = shadowOf(tool).getNextStartedActivityForResult().intent;
        VideoSelector picker = Robolectric.buildActivity(VideoSelector.class, started).setup().get();
        Device.waitFor(() -> picker.loadTask == null, 20000);
        return picker;
    }

    /**
     * Collects the text of the given TextView id from each laid-out row, top to bottom.
     */
    private static List<String> rows(VideoSelector picker, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < picker.videoList.getChildCount(); i++) {
            texts.add(((TextView) picker.videoList.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void listsVideosOfFiveSecondsOrMoreSearchesAndHandsTheTappedOneBack() throws Exception {
        // A video written through the stand-in MediaStore as an app writes one: a pending row, its
        // bytes, then published; its duration comes from the stand-in's scan.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "holiday.mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/");
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), Device.VIDEO_12S).toPath(), out);
        }
        values.clear();
        // Clearing IS_PENDING publishes the row so the picker's query can see it.
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);

        VideoCutter cutter = Robolectric.buildActivity(VideoCutter.class).setup().get();
        VideoSelector picker = openPicker(cutter);
        assertEquals(View.VISIBLE, picker.videoList.getVisibility());
        // Titles appear without their extension, in title order.
        assertEquals(List.of("holiday", "sample_12s_640x360", "sample_8s_320x240"), rows(picker, R.id.tv_media_title));
        List<String> sizes = rows(picker, R.id.tv_media_size_duration);
        // The size-and-duration text ends with the duration in mm:ss.
        assertTrue(sizes.toString(), sizes.get(0).endsWith("00:12") && sizes.get(2).endsWith("00:08"));
        assertTrue(rows(picker, R.id.tv_media_date).get(0).length() > 0);
        assertNotNull(((ImageView) picker.videoList.getChildAt(0).findViewById(R.id.iv_cover)).getDrawable());

        picker.searchMenuItem.expandActionView();
        // "8S" matches "8s" regardless of case, and exactly one TextAppearanceSpan must cover the
        // match in its original case.
        picker.searchView.setQuery("8S", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sample_8s_320x240"), rows(picker, R.id.tv_media_title));
        Spanned title = (Spanned) ((TextView) picker.videoList.getChildAt(0).findViewById(R.id.tv_media_title)).getText();
        TextAppearanceSpan[] spans = title.getSpans(0, title.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals("8s", title.subSequence(title.getSpanStart(spans[0]), title.getSpanEnd(spans[0])).toString());

        picker.videoList.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked video comes back as a VideoDetail in extra "extra_video_detail"; its display
        // name keeps the extension and its duration is 8000 ms within 100.
        VideoDetail chosen = shadowOf(picker).getResultIntent().getParcelableExtra("extra_video_detail");
        assertEquals(Device.VIDEO_8S, chosen.getDisplayName());
        assertEquals(8000, chosen.getDuration(), 100);
    }

    @Test
    public void aMatchAfterALetterThatUppercasesLongerIsListed() throws Exception {
        // "ß" uppercases to "SS", so the uppercased title is one longer than the one shown.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File copy = new File(movies, "Straße holiday.mp4");
        Files.copy(new File(movies, Device.VIDEO_12S).toPath(), copy.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        VideoSelector picker = openPicker(Robolectric.buildActivity(VideoCutter.class).setup().get());
        picker.searchMenuItem.expandActionView();
        // "HOLIDAY" starts at index 7 in the shown title but at index 8 in "STRASSE HOLIDAY", and
        // the row must still be listed.
        picker.searchView.setQuery("HOLIDAY", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Straße holiday"), rows(picker, R.id.tv_media_title));
    }

    @Test
    public void aDeviceWithoutVideosShowsTheEmptyTextAndBackingOutClosesTheTool() {
        // Deleting every video row leaves the picker nothing to show.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        VideoCutter cutter = Robolectric.buildActivity(VideoCutter.class).setup().get();
        VideoSelector picker = openPicker(cutter);
        assertEquals(View.VISIBLE, picker.emptyView.getVisibility());
        assertEquals(View.GONE, picker.videoList.getVisibility());

        picker.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(picker.isFinishing());
        // Back leaves no chosen video, and the cutter must finish once that result is passed to
        // it.
        shadowOf(cutter).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(cutter.isFinishing());
    }
}
