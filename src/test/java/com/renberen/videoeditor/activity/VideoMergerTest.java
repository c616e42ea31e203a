/*
 * Runs the merge flow end to end: MainActivity's Merge button starts VideoMerger, which at once
 * starts VideoSelectorMulti for a result. The tests drive that picker's left page of device
 * videos, its right page of chosen ones and its search, and then hand its result back by hand. In
 * the merger they reorder or swipe rows and save. The saved file is found through its MediaStore
 * row under Movies/<package>/ and checked with MediaStoreProvider.probe and ffmpeg crops, covering
 * scaling to the largest size, stream copy, refusals and the fast scroller. openPicker sets the
 * fields that every other helper uses, so it must run first.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.recyclerviewfastscroll.FastScroller;
import com.renberen.videoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Device;
import host.MediaStoreProvider;
import util.MediaUtils;

@RunWith(RobolectricTestRunner.class)
public class VideoMergerTest {

    private VideoMerger merger;
    /**
     * The picker launch the merger recorded; its intent both builds the picker and routes the
     * picker's result back.
     */
    private ShadowActivity.IntentForResult pickerRequest;
    /**
     * Kept so a test can pause, stop and restart the picker.
     */
    private ActivityController<VideoSelectorMulti> pickerController;
    private VideoSelectorMulti picker;

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** Home, Merge: the merger opens the picker at once, which lists the device's videos. */
    private void openPicker() {
        // Robolectric never launches the activities an activity starts, so each screen is built
        // from the intent the previous one started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_merge).performClick();
        merger = Robolectric.buildActivity(VideoMerger.class, shadowOf(main).getNextStartedActivity()).setup().get();
        pickerRequest = shadowOf(merger).getNextStartedActivityForResult();
        pickerController = Robolectric.buildActivity(VideoSelectorMulti.class, pickerRequest.intent).setup();
        picker = pickerController.get();
        // Loading runs asynchronously; this blocks for up to 20 s until the left page has rows.
        Device.waitFor(() -> page(0).getAdapter().getItemCount() > 0, 20000);
    }

    private ViewGroup pageView(int index) {
        // Child 0 is the left list of device videos and child 1 the chosen list, as the tests use
        // them; both pages must already be children of the pager.
        return (ViewGroup) ((ViewGroup) picker.findViewById(R.id.view_pager)).getChildAt(index);
    }

    private RecyclerView page(int index) {
        return pageView(index).findViewById(R.id.recycler_view);
    }

    /**
     * Searches only rows already laid out, so a title scrolled off screen throws AssertionError.
     * After the click, one second of main-looper time runs so posted updates and animations
     * settle.
     */
    private static void tap(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_media_title)).getText().toString().equals(title)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The titles the list shows, top to bottom. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(SoundReplacementTest.title(list, i));
        }
        return titles;
    }

    /** The picker's confirm button; its result goes back to the merger as the system hands it. */
    private void confirm() {
        picker.findViewById(R.id.fab).performClick();
        // Robolectric delivers no results by itself, so the picker's code and intent are passed to
        // the merger's onActivityResult and the looper is idled.
        shadowOf(merger).receiveResult(pickerRequest.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down at (x, y) on the list and moved by (dx, dy) in ten steps before it lifts. */
    private static void move(RecyclerView list, float x, float y, float dx, float dy) {
        // Every event shares the down time t, and moves come 20 ms apart in tenths of the
        // distance; for dy 150 the y steps are 15, 30 … 150. The looper clock advances with each
        // step so drag and swipe detection see real-time motion, and one second after the up lets
        // the settle animation finish.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Save, OK in the name dialog; returns the saved file, the one row in Movies/<package>/. */
    private File save() {
        shadowOf(merger).clickMenuItem(R.id.action_save);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.et_file_name);
        // The default name must begin "Video merged " plus today's date in yyyyMMdd- form.
        assertTrue(name.getText().toString().startsWith(
                "Video merged " + MediaUtils.formatDate("yyyyMMdd-", System.currentTimeMillis())));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Device.waitFor(merger::isFinishing, 120000);
        assertEquals(MyStudio.class.getName(), shadowOf(merger).getNextStartedActivity().getComponent().getClassName());
        // Exactly one row must exist under the app's Movies folder, so each test can save only
        // once; column _data gives the file path.
        try (Cursor cursor = merger.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "relative_path=?", new String[]{"Movies/" + merger.getPackageName() + "/"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    /** Puts a copy of the 8 s sample on the device under another name. */
    private static File copyOf8s(String name) throws Exception {
        // Copies the file named Device.VIDEO_8S in the public Movies folder and registers it by
        // path and MIME type; Files.copy throws if the name already exists.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        Files.copy(new File(copy.getParentFile(), Device.VIDEO_8S).toPath(), copy.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return copy;
    }

    /** Mean luma of a 40x40 block at the left edge, mid height, of the frame at the given second. */
    private static int leftEdgeLuma(File video, int second) throws Exception {
        // Seeks with -ss before -i, crops 40x40 from x 0 and rows ih/2-20 to ih/2+20, and emits
        // gray, one byte per pixel, so a full crop gives 1600 bytes. If ffmpeg writes nothing, the
        // division by pixels.length throws ArithmeticException.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "" + second, "-i", video.getPath(),
                "-vf", "crop=40:40:0:ih/2-20", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] pixels = process.getInputStream().readAllBytes();
        long sum = 0;
        for (byte pixel : pixels) sum += pixel & 0xff;
        return (int) (sum / pixels.length);
    }

    @Test
    public void differentSizesAreScaledToTheLargestAndJoinedInTheOrderShown() throws Exception {
        openPicker();
        // A tap in the left list moves the video to the chosen page; with two chosen, page 1 has a
        // visible second child.
        tap(page(0), "sample_12s_640x360");
        tap(page(0), "sample_8s_320x240");
        assertEquals(View.VISIBLE, page(1).getChildAt(1).getVisibility());
        confirm();

        // Drag the first row's handle one row down.
        RecyclerView list = merger.findViewById(R.id.rv_video_list);
        View row = list.getChildAt(0);
        View handle = row.findViewById(R.id.iv_drag_handle);
        // Starts at the handle's centre on the first row and moves 1.5 row heights down, past the
        // second row's middle, so the two rows swap.
        move(list, handle.getLeft() + handle.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, row.getHeight() * 1.5f);
        assertEquals("sample_8s_320x240", merger.adapter.getItem(0).getTitle());

        File saved = save();
        ContentValues info = MediaStoreProvider.probe(saved);
        // The merge takes the larger clip's 640x360, and its length is 8 s plus 12 s, i.e. 20000
        // ms within 300 ms.
        assertEquals(640, (int) info.getAsInteger("width"));
        assertEquals(360, (int) info.getAsInteger("height"));
        assertEquals(20000, info.getAsLong("duration"), 300);
        // The 4:3 clip comes first, padded black at its sides; the 16:9 one fills the frame.
        assertTrue(leftEdgeLuma(saved, 1) < 25);
        assertTrue(leftEdgeLuma(saved, 15) > 40);
    }

    @Test
    public void sameSizeClipsAreJoinedWithoutReencoding() throws Exception {
        File copy = copyOf8s("copy_8s.mp4");
        openPicker();
        tap(page(0), "sample_8s_320x240");
        // The second one is found by search.
        MenuItem search = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("COPY", false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(picker.findViewById(R.id.rv_video_list_full), "copy_8s");
        assertEquals(2, page(1).getAdapter().getItemCount());
        confirm();

        File saved = save();
        ContentValues info = MediaStoreProvider.probe(saved);
        assertEquals(320, (int) info.getAsInteger("width"));
        // Two 320-wide 8 s clips give a 320-wide output of 16000 ms.
        assertEquals(16000, info.getAsLong("duration"), 300);
        // A stream copy keeps the clips' bytes; a re-encode at crf 18 would be several times larger.
        assertTrue(saved.length() < 2.2 * copy.length());
    }

    @Test
    public void aSwipedRowIsLeftOutOfTheMerge() throws Exception {
        copyOf8s("copy_8s.mp4");
        openPicker();
        tap(page(0), "sample_8s_320x240");
        tap(page(0), "copy_8s");
        tap(page(0), "sample_12s_640x360");
        confirm();

        // Swipe the third row off to the right.
        RecyclerView list = merger.findViewById(R.id.rv_video_list);
        // The third row is sample_12s_640x360; a swipe from a quarter of the width over 0.7 of it
        // removes that row, so only the two 320-wide clips are merged.
        View row = list.getChildAt(2);
        move(list, row.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.7f, 0);
        assertEquals(2, list.getChildCount());

        ContentValues info = MediaStoreProvider.probe(save());
        assertEquals(320, (int) info.getAsInteger("width"));
        assertEquals(16000, info.getAsLong("duration"), 300);
    }

    @Test
    public void pickerSearchOffersTheVideosNotChosenThroughMovesAndReloads() throws Exception {
        File copy = copyOf8s("copy_8s.mp4");
        openPicker();
        MenuItem search = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        SearchView query = (SearchView) search.getActionView();
        RecyclerView results = picker.findViewById(R.id.rv_video_list_full);
        // Chosen, then tapped back into the left list: search finds it again.
        tap(page(0), "sample_8s_320x240");
        // Tapping a chosen row returns it to the left list.
        tap(page(1), "sample_8s_320x240");
        search.expandActionView();
        query.setQuery("8S", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Both titles containing "8s" are listed in title order.
        assertEquals(List.of("copy_8s", "sample_8s_320x240"), titles(results));
        search.collapseActionView();

        // The picker is left and shown again while one video is deleted, and a search is typed
        // before the reload lands: the next change shows neither the deleted nor the chosen one.
        tap(page(0), "sample_12s_640x360");
        // copy_8s's row is deleted while the picker is stopped, so resuming reloads; "8" is typed
        // before that reload lands. Afterwards the left list holds only sample_8s_320x240, since
        // the 12 s clip is chosen and the copy is gone.
        pickerController.pause().stop();
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_data=?", new String[]{copy.getPath()});
        pickerController.start().resume();
        search.expandActionView();
        query.setQuery("8", false);
        Device.waitFor(() -> page(0).getAdapter().getItemCount() == 1, 20000);
        // Appending "S" makes the query "8S", which must now filter the reloaded data.
        query.setQuery("S", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sample_8s_320x240"), titles(results));
    }

    @Test
    public void aSaveMediaStoreRefusesIsReportedAsFailed() throws Exception {
        copyOf8s("copy_8s.mp4");
        openPicker();
        tap(page(0), "sample_8s_320x240");
        tap(page(0), "copy_8s");
        confirm();

        // Both videos are chosen before inserts are refused, so the failure happens only at save.
        Device.refuseInserts();
        shadowOf(merger).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        String failed = merger.getString(R.string.save_failed);
        Device.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 60000);
        assertFalse(merger.isFinishing());
    }

    @Test
    public void oneVideoIsRefusedAndGoingBackClosesTheMerger() {
        openPicker();
        tap(page(0), "sample_12s_640x360");
        picker.findViewById(R.id.fab).performClick();
        // With one video chosen, confirming keeps the picker open and shows a toast.
        assertFalse(picker.isFinishing());
        assertEquals(picker.getString(R.string.msg_select_two_videos_required), ShadowToast.getTextOfLatestToast());

        picker.onBackPressed();
        // The result delivered here is whatever going back left, and the merger must close on it.
        confirm();
        assertTrue(merger.isFinishing());
    }

    @Test
    public void draggingTheFastScrollerScrollsTheLeftListAndNamesTheSection() throws Exception {
        // 26 clips a_clip … z_clip plus the two samples make 28 titles.
        for (char c = 'a'; c <= 'z'; c++) copyOf8s(c + "_clip.mp4");
        openPicker();
        FastScroller scroller = pageView(0).findViewById(R.id.fast_scroller);
        // x lies 4 px inside the scroller's right edge, in the page view's coordinates, so the
        // down and the move land on the scroller.
        float x = scroller.getLeft() + scroller.getWidth() - 4;
        long t = SystemClock.uptimeMillis();
        pageView(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
        // Moving to half the scroller's height should bring the middle of the list into view.
        pageView(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, scroller.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // 28 videos by title: the middle one, position 14, is o_clip.
        assertEquals("o", scroller.bubble.getText().toString());
        LinearLayoutManager layout = (LinearLayoutManager) page(0).getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= 14 && layout.findLastVisibleItemPosition() >= 14);
    }
}
