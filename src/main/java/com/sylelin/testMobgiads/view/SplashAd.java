/*
 * Shows a splash ad once at startup and then starts the other ad flows. initAd captures the
 * window's root view and posts loadSplashAd one second later. loadSplashAd attaches a layout over
 * the activity and creates the splash ad inside it. A click, dismissal or failure posts to
 * handler. So does a run count below the splash threshold. The handler runs showInteraction, which
 * removes the layout, prepares the video ad and schedules the first banner.
 */
package com.sylelin.testMobgiads.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylelin.testMobgiads.MobaiadsManager;
import com.sylelin.testMobgiads.utils.GameUtil;
import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixSplashAd;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

public class SplashAd {
    private static String TAG= MobaiadsManager.TAG+"--loadSplashAd----";
    private static Context mContext;
    private static AndroidActivity mActivity;
    private static FrameLayout frameLayout;
    /**
     * Nothing in this class clears hasInit, so the splash flow runs at most once for the loaded
     * class.
     */
    private static boolean hasInit=false;
    /**
     * Guards showInteraction, which several listener callbacks and the run-count branch can each
     * trigger.
     */
    private static Boolean hasShowNext=false;

    private static ValretixSplashAd splashAd;//闪屏广告对象

    private static ViewGroup viewGroup;

    private static Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            showInteraction();
        }
    };


    public static void initAd(AndroidActivity activity, Context context) {
        if(hasInit){return;}
        hasInit=true;
        mActivity=activity;
        mContext = context;
        hasShowNext=false;
        // The layout is later attached to this root view and brought to front so it draws over the
        // activity's content.
        viewGroup = (ViewGroup) mActivity.getWindow().getDecorView();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSplashAd();
            }
        }, 1000);
    }

    private static void loadSplashAd() {
        // Below the threshold the splash is skipped, but the chain still continues through
        // handler, so the video and banner setup still happen.
        if(GameUtil.getRunNum()<GameUtil.getSplashRunNum()){
            Log.d(TAG, "loadSplashAd: 要第N次才弹出"+GameUtil.getSplashRunNum()+"----"+GameUtil.getRunNum());

            handler.sendEmptyMessage(1);
            return;
        }
        Log.d(TAG, "loadSplashAd: ");
        // Created and attached only on the first load.
        if (frameLayout==null) {
            frameLayout = new FrameLayout(mActivity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.gravity= Gravity.TOP| Gravity.CENTER_HORIZONTAL;
            viewGroup.addView(frameLayout);
            frameLayout.bringToFront();

        }
        // The ad renders into frameLayout; a click, dismissal or failure ends the splash through
        // handler, while ready and present only log.
        splashAd = new ValretixSplashAd(mActivity,frameLayout,GameUtil.getSplashId(), new IValretixAdsListener() {
            @Override
            public void onAdsReady(String s) {
                Log.d(TAG, "onAdsReady: "+s);
            }

            @Override
            public void onAdsPresent(String s) {
                Log.d(TAG, "onAdsPresent: "+s);
            }

            @Override
            public void onAdsClick(String s) {
                Log.d(TAG, "onAdsClick: "+s);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onAdsDismissed(String s, ValretixAds.FinishState finishState) {
                Log.d(TAG, "onAdsDismissed: "+s);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onAdsFailure(String s, ValretixAdsError valretixAdsError, String s1) {
                Log.d(TAG, "onAdsFailure: "+s+", "+valretixAdsError+", "+s1);
                handler.sendEmptyMessage(1);
            }
        });
    }


    private static void showInteraction() {
        if(hasShowNext){ return;}
        hasShowNext=true;
        // frameLayout is still null when the run-count branch skipped the splash, hence the check.
        if(frameLayout!=null){
            viewGroup.removeView(frameLayout);
        }
        // After the splash, the video ad is prepared and the first banner is scheduled after
        // GameUtil's start time.
        MobaiadsManager.initVidioAd();
        MobaiadsManager.showBannerAd(GameUtil.getBannerStartTime());
    }
}
