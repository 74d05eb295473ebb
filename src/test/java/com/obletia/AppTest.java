package com.obletia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obletia.activity.main;
import com.obletia.activity.vwcomic;
import com.obletia.util.ReadProgressManager;
import com.yinli.sspad.sdk.YLAdSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ComicServer;

/**
 * Each test gets its own stand-in server with the app pointed at it. The app keeps its state in
 * static fields, which outlive a test, so they start afresh here as at a cold start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ComicServer server;

    @Before
    public void coldStart() throws Exception {
        serve(ComicServer.DIR.resolve("catalogue.json"), ComicServer.DIR.resolve("app.json"));
        main.Appcolor = main.sort = main.tag = main.AD_STATUS = null;
        main.page = 1;
        main.sortcheck = main.tagcheck = 0;
        main.AD_BC = false;
        vwcomic.isLoadingNextChapter = false;
        vwcomic.loadonecomic = null; // as the reader's onDestroy leaves them
        vwcomic.chaptercheck = 0;
        vwcomic.pendingScrollPosition = -1;
        vwcomic.controlShow = true;
        YLAdSdk.setRewardForTest(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves the given update-host settings (JSON text) from now on. */
    protected void serveSettings(String json) throws Exception {
        Path file = Files.createTempFile("app", ".json");
        Files.writeString(file, json);
        server.stop();
        serve(ComicServer.DIR.resolve("catalogue.json"), file);
    }

    protected void serve(Path catalogue, Path settings) throws Exception {
        server = new ComicServer(catalogue, settings).start();
        main.Apiurl = server.url() + "wmcomic/";
        main.Updateurl = server.url();
    }

    /** Runs the main looper, with the clock moving 10 ms a step, until done (at most 5 s). */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The home screen once its lists and the update host's settings have arrived. */
    protected static main home() throws InterruptedException {
        main home = Robolectric.buildActivity(main.class).setup().get();
        RecyclerView weekly = home.findViewById(R.id.wklist);
        idleUntil(() -> weekly.getChildCount() > 0 && main.AD_STATUS != null);
        return home;
    }

    /** Taps the grid's comic at the position and opens the reader that the tap asks for. */
    protected static ActivityController<vwcomic> open(main home, int grid, int position) throws InterruptedException {
        row(home.findViewById(grid), position).performClick();
        return reader(shadowOf(home).getNextStartedActivity());
    }

    /** The reader once its chapter list and first pages are shown. */
    protected static ActivityController<vwcomic> reader(Intent intent) throws InterruptedException {
        ActivityController<vwcomic> reader = Robolectric.buildActivity(vwcomic.class, intent).setup();
        idleUntil(() -> vwcomic.chapterimagelist.getChildCount() > 0 && vwcomic.chapterlist.getChildCount() > 0);
        idle(100);
        return reader;
    }

    protected static Intent comic(String id, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), vwcomic.class).putExtra("comicID", id).putExtra("title", title);
    }

    /** A record of the comic read to the end, as the reader leaves it. */
    protected static void readToTheEnd(String comicID) {
        ReadProgressManager progress = new ReadProgressManager(RuntimeEnvironment.getApplication());
        progress.start(comicID, "", "");
        progress.markCompleted();
        progress.stop();
    }

    protected static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(10);
    }

    protected static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    protected static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the latest dialog shown, title and message, with its window still up. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle), message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }
}
