/*
 * Callback that reports when a video ad finishes, with the ad id and whether it succeeded.
 */
package com.sylelin.testMobgiads.callback;

public interface VideoCallBack {
    void onComplete(String adId,boolean isSuccess);
}
