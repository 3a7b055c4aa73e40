/*
 * Runs a repeating interstitial-ad cycle, gated by a run-count threshold and a cooldown. initAd
 * posts a delayed load. The load starts a Timer that asks readyCheckHandler every second whether
 * the ad is ready. Once the ad is ready, toShowAds stops the timer and posts to showHandler, which
 * shows the ad. A dismiss or click starts a one-minute cooldown. Every outcome of the show then
 * posts to handler, whose showNext reopens initAd and asks MobaiadsManager for the next
 * interstitial.
 */
package com.sylelin.testMobgiads.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylelin.testMobgiads.MobaiadsManager;
import com.sylelin.testMobgiads.utils.GameUtil;
import com.valretix.ValretixInterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

public class InteractionAd {
    private static String TAG= MobaiadsManager.TAG+"--loadInteractionAd----";
    private static Context mContext;
    private static AndroidActivity mActivity;
    private static ValretixInterstitialAd interstitialAd;
    private static Timer timer;
    private static Boolean hasShowNext=false;
    private static Boolean hasReady=false;
    /**
     * False while a cooldown runs; cdInteraction's posted runnable sets it back.
     */
    private static Boolean hasCd=true;
    private static boolean hasInit=false;
    /**
     * The Timer thread only posts here; the readiness query and the move to showing run on this
     * handler's thread.
     */
    private static Handler readyCheckHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // When the ad is not ready, nothing happens and the next timer tick asks again.
            if(interstitialAd.isReady(GameUtil.getInteractionId())){
                hasReady=true;
                toShowAds();
            }
        }
    };
    private static Handler showHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Dismiss and click start a 60 * 1000 = 60000 ms cooldown, an error does not; all
            // three then end the cycle through showBanner.
            interstitialAd.show(mActivity, GameUtil.getInteractionId(), new ValretixInterstitialAd.AdInteractionListener() {
                @Override
                public void onAdDisplayed() {
                    Log.d(TAG, "onAdDisplayed: ");
                }

                @Override
                public void onAdDismissed() {
                    Log.d(TAG, "onAdDismissed: ");
                    cdInteraction(60*1000);
                    showBanner();
                }

                @Override
                public void onAdError(int i, String s) {
                    Log.d(TAG, "onAdError: "+i+", "+s);
                    showBanner();
                }

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClicked: ");
                    cdInteraction(60*1000);
                    showBanner();
                }
            });
        }
    };

    private static Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            showNext();
        }
    };
    public static void initAd(AndroidActivity activity, Context context, int delayMillis) {
        if(hasInit){ return;}
        // This return comes before hasInit is set, so the call can simply be repeated after the
        // cooldown.
        if(!hasCd){return;}
        hasInit=true;
        mActivity=activity;
        mContext = context;
        if(GameUtil.getRunNum()<GameUtil.getInterRunNum()){
            Log.d(TAG, "loadInterAd: 要第N次才弹出"+GameUtil.getInterRunNum()+"----"+GameUtil.getRunNum());
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadInteractionAd(GameUtil.getInteractionId());
            }
        }, delayMillis);
    }

    private static void loadInteractionAd(String id) {
        hasShowNext=false;
        // Each cycle checks readiness anew.
        hasReady=false;
        // The interstitial object is created on the first cycle and kept for later ones.
        if (interstitialAd==null) {
            interstitialAd = new ValretixInterstitialAd(mActivity);
        }
        timer = new Timer();
        // Ticks start after 1000 ms and repeat every 1000 ms until toShowAds cancels the timer; a
        // tick that finds hasReady already set goes straight to toShowAds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "check interstitialAd.isReady: ");
                if (hasReady)
                    toShowAds();
                else
                    readyCheckHandler.sendEmptyMessage(1);
            }
        },1000,1000);
    }

    private static void toShowAds() {
        Log.d(TAG, "interstitialAd: hasReady ");
        // Cancelling first stops further ticks from posting readiness checks once showing has been
        // requested.
        timer.cancel();
        timer=null;
        showHandler.sendEmptyMessage(1);
    }

    /**
     * Posting to handler runs showNext on its thread, outside the SDK callback.
     */
    private static void showBanner() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Example: cdInteraction(60000) blocks initAd for one minute; a second call within that minute
     * posts another runnable, but the first still sets hasCd true when it fires.
     */
    public static void cdInteraction(int ms){
        hasCd=false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hasCd=true;
            }
        },ms);
    }

    private static void showNext(){
        // Only the first ending callback of a cycle reschedules.
        if(hasShowNext){ return;}
        hasShowNext=true;
        hasInit=false;
        MobaiadsManager.showInteraction(GameUtil.getInterInterval());
    }
}
