/*
 * Drives the reader's ad unlock prompt through three outcomes: rewarded ads counted up to the set
 * number, repeated load failures, and a missing network. The helpers find the prompt that is up
 * now, read its message, and click one of its buttons. After a click they run the main looper 50
 * ms so the next assertion sees what the click led to. network() replaces the active network's
 * capabilities in the shadow ConnectivityManager, so it can change mid-test what the reader sees
 * on the next tap. YLAdSdk.setRewardForTest decides whether a watched ad rewards; AppTest turns it
 * off before each test.
 */
package com.obletia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obletia.activity.main;
import com.obletia.activity.vwcomic;
import com.yinli.sspad.sdk.YLAdSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AdTest extends AppTest {

    /** The reader's unlock prompt, if one is up. */
    private static AlertDialog promptDialog() {
        // Earlier prompts stay in the shown-dialog list after closing, so isShowing keeps only the
        // one up now. The title check skips other dialogs, such as the home screen's loading
        // dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && title != null && title.getText().toString().startsWith("温馨提示")) return (AlertDialog) d;
        }
        return null;
    }

    /** The prompt's message, or null with none up. */
    private static String prompt() {
        AlertDialog d = promptDialog();
        // Null when no prompt is up, which the tests use to assert that the reader stopped asking.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(int button) {
        // Throws NullPointerException when no prompt is showing. The 50 ms idle runs what the
        // click posted before the next assertion.
        promptDialog().getButton(button).performClick();
        idle(50);
    }

    /** The device's network: connected to the internet or not. */
    private static void network(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Fresh capabilities start empty, so passing false leaves the active network without
        // NET_CAPABILITY_INTERNET.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static boolean dayFileExists(vwcomic reader) {
        // The reader writes main.YMD_FILE under its files directory when the full ad count is
        // watched.
        return new File(reader.getFilesDir(), main.YMD_FILE).exists();
    }

    @Test
    public void rewardsUpToTheCountWriteTheDayFileAndTheReaderAsksNoMoreThatDay() throws Exception {
        // With rewards on, each positive tap counts one ad. With two ads needed, the first tap
        // changes the message to one remaining, and the day file appears only after the second.
        YLAdSdk.setRewardForTest(true);
        network(true);
        main home = home();
        ActivityController<vwcomic> first = open(home, R.id.wklist, 0);
        assertEquals("观看两个广告即可解锁今日阅读。", prompt());
        assertEquals("观看广告", promptDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("还差1个广告即可解锁！", prompt());
        assertFalse(dayFileExists(first.get()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(prompt());
        assertEquals("解锁成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(dayFileExists(first.get()));
        first.pause().stop().destroy();

        // A second comic opened from the same home screen shows no prompt.
        open(home, R.id.wklist, 1);
        assertNull(prompt());
    }

    @Test
    public void fiveLoadErrorsUnlockThisRunOnlyWithoutTheDayFile() throws Exception {
        // Rewards stay off, so each positive tap is a failed load. The count stays at 2 through
        // four failures, and the fifth closes the prompt with a toast.
        network(true);
        main home = home();
        ActivityController<vwcomic> first = open(home, R.id.wklist, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        for (int error = 1; error < 5; error++) {
            assertEquals("还差2个广告即可解锁！", prompt());
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        assertNull(prompt());
        assertEquals("广告屡次加载失败，已自动解锁本次使用！", ShadowToast.getTextOfLatestToast());
        // This unlock writes no day file, yet the next reader in the same run still opens without
        // a prompt.
        assertFalse(dayFileExists(first.get()));
        first.pause().stop().destroy();

        open(home, R.id.wklist, 1);
        assertNull(prompt());
    }

    @Test
    public void withoutNetworkThePromptWarnsAndReturnsAndCancelClosesTheReader() throws Exception {
        // Without internet the positive tap only toasts and reshows the first message, so no
        // failure is counted. With the network back, the same tap fails to load and leaves 2
        // remaining, and the negative button finishes the reader.
        network(false);
        main home = home();
        vwcomic reader = open(home, R.id.wklist, 0).get();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals("观看两个广告即可解锁今日阅读。", prompt());
        network(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("还差2个广告即可解锁！", prompt());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(reader.isFinishing());
    }
}
