/*
 * Prepares a rewarded video ad and shows it on request. initAd runs loadVideoAd once, which
 * continues only when checkHasVidioAd accepts the configuration. It creates the ad with its
 * listener and, after three seconds, starts a Timer. The Timer polls readiness through
 * readyCheckHandler until the ad reports ready. Readiness only stops the polling. Showing happens
 * when a caller invokes showVidioAd, which stores the callback and posts to showHandler. On
 * dismissal the callback receives the SDK's result. Dismissal, errors and load failures all go
 * through clearTimer, which allows another show.
 */
package com.sylelin.testMobgiads.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylelin.testMobgiads.MobaiadsManager;
import com.sylelin.testMobgiads.callback.VideoCallBack;
import com.sylelin.testMobgiads.utils.GameUtil;
import com.valretix.ValretixVideoAd;

import java.util.Timer;
import java.util.TimerTask;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

public class VideoAd {
    private static String TAG= MobaiadsManager.TAG+"--loadVideoAd----";
    private static AndroidActivity mActivity;
    private static ValretixVideoAd videoAd;
    private static VideoCallBack mCallBack;
    private static Timer timer;
    /**
     * Set once polling sees the SDK report ready; read through getHasReady or directly as a public
     * field.
     */
    public static Boolean hasReady=false;
    /**
     * True from the moment showHandler starts a show until clearTimer runs; checkHasVidioAd
     * refuses while it is set.
     */
    public static Boolean hasShowAd=false;

    private static boolean hasInit=false;
    /**
     * The Timer thread only posts here, so the SDK readiness query runs on this handler's thread.
     */
    private static Handler readyCheckHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(videoAd.isReady(GameUtil.getVideoId())){
                hasReady=true;
                toShowAds();
            }
        }
    };
    private static Handler showHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hasShowAd=true;
            videoAd.show(mActivity,GameUtil.getVideoId());
        }
    };
    public static void initAd(AndroidActivity activity) {
        if(hasInit){return;}
        hasInit=true;
        mActivity=activity;
        loadVideoAd();
    }

    private static void loadVideoAd() {
        // With no usable video id or limit, neither the ad object nor polling is set up.
        if(!checkHasVidioAd()){return;}

        // The ad object and its listener are created once and reused for every show.
        if (videoAd==null) {
            videoAd = new ValretixVideoAd(mActivity, new ValretixVideoAd.AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded: ");
                }

                @Override
                public void onAdLoadFailed(int i, String s) {
                    Log.d(TAG, "onAdLoadFailed ");
                    // A load failure stops polling and clears hasShowAd; nothing here schedules a
                    // reload.
                    clearTimer();
                }

                @Override
                public void onAdDisplayed(String s) {
                    Log.d(TAG, "onAdDisplayed ");
                }

                @Override
                public void onAdClicked(String s) {
                    Log.d(TAG, "onAdClicked ");
                }

                @Override
                public void onAdDismissed(String s, boolean b) {
                    Log.d(TAG, "onAdDismissed ");
                    clearTimer();
                    //调起激励回调
                    mCallBack.onComplete(s, b);
                }

                @Override
                public void onAdError(String s, int i, String s1) {
                    Log.d(TAG, "onAdError ");
                    clearTimer();
                }
            });
        }

        // Polling starts 3000 ms later; with the timer's 1000 ms delay and 2000 ms period, checks
        // fall at about 4, 6 and 8 s after load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkShowVidioAd();
            }
        },3000);
    }

    private static Boolean checkHasVidioAd() {
        // Needs all of these: a video id that is neither empty nor the literal string "null", a
        // limit of at least 1, and no ad currently showing; an id of "null" or a limit of 0 each
        // give false.
        if(!"".equals(GameUtil.getVideoId())&&(!"null".equals(GameUtil.getVideoId()))&&GameUtil.getVidioLimitNum()>=1&&(!hasShowAd)){
            return true;
        }
        return false;
    }

    private static void checkShowVidioAd() {
        if(!checkHasVidioAd()){return;}
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "check vidioAd.isReady: ");
                if (hasReady)
                    toShowAds();
                else
                    readyCheckHandler.sendEmptyMessage(1);
            }
        },1000,2000);
    }

    public static boolean getHasReady(){
        return hasReady;
    }
    /**
     * Only stops polling; showing waits for an explicit showVidioAd call.
     */
    private static void toShowAds() {
        Log.d(TAG, "vidioAd: hasReady ");
        clearTimer();
    }

    private static void clearTimer() {
        // Checked for null because dismissal and errors can arrive after polling has already
        // stopped.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }

        // Clearing hasShowAd here is what lets showVidioAd work again after an ad ends.
        hasShowAd=false;
    }

    /**
     * Ignored while an ad is on screen, since hasShowAd is set in showHandler before show.
     */
    public static void showVidioAd(VideoCallBack callBack) {
        if(!checkHasVidioAd()){return;}

        // Stored before the show is posted, so onAdDismissed reports to this caller.
        mCallBack=callBack;

        showHandler.sendEmptyMessage(1);
    }


}
