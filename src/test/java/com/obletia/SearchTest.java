/*
 * Drives the search screen through Robolectric against the stub comic server: each test opens it
 * from the home screen, types a keyword, taps search, then checks the listed rows, toasts and
 * loading dialog. Answers arrive asynchronously, so checks wait with idleUntil before reading the
 * list or the latest toast.
 */
package com.obletia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obletia.activity.main;
import com.obletia.activity.search;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends AppTest {

    /**
     * Starts the screen from the intent the home button really fired, after checking that it
     * targets the search activity.
     */
    private search searchFromHome() throws Exception {
        main home = home();
        home.findViewById(R.id.gosearch).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(search.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(search.class, intent).setup().get();
    }

    private static void search(search screen, String keyword) {
        ((EditText) screen.findViewById(R.id.edittext)).setText(keyword);
        screen.findViewById(R.id.startsearch).performClick();
    }

    @Test
    public void aKeywordListsTheMatchingComicsAndBackClosesTheScreen() throws Exception {
        readToTheEnd("202");
        search screen = searchFromHome();
        search(screen, "星");
        RecyclerView list = screen.findViewById(R.id.searchlist);
        // The server's search action returns every title match without paging, so three rows means
        // the whole result has been bound.
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("星海少年", "星光约定", "星夜谜案"), texts(list, R.id.title));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.completed).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.completed).getVisibility());
        // The loading dialog must be gone once results are shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.end).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyKeywordWarnsAndSendsNothingAndANetworkErrorClosesTheDialogAndWarns() throws Exception {
        search screen = searchFromHome();
        search(screen, "");
        // Gives a stray request time to reach the server, so the check below can't pass only
        // because it ran too early.
        idle(200);
        assertEquals("搜索关键词不可为空！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.loadtext));
        // requests logs each path and query, so a missing action name shows that no search was
        // sent.
        assertFalse(server.requests.toString().contains("getSearchComics"));

        // Points the API at loopback port 1 so the connection fails and the search takes its
        // network-error path.
        main.Apiurl = "http://127.0.0.1:1/wmcomic/";
        search(screen, "星");
        assertEquals("正在搜索中...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loadtext)).getText().toString());
        idleUntil(() -> "网络出错，请重新搜索！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAnswerWithoutAResultListShowsNoneAndOneThatIsNotJsonClosesTheDialog() throws Exception {
        search screen = searchFromHome();
        main.Apiurl = server.url() + "comicdg/app.json"; // JSON without "data"
        search(screen, "星");
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.searchlist)).getAdapter().getItemCount());
        // ComicServer answers any path ending in /qd.php with the plain text ok, so parsing fails
        // and only the dialog's closing is checked.
        main.Apiurl = server.url() + "comicdg/qd.php"; // not JSON
        search(screen, "星");
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
