/*
 * Stand-in for the rewarded-ad SDK (com.yinli.sspad.sdk), which no registry here serves. An ad
 * service is not rebuilt: this shows no ad and reports each load as failed, on the main thread.
 * Only a test's own call to setRewardForTest(true) makes each load report one watched, rewarded
 * ad instead (onReward(info, true), then onAdClose(info)).
 */
package com.yinli.sspad.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

public class YLAdSdk {
    private static boolean rewardForTest;

    public static void setRewardForTest(boolean reward) {
        rewardForTest = reward;
    }

    public static void loadRewardAd(Activity activity, String slotId, YLRewardAdAdapter listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rewardForTest) {
                AdInfo info = new AdInfo();
                listener.onReward(info, true);
                listener.onAdClose(info);
            } else {
                listener.onError(-1, "no ad: stand-in SDK");
            }
        });
    }
}
