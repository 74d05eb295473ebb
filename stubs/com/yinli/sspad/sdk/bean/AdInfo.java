/*
 * Stand-in for the ad SDK's ad description (see YLAdSdk): it carries nothing here.
 */
package com.yinli.sspad.sdk.bean;

public class AdInfo {
}
