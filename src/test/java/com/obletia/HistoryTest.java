/*
 * Checks reading history: the history tab's list and ReadProgressManager's per-comic JSON records
 * under files/ls. In the first test, readers opened and destroyed from home write records. The tab
 * lists them, a row reopens its comic, a row's delete button removes one record file, and the
 * clear button removes them all. The other two tests drive ReadProgressManager directly: start
 * loads a comic's saved record, and updatePosition and markCompleted change it. A new manager then
 * reads it back after stop, and getAllHistory returns all readable records newest first.
 */
package com.obletia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obletia.activity.main;
import com.obletia.util.ReadProgressManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class HistoryTest extends AppTest {

    @Test
    public void theHistoryTabListsReaderRecordsNewestFirstAndRowsReopenDeleteAndClear() throws Exception {
        main home = home();
        open(home, R.id.wklist, 0).pause().stop().destroy();
        // Moving the clock a minute gives the second comic a later read time, so it sorts first in
        // the list.
        idle(60_000);
        open(home, R.id.wklist, 3).pause().stop().destroy();
        ((BottomNavigationView) home.findViewById(R.id.boview)).setSelectedItemId(R.id.history);
        RecyclerView list = home.findViewById(R.id.historylist);
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("春日物语", "星海少年"), texts(list, R.id.title));
        // A row shows the chapter name, the page counted from one, and the read time as
        // year-month-day hours:minutes.
        assertEquals("阅读至：第1话", texts(list, R.id.chaptername).get(0));
        assertEquals("第1页", texts(list, R.id.imagepos).get(0));
        assertTrue(texts(list, R.id.readtime).get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // The older row reopens its comic with the same id, title and cover extras that a grid tap
        // sends.
        row(list, 1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("101", intent.getStringExtra("comicID"));
        assertEquals("星海少年", intent.getStringExtra("title"));
        assertTrue(intent.getStringExtra("cover").endsWith("/img/cover.png?id=101"));

        // Deleting the newest row removes ls/201.json, the record of the comic opened from weekly
        // position 3.
        row(list, 0).findViewById(R.id.delete_btn).performClick();
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("星海少年"), texts(list, R.id.title));
        assertFalse(new File(home.getFilesDir(), "ls/201.json").exists());

        // Clearing empties the stored history, hides the list and the clear button, and shows the
        // empty view.
        home.findViewById(R.id.clear_history_btn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.history_emptyview).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.clear_history_btn).getVisibility());
        assertTrue(ReadProgressManager.getAllHistory(home).isEmpty());
    }

    @Test
    public void progressRoundTripsAndReopeningACompletedComicClearsTheMark() {
        Context app = RuntimeEnvironment.getApplication();
        ReadProgressManager first = new ReadProgressManager(app);
        first.start("7", "T", "C");
        // Saves chapter index 2, chapter id 7-3, name and image position 5, then marks the comic
        // completed.
        first.updatePosition(2, "7-3", "第3话", 5);
        first.markCompleted();
        first.stop();
        assertTrue(ReadProgressManager.isCompleted(app, "7"));

        ReadProgressManager again = new ReadProgressManager(app);
        // A new manager on the same comic gets every saved field back. Starting a completed comic
        // clears its mark, both in this instance and in the record read by isCompleted.
        again.start("7", "T", "C");
        assertEquals(2, again.getChapterIndex());
        assertEquals("7-3", again.getChapterID());
        assertEquals("第3话", again.getChapterName());
        assertEquals(5, again.getImagePosition());
        assertFalse(again.isCompleted());
        assertFalse(ReadProgressManager.isCompleted(app, "7"));
        again.stop();
        // One manager can be stopped and started again on another comic.
        again.start("8", "U", "D"); // a comic with no record starts at its beginning
        assertEquals(0, again.getImagePosition());
        again.stop();
    }

    @Test
    public void historyIsNewestFirstSkipsUnreadableFilesAndDeleteAndClearRemoveRecords() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "ls");
        dir.mkdirs();
        // Records with lastReadTime 1000 and 2000 come back with 2000 first. The file that is not
        // JSON is left out instead of failing the whole list.
        Files.writeString(new File(dir, "1.json").toPath(), "{\"comicID\": \"1\", \"lastReadTime\": 1000}");
        Files.writeString(new File(dir, "2.json").toPath(), "{\"comicID\": \"2\", \"lastReadTime\": 2000}");
        Files.writeString(new File(dir, "3.json").toPath(), "not json");
        List<JSONObject> history = ReadProgressManager.getAllHistory(app);
        assertEquals(2, history.size());
        assertEquals("2", history.get(0).getString("comicID"));
        // isCompleted reports false for the comic whose record cannot be read.
        assertFalse(ReadProgressManager.isCompleted(app, "3"));

        ReadProgressManager.deleteHistory(app, "2");
        assertEquals("1", ReadProgressManager.getAllHistory(app).get(0).getString("comicID"));
        // Clearing removes the records but keeps the ls directory. formatTime of 0 yields an empty
        // string rather than a date.
        ReadProgressManager.clearAllHistory(app);
        assertTrue(ReadProgressManager.getAllHistory(app).isEmpty());
        assertTrue(dir.isDirectory());
        assertEquals("", ReadProgressManager.formatTime(0));
    }
}
