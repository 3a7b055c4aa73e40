/*
 * Runs a repeating banner-ad cycle in a fixed-size overlay at the bottom of the activity. initAd
 * stores the activity and skips the cycle below a run-count threshold. Otherwise it posts
 * loadBannerAd after a delay. That method attaches the shared container on first use, creates an
 * ad, and shows it once it loads. Load failure, click, close and error all post to the handler,
 * which runs showNext. showNext empties the container, reopens initAd, and asks MobaiadsManager to
 * schedule the next banner. All state is static, so every caller shares one cycle at a time.
 */
package com.sylelin.testMobgiads.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylelin.testMobgiads.MobaiadsManager;
import com.sylelin.testMobgiads.utils.GameUtil;
import com.valretix.ValretixBannerAd;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

public class BannerAd {
    private static String TAG= MobaiadsManager.TAG+"--loadBannerAd----";
    private static Context mContext;
    private static AndroidActivity mActivity;
    private static ValretixBannerAd bannerAd;
    /**
     * Cleared by loadBannerAd and set by showNext, so only the first of the several callbacks that
     * can end a cycle reschedules it.
     */
    private static Boolean hasShowNext=false;


    private static FrameLayout container;
    private static boolean hasInit=false;
    /**
     * Built without a Looper argument, so it binds to the thread that initializes the class;
     * showNext therefore touches the container there rather than inside an SDK callback.
     */
    private static Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            showNext();
        }
    };
    public static void initAd(AndroidActivity activity, Context context, int delayMillis) {
        // hasInit stays true until showNext, so repeat calls during a cycle do nothing; when the
        // run-count branch below returns, nothing in this class resets it.
        if(hasInit){ return;}
        hasInit=true;
        mActivity=activity;
        mContext = context;
        // Example: run number 2 with a threshold of 3 logs and stops without scheduling a load.
        if(GameUtil.getRunNum()<GameUtil.getBannerRunNum()){
            Log.d(TAG, "loadBannerAd: 要第N次才弹出"+GameUtil.getBannerRunNum()+"----"+GameUtil.getRunNum());
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        }, delayMillis);
    }

    private static void loadBannerAd() {
       // Reopens the guard so this cycle's first ending callback can reschedule.
       hasShowNext=false;
        // The container is created and attached once and reused by later cycles; showNext only
        // empties it.
        if (container==null){
            container = new FrameLayout(mActivity);
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;


            //获取屏幕宽高
            DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;//获取屏幕高度
            int screenWidth = displayMetrics.widthPixels;//获取屏幕宽度
            Log.d(TAG, "loadBannerAd: screen size--"+screenWidth+", "+screenHeight);

            //设置宽高：适配横竖屏
            params.width = (screenWidth>=1000)?1000:screenWidth;
            params.height = 170;

            mActivity.addContentView(container,params);
            container.bringToFront();
        }
        Log.d(TAG, "loadBannerAd: ");
        // A new ad object is created each cycle and replaces the previous reference.
        bannerAd = ValretixBannerAd.create(mActivity,GameUtil.getBannerId());
        bannerAd.loadAd(new ValretixBannerAd.AdLoadListener() {
            @Override
            public void onAdLoaded(String s) {
                Log.d(TAG, "onAdLoaded: "+s);
                showBannerAd();
            }

            @Override
            public void onAdLoadFailed(String s, int i, String s1) {
                Log.d(TAG, "onAdLoadFailed: "+s+", "+i+", "+s1);
                // A failed load ends the cycle the same way as a close, so the next attempt is
                // still scheduled.
                deleteBannerAd();
            }
        });
    }

    private static void showBannerAd() {
        Log.d(TAG, "showBannerAd: "+bannerAd.isReady());
        // If the SDK reports not ready despite the load callback, the cycle ends at once.
        if (bannerAd.isReady()) {
            bannerAd.showAd(container, new ValretixBannerAd.AdInteractionListener() {
                @Override
                public void onAdClicked(String s) {
                    Log.d(TAG, "onAdClicked: "+s);
                    deleteBannerAd();
                }

                @Override
                public void onAdDisplay(String s) {
                    Log.d(TAG, "onAdDisplay: "+s);
                }

                @Override
                public void onAdClose(String s) {
                    Log.d(TAG, "onAdClose: "+s);
                    deleteBannerAd();
                }

                @Override
                public void onAdError(String s, int i, String s1) {
                    Log.d(TAG, "onAdError: "+s+", "+i+", "+s1);
                    deleteBannerAd();
                }
            });
        }
        else
            deleteBannerAd();
    }

    private static void deleteBannerAd() {
        handler.sendEmptyMessage(1);
    }

    private static void showNext(){
        if(hasShowNext){ return;}
        hasShowNext=true;
        hasInit=false;
        // hasInit was cleared just above so that a later initAd call is accepted again; the next
        // banner is requested after GameUtil's interval.
        container.removeAllViews();
        MobaiadsManager.showBannerAd(GameUtil.getBannerInterval());
    }
}
