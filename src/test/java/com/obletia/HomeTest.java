/*
 * Checks the home screen: the banner and the weekly and monthly grids from getHomeData, the
 * loading dialog, and the retry after a failed request. It also covers the bottom tabs and the
 * dialogs driven by the update host's settings. Most tests rely on AppTest's home(), which waits
 * for the lists and main.AD_STATUS. The link tests rely on installBrowser registering an https
 * view activity, so BrowserUtil can open a chooser.
 */
package com.obletia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obletia.activity.main;
import com.obletia.list.list_banner;
import com.obletia.util.BrowserUtil;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class HomeTest extends AppTest {

    @Test
    public void homeShowsBannerWeeklyAndMonthlyThenClosesTheLoadingDialog() throws Exception {
        main home = home();
        // The loading dialog is the first one shown; by the time the lists are filled it has
        // closed.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertEquals("正在加载中...", ((TextView) loading.findViewById(R.id.loadtext)).getText().toString());
        assertFalse(loading.isShowing());
        Banner<?, ?> banner = home.findViewById(R.id.banner);
        StringBuilder titles = new StringBuilder();
        // Titles come from the banner adapter's data, not its views, and getRealCount bounds the
        // loop to the four comics.
        for (int i = 0; i < banner.getRealCount(); i++) titles.append(((list_banner) banner.getAdapter().getData(i)).getTitle()).append(' ');
        assertEquals("星海少年 少年漫游记 春日物语 午夜侦探 ", titles.toString());
        assertEquals(Arrays.asList("星海少年", "烈焰学园", "拳王传说", "春日物语", "午夜侦探", "风暴骑士"),
            texts(home.findViewById(R.id.wklist), R.id.title));
        assertEquals(Arrays.asList("剑之彼方", "星海少年", "春日物语", "烈焰学园", "午夜侦探", "风暴骑士"),
            texts(home.findViewById(R.id.molist), R.id.title));
    }

    @Test
    public void aFailedHomeRequestIsRetriedAfterTwoSeconds() throws Exception {
        String live = main.Apiurl;
        // Nothing listens on port 1 of the loopback, so the first home request is refused at once.
        // The live url is restored before the two-second retry runs.
        main.Apiurl = "http://127.0.0.1:1/wmcomic/";
        long start = SystemClock.uptimeMillis();
        main home = Robolectric.buildActivity(main.class).setup().get();
        for (int i = 0; i < 10; i++) { // the refused requests report back without the clock moving
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        main.Apiurl = live;
        // Moving the clock to 1990 ms after the start, 10 ms short of two seconds, shows that no
        // getHomeData request has reached the server yet. Only later does the retry fill the
        // weekly grid.
        idle(start + 1990 - SystemClock.uptimeMillis());
        Thread.sleep(200);
        assertFalse(server.requests.toString().contains("getHomeData"));
        idleUntil(() -> ((RecyclerView) home.findViewById(R.id.wklist)).getChildCount() == 6);
    }

    @Test
    public void eachTabShowsOnlyItsOwnPanel() throws Exception {
        main home = home();
        BottomNavigationView tabs = home.findViewById(R.id.boview);
        // shown[t] is the index in panels of the only panel visible after items[t] is selected:
        // sort shows sortlayout, history historylayout, and home homelayout.
        int[] panels = {R.id.homelayout, R.id.sortlayout, R.id.historylayout};
        int[] items = {R.id.sort, R.id.history, R.id.home};
        int[] shown = {1, 2, 0};
        for (int t = 0; t < items.length; t++) {
            tabs.setSelectedItemId(items[t]);
            for (int p = 0; p < panels.length; p++)
                assertEquals(p == shown[t] ? View.VISIBLE : View.GONE, home.findViewById(panels[p]).getVisibility());
        }
    }

    @Test
    public void theNoticeOpensItsLinkAndTheAdSettingsAreKept() throws Exception {
        installBrowser();
        main home = home();
        // The default settings, fetched from /comicdg/qd.php, bring a notice dialog and the ad
        // values: two ads, and the button and message texts the reader's prompt shows.
        idleUntil(() -> "公告|本周新增四部漫画，欢迎阅读。".equals(dialogText()));
        assertTrue(server.requests.contains("/comicdg/qd.php"));
        assertEquals(2, main.AD_COUNT);
        assertEquals("观看广告", main.AD_BTN);
        assertEquals("观看两个广告即可解锁今日阅读。", main.AD_TEXT);
        // The notice's positive button wraps a view intent for its link in a chooser and, unlike
        // the update dialog, leaves home running.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://app.update-host.example/comicdg/notice.html",
            ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertFalse(home.isFinishing());
    }

    /** The update button also shows BrowserUtil adding the scheme to a link without one. */
    @Test
    public void aHigherVersionShowsTheUpdateWhoseButtonOpensTheLinkAndClosesHome() throws Exception {
        serveSettings("{\"ver\": 102, \"text\": \"新版本\", \"link\": \"dl.example/app.apk\", \"hd\": \"ok\", \"ad\": \"\"}");
        installBrowser();
        main home = home();
        idleUntil(() -> "更新了 ！=>102|新版本".equals(dialogText()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://dl.example/app.apk", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // Following the update link finishes the home activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void anEmptyLinkOrNoBrowserWarns() throws Exception {
        main home = home();
        // A blank link only toasts. A real link also only toasts here, since no browser was
        // installed, and no activity starts.
        BrowserUtil.openUrlBySystemBrowser(home, " ");
        assertEquals("链接无效", ShadowToast.getTextOfLatestToast());
        BrowserUtil.openUrlBySystemBrowser(home, "example.org");
        assertEquals("未检测到可用浏览器，请先安装浏览器", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
