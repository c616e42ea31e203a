/*
 * Drives MyStudio, the browser for saved videos and sounds, through Robolectric against MediaStore
 * rows that the test inserts itself. save writes a device sample into the app's folder and
 * backdates its file. launch opens the studio on a chosen tab and waits until both fragments have
 * finished loading. shown, row, menu and rename then read and act on the RecyclerView lists. rows
 * reads MediaStore afterwards, so each test checks both what the list shows and what the store
 * holds. Device.setUp must run before each test.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.videoeditor.R;
import com.renberen.videoeditor.fragment.MusicStudio;
import com.renberen.videoeditor.fragment.VideoStudio;
import com.renberen.videoeditor.model.SoundDetail;
import com.renberen.videoeditor.model.VideoDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.adapter.CategoryMediaAdapter;
import app.adapter.SoundListAdapter;
import app.media.StorageDirs;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class MyStudioTest {

    static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    static final Uri SOUNDS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * The L makes the arithmetic long, so 400 × DAY = 34,560,000,000 ms does not overflow int in
     * save and day.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Set by launch; video and music are the two studio fragments found among the activity's
     * fragments.
     */
    MyStudio activity;
    VideoStudio video;
    MusicStudio music;

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** Saves a copy of a device sample into the app's folder as the tools do, dated daysAgo. */
    static Uri save(String sample, String name, int daysAgo) throws Exception {
        // The extension alone picks the collection and folder, so any name that does not end in
        // .mp4 is stored as a sound.
        boolean isVideo = name.endsWith(".mp4");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, isVideo ? StorageDirs.getMoviesDirPath() : StorageDirs.getMusicDirPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The row stays pending while its bytes are copied and is only released after the copy
        // finishes, so the studio never sees a half-written file.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(isVideo ? VIDEOS : SOUNDS, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(new File(Environment.getExternalStoragePublicDirectory(isVideo
                    ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC), sample).toPath(), out);
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        // Backdating the file's modification time is what places the save under an older date
        // header; for example, daysAgo 2 gives now minus 172,800,000 ms, which matches day(2).
        new File(isVideo ? StorageDirs.getMoviesDir() : StorageDirs.getMusicDir(), name)
                .setLastModified(System.currentTimeMillis() - daysAgo * DAY);
        return uri;
    }

    /** "title|display name" of each MediaStore row in the app's folder, whose file exists. */
    static List<String> rows(Uri collection) {
        List<String> rows = new ArrayList<>();
        // Limits the query to the app's movies and music folders and sorts by display name, so
        // comparisons with expected lists are order-stable.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(collection,
                new String[]{"title", "_display_name", "_data"}, "relative_path IN (?,?)",
                new String[]{StorageDirs.getMoviesDirPath(), StorageDirs.getMusicDirPath()}, "_display_name")) {
            while (c.moveToNext()) {
                // The path is the failure message, so a row left behind after its file was renamed
                // or deleted is named in the report.
                assertTrue(c.getString(2), new File(c.getString(2)).isFile());
                rows.add(c.getString(0) + "|" + c.getString(1));
            }
        }
        return rows;
    }

    void launch(int tab) throws Exception {
        // extra_current_tab picks the page the studio opens on: 0 is videos and 1 is sounds.
        activity = Robolectric.buildActivity(MyStudio.class,
                new Intent().putExtra("extra_current_tab", tab)).setup().get();
        for (Object page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof VideoStudio) video = (VideoStudio) page;
            if (page instanceof MusicStudio) music = (MusicStudio) page;
        }
        // Both fragments load in the background; a null loadTask in each means loading has
        // finished, and the idle that follows runs the UI updates they posted.
        Device.waitFor(() -> video.loadTask == null && music.loadTask == null, 10000);
        idle();
    }

    static void idle() {
        // Advances the paused main looper by 100 ms, running posted work and any delayed work due
        // in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The studio list's rows: a header's text, or a media row's title. */
    static List<String> shown(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The video list uses CategoryMediaAdapter and the sound list SoundListAdapter; in
            // both, a date header comes back as a String item.
            Object item = list.getAdapter() instanceof CategoryMediaAdapter
                    ? ((CategoryMediaAdapter) list.getAdapter()).getItem(i) : ((SoundListAdapter) list.getAdapter()).getItem(i);
            shown.add(item instanceof VideoDetail ? ((VideoDetail) item).getTitle()
                    : item instanceof SoundDetail ? ((SoundDetail) item).getTitle() : (String) item);
        }
        return shown;
    }

    static View row(RecyclerView list, int position) {
        idle();
        // Idling first lets the RecyclerView lay out; a position that has no bound view holder
        // yields null here and the call fails.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that may return the root itself and returns the first match in child
        // order, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens a row's ⋮ menu and taps its item at position: rename, detail, share, delete. */
    static void menu(RecyclerView list, int row, int position) {
        row(list, row).findViewById(R.id.ib_more).performClick();
        // The row's menu is the latest popup window; the ListView inside it receives the click at
        // the item position.
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class)
                .performItemClick(null, position, 0);
    }

    static void rename(RecyclerView list, int row, String name) {
        menu(list, row, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_file_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** The Intent inside the chooser that the app started last. */
    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Unwraps the chooser because open, share and multi-share all go through a chooser; the
        // assertion above rejects a direct start.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    static void swipe(View pager, float fromX, float toX) {
        // Plays a drag as DOWN, ten MOVE steps 10 ms apart each covering a tenth of the distance,
        // then UP at 110 ms; from 280 to 20, step 5 is at x = 150.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The header of a day: its year only if not this year's. */
    static String day(int daysAgo) {
        // 400 days always falls in an earlier year, so day(400) carries the year, while day(0)
        // never does.
        long time = System.currentTimeMillis() - daysAgo * DAY;
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.getDefault());
        boolean thisYear = year.format(time).equals(year.format(System.currentTimeMillis()));
        return new SimpleDateFormat(thisYear ? "dd MMMM" : "dd MMMM yyyy", Locale.getDefault()).format(time);
    }

    @Test
    public void tabsListTheSavesUnderDateHeadersNewestFirstAndSearchNarrows() throws Exception {
        save(Device.VIDEO_12S, "earlier.mp4", 2);
        save(Device.VIDEO_8S, "today.mp4", 0);
        save(Device.VIDEO_12S, "last year.mp4", 400);
        save(Device.MUSIC_10S, "song.mp3", 0);
        // Tab 1 is the sounds page, so the pager must start there.
        launch(1);  // as SoundExtractor opens it
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(Arrays.asList(day(0), "song"), shown(music.studioList));

        activity.tabs.getTabAt(0).select();
        idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
        // The device's own samples in Movies/ are not listed
        assertEquals(Arrays.asList(day(0), "today", day(2), "earlier",
                day(400), "last year"), shown(video.studioList));

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Expanding search hides the tabs, and paging is blocked until the search collapses.
        menu.performIdentifierAction(R.id.action_search, 0);
        assertEquals(View.GONE, activity.tabs.getVisibility());
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("LIER", false);
        idle();
        assertEquals(Arrays.asList("earlier"), shown(video.studioList));
        Spanned title = (Spanned) ((TextView) row(video.studioList, 0).findViewById(R.id.tv_media_title)).getText();
        Object[] spans = title.getSpans(0, title.length(), Object.class);
        assertEquals(1, spans.length);
        assertEquals(3, title.getSpanStart(spans[0]));
        assertEquals(7, title.getSpanEnd(spans[0]));
        // Dragging leftward 260 px would normally turn to the sounds page.
        swipe(activity.viewPager, 280, 20);
        assertEquals("no paging while searching", 0, activity.viewPager.getCurrentItem());

        menu.findItem(R.id.action_search).collapseActionView();
        assertEquals(View.VISIBLE, activity.tabs.getVisibility());
        // Three headers and three titles come back once the search is cleared.
        assertEquals(6, shown(video.studioList).size());
        swipe(activity.viewPager, 280, 20);
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void tapOpensShareSendsAndTheMenuRenamesDetailsAndDeletes() throws Exception {
        Uri clip = save(Device.VIDEO_12S, "clip.mp4", 0);
        save(Device.MUSIC_10S, "song.mp3", 0);
        launch(0);
        RecyclerView list = video.studioList;

        // Row 0 is the date header, so row 1 is the clip; a tap opens it in a viewer chooser with
        // the MediaStore uri and mp4 type.
        row(list, 1).performClick();
        Intent open = chosen();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(clip, open.getData());
        assertEquals("video/mp4", open.getType());
        // Menu positions are 0 rename, 1 detail, 2 share and 3 delete.
        menu(list, 1, 2);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(clip, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        menu(list, 1, 1);
        String detail = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(detail, detail.contains("640x360") && detail.contains(new File(StorageDirs.getMoviesDir(), "clip.mp4").getPath()));
        ShadowDialog.getLatestDialog().dismiss();

        rename(list, 1, "renamed");
        // Renaming finishes asynchronously, so the test waits for the list to show the new title
        // before checking the store.
        Device.waitFor(() -> shown(list).contains("renamed"), 10000);
        // Title and display name both change, and the old file is gone from disk.
        assertEquals(Arrays.asList("renamed|renamed.mp4"), rows(VIDEOS));
        assertFalse(new File(StorageDirs.getMoviesDir(), "clip.mp4").exists());

        menu(list, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> shown(list).isEmpty(), 10000);
        assertEquals(Arrays.asList(), rows(VIDEOS));
        assertEquals(View.VISIBLE, video.emptyView.getVisibility());

        // A sound keeps its own extension through the rename dialog
        activity.tabs.getTabAt(1).select();
        idle();
        rename(music.studioList, 1, "tune");
        Device.waitFor(() -> shown(music.studioList).contains("tune"), 10000);
        assertEquals(Arrays.asList("tune|tune.mp3"), rows(SOUNDS));
    }

    @Test
    public void longPressSelectsAndSeveralGoAfterTheSystemDeleteRequest() throws Exception {
        save(Device.VIDEO_8S, "a.mp4", 0);
        save(Device.VIDEO_8S, "b.mp4", 1);
        save(Device.VIDEO_8S, "c.mp4", 2);
        launch(0);
        RecyclerView list = video.studioList;
        assertEquals(Arrays.asList(day(0), "a", day(1), "b", day(2), "c"), shown(list));

        // A long press starts selection mode; the mode title is the count of selected media rows,
        // and tapping a selected row again deselects it.
        row(list, 1).performLongClick();
        assertEquals("1", activity.actionMode.getTitle());
        row(list, 3).performClick();
        assertEquals("2", activity.actionMode.getTitle());
        row(list, 3).performClick();
        assertEquals("1", activity.actionMode.getTitle());
        activity.actionMode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        // Select all gives 3 rather than 6, so header rows are never counted.
        assertEquals("3", activity.actionMode.getTitle());
        activity.actionMode.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        // Sharing ends selection mode.
        assertNull(activity.actionMode);

        row(list, 1).performLongClick();
        row(list, 3).performClick();
        activity.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Declining the system delete request deletes nothing and keeps the selection of 2, so the
        // user can try again.
        Device.answerDeleteRequest(activity, false);
        idle();
        assertEquals(3, rows(VIDEOS).size());
        assertEquals("2", activity.actionMode.getTitle());

        activity.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Accepting removes both files and rows, leaves only the third day's header and clip, and
        // closes selection mode.
        Device.answerDeleteRequest(activity, true);
        Device.waitFor(() -> shown(list).size() == 2, 10000);
        assertEquals(Arrays.asList(day(2), "c"), shown(list));
        assertEquals(Arrays.asList("c|c.mp4"), rows(VIDEOS));
        assertNull(activity.actionMode);
    }
}
