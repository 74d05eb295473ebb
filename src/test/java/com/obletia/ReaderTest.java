/*
 * Checks the reader activity, vwcomic, which keeps its lists and position in static fields that
 * AppTest resets before each test. readerFromHome loads home first, then builds the reader
 * straight from an intent made by comic(). lastImagesRequest finds the newest getChapterImages
 * request in server.requests; its id, comic and chapter number, tells which chapter the reader
 * asked for. The tests work the reader's controls, page seek bar, chapter sheet and fast scroller,
 * and check the progress it saves under files/ls.
 */
package com.obletia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obletia.activity.main;
import com.obletia.activity.vwcomic;
import com.obletia.list.list_banner;
import com.obletia.util.ReadProgressManager;
import com.youth.banner.Banner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ReaderTest extends AppTest {

    private static String text(vwcomic reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private static LinearLayoutManager pages() {
        // The page list's layout manager, used to read which page index is in view.
        return (LinearLayoutManager) vwcomic.chapterimagelist.getLayoutManager();
    }

    private String lastImagesRequest() {
        String last = null;
        // Each match overwrites the last, so the newest request wins; null if the reader never
        // asked for images.
        for (String r : server.requests) if (r.contains("getChapterImages")) last = r;
        return last;
    }

    private static ActivityController<vwcomic> readerFromHome(Intent intent) throws Exception {
        // Waits for the home lists and the settings before the reader starts; the home activity
        // itself is not kept.
        home();
        return reader(intent);
    }

    @Test
    public void tappingAComicInAGridOrTheBannerOpensTheReaderWithItsExtras() throws Exception {
        main home = home();
        // Position 0 of the monthly grid is comic 103. Its intent carries id, title and a cover
        // url ending in that comic's cover path.
        row(home.findViewById(R.id.molist), 0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(vwcomic.class.getName(), intent.getComponent().getClassName());
        assertEquals("103", intent.getStringExtra("comicID"));
        assertEquals("剑之彼方", intent.getStringExtra("title"));
        assertTrue(intent.getStringExtra("cover").endsWith("/img/cover.png?id=103"));

        Banner<?, ?> banner = home.findViewById(R.id.banner);
        // The banner's ViewPager2 holds a RecyclerView as its first child. getRealData maps the
        // current item to the comic shown, whose row is then tapped.
        RecyclerView pager = (RecyclerView) banner.getViewPager2().getChildAt(0);
        list_banner shown = (list_banner) banner.getAdapter().getRealData(banner.getCurrentItem());
        row(pager, banner.getCurrentItem()).performClick();
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(shown.getId(), intent.getStringExtra("comicID"));
        assertEquals(shown.getTitle(), intent.getStringExtra("title"));
    }

    @Test
    public void theReaderShowsTheChaptersAndTheFirstChapterPagesAndClosesOnItsCloseControl() throws Exception {
        vwcomic reader = open(home(), R.id.wklist, 0).get();
        assertEquals("星海少年", text(reader, R.id.title));
        assertEquals(Arrays.asList("第1话", "第2话", "第3话"), texts(vwcomic.chapterlist, R.id.name));
        assertEquals(Color.parseColor(main.Appcolor), ((TextView) row(vwcomic.chapterlist, 0)).getCurrentTextColor());
        // alltext is the chapter's page count, 4, and yktext the page in view counted from one.
        // The first chapter's images are asked for with id 101-1.
        assertEquals("4", text(reader, R.id.alltext));
        assertEquals("1", text(reader, R.id.yktext));
        assertTrue(lastImagesRequest().endsWith("id=101-1"));
        reader.findViewById(R.id.end).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void progressIsSavedAndReopeningResumesAtTheSavedChapterAndPage() throws Exception {
        main home = home();
        ActivityController<vwcomic> first = open(home, R.id.wklist, 0);
        vwcomic reader = first.get();
        RecyclerView.Adapter<?> chapterOne = vwcomic.chapterimagelist.getAdapter();
        // xyz moves to the next chapter, which swaps in a new adapter; the test waits for that
        // swap.
        reader.findViewById(R.id.xyz).performClick();
        idleUntil(() -> vwcomic.chapterimagelist.getAdapter() != chapterOne && vwcomic.chapterimagelist.getChildCount() > 0);
        idle(100);
        SeekBar bar = reader.findViewById(R.id.jdt);
        // Progress counts from one, so dragging to 3 lands on page index 2. After 1.1 s of clock
        // the record holds chapter 101-2 and imagePosition 2.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        idle(1100);
        File file = new File(reader.getFilesDir(), "ls/101.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals("101-2", saved.getString("chapterID"));
        assertEquals(2, saved.getInt("imagePosition"));
        first.pause().stop().destroy();

        // Reopening resumes at chapter index 1 and page index 2, shown as page 3, and asks for
        // 101-2's images.
        vwcomic again = reader(comic("101", "星海少年")).get();
        idle(200);
        assertEquals(1, vwcomic.chaptercheck);
        assertEquals(2, pages().findLastCompletelyVisibleItemPosition());
        assertEquals("3", text(again, R.id.yktext));
        assertTrue(lastImagesRequest().endsWith("id=101-2"));
    }

    @Test
    public void previousAndNextWarnAtEitherEndAndOtherwiseLoadTheirChapter() throws Exception {
        vwcomic reader = readerFromHome(comic("104", "钢铁之心")).get();
        // syz is previous and xyz next. On comic 104's first chapter previous only toasts, and on
        // its second chapter next only toasts.
        reader.findViewById(R.id.syz).performClick();
        assertEquals("没有上一章节了！", ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.xyz).performClick();
        idleUntil(() -> lastImagesRequest().endsWith("id=104-2"));
        assertEquals(1, vwcomic.chaptercheck);
        reader.findViewById(R.id.xyz).performClick();
        assertEquals("没有下一章节了！", ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.syz).performClick();
        idleUntil(() -> lastImagesRequest().endsWith("id=104-1"));
        assertEquals(0, vwcomic.chaptercheck);
    }

    @Test
    public void scrollingToTheEndAppendsTheNextChapterAndOnlyTheLastChapterEndMarksTheComicRead() throws Exception {
        ActivityController<vwcomic> controller = readerFromHome(comic("104", "钢铁之心"));
        vwcomic reader = controller.get();
        // Scrolling past the first chapter's four pages appends chapter 2, taking the adapter to 8
        // items and chaptercheck to 1. The comic is not yet marked read.
        vwcomic.chapterimagelist.scrollBy(0, 5000);
        idleUntil(() -> vwcomic.chapterimagelist.getAdapter().getItemCount() == 8);
        assertEquals(1, vwcomic.chaptercheck);
        assertFalse(ReadProgressManager.isCompleted(reader, "104"));
        // Reaching the end of the last chapter makes alltext 8, counting both chapters, and marks
        // comic 104 completed.
        vwcomic.chapterimagelist.scrollBy(0, 5000);
        idle(200);
        assertEquals("8", text(reader, R.id.alltext));
        assertEquals(7, pages().findLastVisibleItemPosition());
        assertTrue(ReadProgressManager.isCompleted(reader, "104"));
        controller.pause().stop().destroy(); // the last of chapter 2's four pages is saved as page 4
        // Destroying the reader saves chapter 104-2 at page index 3, the last of that chapter's
        // four.
        JSONObject saved = ReadProgressManager.getAllHistory(reader).get(0);
        assertEquals("104-2", saved.getString("chapterID"));
        assertEquals(3, saved.getInt("imagePosition"));
    }

    @Test
    public void aChapterAnswerWithoutImagesIsAskedAgain() throws Exception {
        vwcomic reader = readerFromHome(comic("104", "钢铁之心")).get();
        String live = main.Apiurl;
        // The chapter request is appended after x=, so it shows in server.requests while the
        // answer is home data. Once the url is restored, a repeated request gets 104-2's images
        // and chaptercheck becomes 1.
        main.Apiurl = live + "?action=getHomeData&x="; // answers JSON without "images"
        reader.findViewById(R.id.xyz).performClick();
        idleUntil(() -> server.requests.toString().contains("x=?action=getChapterImages&id=104-2"));
        idle(100);
        main.Apiurl = live;
        idleUntil(() -> vwcomic.allImagesList.get(0).getImg().contains("c=104-2"));
        assertEquals(1, vwcomic.chaptercheck);
    }

    @Test
    public void withNoChaptersNextWarnsAndAClosedReaderStopsAsking() throws Exception {
        home();
        String live = main.Apiurl;
        // With the chapter request refused the reader has no chapters, so next only toasts.
        main.Apiurl = "http://127.0.0.1:1/wmcomic/";
        ActivityController<vwcomic> controller = Robolectric.buildActivity(vwcomic.class, comic("101", "星海少年")).setup();
        for (int i = 0; i < 10; i++) { // the refused request reports back
            idle(10);
            Thread.sleep(50);
        }
        controller.get().findViewById(R.id.xyz).performClick();
        assertEquals("没有下一章节了！", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // The url is restored only after the reader is destroyed. Even after 2.1 s of clock, no
        // getComicChapters request reaches the server.
        main.Apiurl = live;
        idle(2100);
        Thread.sleep(300);
        idle(10);
        assertFalse(server.requests.toString().contains("getComicChapters"));
    }

    @Test
    public void tappingAPageSlidesBothBarsOutAndBackIn() throws Exception {
        vwcomic reader = readerFromHome(comic("101", "星海少年")).get();
        View page = row(vwcomic.chapterimagelist, 0).findViewById(R.id.pic);
        // Each tap on a page toggles both bars. After 400 ms of clock they are GONE, then VISIBLE
        // again with the footer back at translation 0.
        page.performClick();
        idle(400);
        assertEquals(View.GONE, vwcomic.headlayout.getVisibility());
        assertEquals(View.GONE, vwcomic.footerlayout.getVisibility());
        page.performClick();
        idle(400);
        assertEquals(View.VISIBLE, vwcomic.headlayout.getVisibility());
        assertEquals(View.VISIBLE, vwcomic.footerlayout.getVisibility());
        assertEquals(0f, vwcomic.footerlayout.getTranslationY(), 0f);
    }

    @Test
    public void theSeekBarFollowsScrollingAndJumpsWhenDragged() throws Exception {
        vwcomic reader = readerFromHome(comic("101", "星海少年")).get();
        SeekBar bar = reader.findViewById(R.id.jdt);
        // Max is 4 for the chapter's four pages. A 400 px scroll sets progress and yktext to 2,
        // and dragging to 4 scrolls until index 3 is fully visible.
        assertEquals(4, bar.getMax());
        vwcomic.chapterimagelist.scrollBy(0, 400);
        idle(100);
        assertEquals(2, bar.getProgress());
        assertEquals("2", text(reader, R.id.yktext));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4, true);
        idle(100);
        assertEquals(3, pages().findLastCompletelyVisibleItemPosition());
        assertEquals("4", text(reader, R.id.yktext));
    }

    @Test
    public void theChapterControlAndBackOpenAndCloseTheSheetAndATappedChapterLoads() throws Exception {
        ActivityController<vwcomic> controller = readerFromHome(comic("101", "星海少年"));
        vwcomic reader = controller.get();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(reader.findViewById(R.id.sheet_chapter_layout));
        // showml expands the chapter sheet; back hides it without finishing the reader.
        reader.findViewById(R.id.showml).performClick();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertFalse(reader.isFinishing());

        // Tapping the third chapter asks for 101-3, sets chaptercheck to 2, and that chapter is
        // the one saved on destroy.
        row(vwcomic.chapterlist, 2).performClick();
        idleUntil(() -> lastImagesRequest().endsWith("id=101-3"));
        assertEquals(2, vwcomic.chaptercheck);
        controller.pause().stop().destroy();
        assertEquals("101-3", ReadProgressManager.getAllHistory(reader).get(0).getString("chapterID"));
    }

    @Test
    public void draggingTheFastScrollerScrollsTheChapterList() throws Exception {
        vwcomic reader = readerFromHome(comic("106", "少年漫游记")).get();
        reader.findViewById(R.id.showml).performClick();
        idle(1000);
        View scroller = reader.findViewById(R.id.fastscroller);
        LinearLayoutManager chapters = (LinearLayoutManager) vwcomic.chapterlist.getLayoutManager();
        assertEquals(0, chapters.findFirstVisibleItemPosition());
        // A touch-down at the bottom of the fast scroller moves comic 106's chapter list from
        // position 0 in view to position 29 as its last visible row.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, scroller.getHeight(), 0));
        idle(100);
        assertEquals(29, chapters.findLastVisibleItemPosition());
    }
}
