/*
 * Stand-in for the ad SDK's rewarded-ad listener (see YLAdSdk): callers override what they need;
 * these defaults do nothing.
 */
package com.yinli.sspad.sdk.listener;

import com.yinli.sspad.sdk.bean.AdInfo;

public class YLRewardAdAdapter {

    public void onError(int code, String message) {
    }

    public void onAdClose(AdInfo adInfo) {
    }

    public void onReward(AdInfo adInfo, boolean rewarded) {
    }
}
