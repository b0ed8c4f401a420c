/*
 * Robolectric tests that run MainActivity with a TemporaryFolder as external storage and media
 * copied in by TestMedia. start launches the activity, then polls the main looper until the
 * background scan re-enables the adapter. Most tests then check main.rows by name, or view holders
 * bound straight from the adapter. Settings go into the default preferences and ignore entries
 * into DatabaseHandler before start or a rescan reads them.
 */
package com.garsalor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    MainActivity main;

    /** Launches the library on the temp storage and lets its scan finish. */
    MainActivity start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScan();
        return main;
    }

    void waitForScan() throws InterruptedException {
        // Up to 400 polls of 25 ms, about ten seconds; idling the main looper lets the scan's
        // posted UI runnable run.
        for (int i = 0; i < 400 && !main.adapter.isAllItemsEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("scan finished", main.adapter.isAllItemsEnabled());
    }

    void rescan() throws InterruptedException {
        main.scan();
        // Checks that scan disables the rows synchronously, before its thread ends.
        assertFalse(main.adapter.isAllItemsEnabled());
        waitForScan();
    }

    List<String> names() {
        List<String> names = new ArrayList<String>();
        for (FileElement fe : main.rows) names.add(fe.getName());
        return names;
    }

    ListAdapter.ViewHolder row(int position) {
        // Binds a new holder by hand, so a row's views can be checked without any layout pass.
        ListAdapter.ViewHolder holder = main.adapter.onCreateViewHolder(main.rList, 0);
        main.adapter.onBindViewHolder(holder, position);
        return holder;
    }

    File media(String made, String path) throws Exception {
        return TestMedia.copy(made, new File(storage.getRoot(), path));
    }

    static void setting(String key, boolean value) {
        // commit writes the value synchronously, so a scan or show started right after reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    Intent nextPlayed() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void scanStoresNewMediaAndBrowsesIntoFolders() throws Exception {
        File video = media("video.mp4", "Movies/video.mp4");
        media("song.mp3", "Movies/song.mp3");
        // Copied as a file named "mp3" with no extension.
        media("song.mp3", "mp3");
        start();
        // Folders come before media.
        assertEquals("[Movies, mp3]", names().toString());
        // Named by its extension alone: no dot, so the whole name shows.
        assertEquals("mp3", row(1).tName.getText().toString());
        // Movies holds two media, shown through the media_count_plus string.
        assertEquals(main.getString(R.string.media_count_plus, "2"), row(0).tDimensions.getText().toString());
        // Both media are unplayed and newly added, so the folder gets the new badge.
        assertEquals(View.VISIBLE, row(0).lNewFolders.getVisibility());
        main.open(0);
        assertEquals("[song.mp3, video.mp4]", names().toString());
        ListAdapter.ViewHolder row = row(1);
        assertEquals("video", row.tName.getText().toString());
        assertTrue(row.tDimensions.getText().toString().endsWith("KB · 320x240"));
        assertEquals("4s", row.tDuration.getText().toString());
        assertEquals(View.VISIBLE, row.lNewMedias.getVisibility());
        assertTrue(new File(main.rows.get(1).getImageID()).length() > 0);
        // The size text starts with kilobytes; truncated, it must equal the byte length divided by
        // 1024.
        assertEquals(video.length() / 1024, (long) Float.parseFloat(row.tDimensions.getText().toString().split(" ")[0]));
        assertEquals("2s", row(0).tDuration.getText().toString());
        assertEquals(1, main.db.getMediaAudioTracks("video.mp4", video.getParent()));
        main.onBackPressed();
        assertEquals("[Movies, mp3]", names().toString());
    }

    @Test
    public void scrolledMediaRowsShowTheirDurationAndBadge() throws Exception {
        // Six folders and six tracks give twelve rows, more than a 300 px list shows, so the loop
        // below must scroll to reach them all.
        for (char c = 'a'; c <= 'f'; c++) {
            media("song.mp3", "folder" + c + "/song.mp3");
            media("song.mp3", "track" + c + ".mp3");
        }
        start();
        main.rList.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        main.rList.layout(0, 0, 320, 300);
        List<String> seen = new ArrayList<String>();
        // Twenty 50 px scrolls; each media row bound along the way, recycled holders included,
        // must show its duration, new badge and zero left margin.
        for (int step = 0; step < 20; step++, main.rList.scrollBy(0, 50)) {
            for (int i = 0; i < main.rList.getChildCount(); i++) {
                ListAdapter.ViewHolder row = (ListAdapter.ViewHolder) main.rList.getChildViewHolder(main.rList.getChildAt(i));
                if (main.rows.get(row.getAdapterPosition()).isFolder()) continue;
                if (!seen.contains(row.tName.getText().toString())) seen.add(row.tName.getText().toString());
                assertEquals(View.VISIBLE, row.tDuration.getVisibility());
                assertEquals("2s", row.tDuration.getText().toString());
                assertEquals(View.VISIBLE, row.lNewMedias.getVisibility());
                assertEquals(View.GONE, row.lNewFolders.getVisibility());
                assertEquals(0, ((RelativeLayout.LayoutParams) row.tName.getLayoutParams()).leftMargin);
            }
        }
        assertEquals("[tracka, trackb, trackc, trackd, tracke, trackf]", seen.toString());
    }

    @Test
    public void hiddenNomediaAndIgnoredEntriesFollowTheirSettings() throws Exception {
        media("song.mp3", ".hidden/a.mp3");
        media("song.mp3", "quiet/b.mp3");
        new File(storage.getRoot(), "quiet/.nomedia").createNewFile();
        media("song.mp3", "c.mp3");
        media("song.mp3", "d.mp3");
        // Stored before start so buildMenu reads it and the first scan skips the file.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addIgnoredMedia("c.mp3", storage.getRoot().getPath(), 0);
        start();
        // The hidden folder, the folder with .nomedia and the ignored file are all left out.
        assertEquals("[d.mp3]", names().toString());
        setting("HANDLE_HIDDEN_FILES", true);
        setting("IGNORE_NOMEDIA", true);
        setting("USE_IGNORE_LIST", false);
        rescan();
        // With the three settings flipped, the rescan brings back both folders and c.mp3.
        assertEquals("[.hidden, quiet, c.mp3, d.mp3]", names().toString());
    }

    @Test
    public void aDeletedFileLeavesTheLibrary() throws Exception {
        File song = media("song.mp3", "song.mp3");
        start();
        assertEquals("[song.mp3]", names().toString());
        assertTrue(song.delete());
        rescan();
        assertTrue(main.rows.isEmpty());
        // With no media stored, getMediasAll returns null here rather than an empty list.
        assertNull(main.db.getMediasAll(main.previews));
    }

    @Test
    public void aTapPlaysAndTheNewBadgeGoes() throws Exception {
        File song = media("song.mp3", "song.mp3");
        start();
        main.rList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent played = nextPlayed();
        assertEquals(song.getPath(), played.getStringExtra("IMPORTED_FILE"));
        assertEquals("song.mp3", played.getStringExtra("MEDIA_TITLE"));
        assertFalse(played.getBooleanExtra("MEDIA_ISONLINE", true));
        assertTrue(main.db.getMediaSavedTime("song.mp3", song.getParent()) > 0);
        // The played row loses its new badge both when rebound and after a full show from the
        // database.
        assertEquals(View.GONE, row(0).lNewMedias.getVisibility());
        main.show(main.root);
        assertEquals(View.GONE, row(0).lNewMedias.getVisibility());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringMedia() throws Exception {
        media("song.mp3", "a.mp3");
        media("song.mp3", "b.mp3");
        media("song.mp3", "sub/c.mp3");
        start();
        // The folder comes first, so a.mp3 is at 1 and b.mp3 at 2.
        assertEquals("[sub, a.mp3, b.mp3]", names().toString());
        main.open(1);
        Intent played = nextPlayed();
        // The result answers the intent that was started, so it carries the player's request code.
        shadowOf(main).receiveResult(played, Activity.RESULT_OK, new Intent().putExtra("NEXT_COMMAND", true));
        played = nextPlayed();
        assertTrue(played.getStringExtra("IMPORTED_FILE").endsWith("b.mp3"));
        shadowOf(main).receiveResult(played, Activity.RESULT_OK, new Intent().putExtra("NEXT_COMMAND", true));
        // Next from the last row plays nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(played, Activity.RESULT_OK, new Intent().putExtra("PREV_COMMAND", true));
        assertTrue(nextPlayed().getStringExtra("IMPORTED_FILE").endsWith("a.mp3"));
        shadowOf(main).receiveResult(played, Activity.RESULT_OK, new Intent().putExtra("PREV_COMMAND", true));
        // Previous from a.mp3 reaches only the folder row, so nothing plays.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mediaFromAnotherAppGoesToThePlayer() {
        // A VIEW intent with a file URI reaches the player as not online, and the library
        // finishes.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/clip.mp4"))).setup().get();
        Intent played = nextPlayed();
        assertEquals("file:///sdcard/clip.mp4", played.getStringExtra("IMPORTED_FILE"));
        assertFalse(played.getBooleanExtra("MEDIA_ISONLINE", true));
        assertTrue(main.isFinishing());
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/live.mp4"))).setup().get();
        played = nextPlayed();
        assertTrue(played.getBooleanExtra("MEDIA_ISONLINE", false));
        assertEquals("live.mp4", played.getStringExtra("MEDIA_TITLE"));
    }

    @Test
    public void anEmptyStorageListsNothing() throws Exception {
        start();
        assertTrue(main.rows.isEmpty());
        main.onBackPressed();
        // Back at root finishes the activity even with an empty list.
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchFiltersTheRowsAndHighlightsTheMatch() throws Exception {
        media("song.mp3", "Holiday.mp3");
        media("song.mp3", "work.mp3");
        start();
        // An upper-case query matches "Holiday"; the span from 4 to 7 covers "day".
        main.eSearch.setText("DAY");
        assertEquals("[Holiday.mp3]", names().toString());
        Spanned name = (Spanned) row(0).tName.getText();
        BackgroundColorSpan span = name.getSpans(0, name.length(), BackgroundColorSpan.class)[0];
        assertEquals(4, name.getSpanStart(span));
        assertEquals(7, name.getSpanEnd(span));
        main.eSearch.setText("zzz");
        assertTrue(main.rows.isEmpty());
        main.eSearch.setText("");
        assertEquals("[Holiday.mp3, work.mp3]", names().toString());
        // With an empty query the adapter gets null, so the name is plain text.
        assertFalse(row(0).tName.getText() instanceof Spanned);
    }

    /** Long-presses the row and picks the option. */
    void option(int position, int option) {
        main.rList.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoDescribesAProbedFile() throws Exception {
        media("video.mp4", "video.mp4");
        start();
        // Option 1 on a media row is info.
        option(0, 1);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.startsWith("Video: mpeg4") && info.contains("320x240"));
        assertTrue(info, info.contains("Audio: aac") && info.contains("Audio tracks: 1\nAdded: "));
    }

    @Test
    public void ignoringTakesThePressedAndCheckedRowsOutForGood() throws Exception {
        media("song.mp3", "a.mp3");
        media("song.mp3", "b.mp3");
        media("song.mp3", "c.mp3");
        start();
        // c.mp3 is checked through its checkbox, then a.mp3 is ignored by long press, so both go.
        row(2).checkBox.performClick();
        option(0, 2);
        assertEquals("[b.mp3]", names().toString());
        // Waits for the scan that ignore started; the rescan after it must still leave both out.
        waitForScan();
        rescan();
        assertEquals("[b.mp3]", names().toString());
        assertEquals(2, main.db.getIgnoredMedias().size());
    }

    @Test
    public void theMenuTakesAnIgnoredEntryBackAndOpensSettings() throws Exception {
        media("song.mp3", "c.mp3");
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addIgnoredMedia("c.mp3", storage.getRoot().getPath(), 0);
        start();
        assertTrue(main.rows.isEmpty());
        ExpandableListView menu = main.lMenu;
        menu.expandGroup(0);
        assertEquals("c.mp3", menu.getExpandableListAdapter().getChild(0, 0));
        // Flat position 1 is the first child of the expanded group 0.
        menu.performItemClick(new View(main), 1, 0);
        waitForScan();
        assertEquals("[c.mp3]", names().toString());
        assertEquals(0, main.lMenu.getExpandableListAdapter().getChildrenCount(0));
        // Clicks the settings header at its flat position.
        menu.performItemClick(new View(main), menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
