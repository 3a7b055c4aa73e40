/*
 * Static ad coordinator for a Unity-hosted Android activity. initManager stores the activity and,
 * when the ad SDK reports support, checks runtime permissions. The SDK then starts either at once
 * or after onRequestPermissionsResult sees the required permissions granted. A successful SDK init
 * schedules a splash ad. Interstitial, banner and video requests each pass counters and config
 * limits read through GameUtil before handing off to the view classes, and a finished video is
 * reported back to Unity with the reward stored by setNowReward. The show methods pass mActivity
 * and mContext, which only initManager sets, and the limit getters need the config that initSdk
 * loads.
 */
package com.sylelin.testMobgiads;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.sylelin.testMobgiads.callback.VideoCallBack;
import com.sylelin.testMobgiads.utils.GameUtil;
import com.sylelin.testMobgiads.utils.TimeUtil;
import com.sylelin.testMobgiads.view.BannerAd;
import com.sylelin.testMobgiads.view.InteractionAd;
import com.sylelin.testMobgiads.view.SplashAd;
import com.sylelin.testMobgiads.view.VideoAd;
import com.valretix.ValretixAds;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

public class MobaiadsManager {
    /**
     * Request code that ties checkAndRequestPermissions to onRequestPermissionsResult; results
     * carrying any other code are ignored.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 100;
    public static String TAG = "MxAdManager----";
    private static AndroidActivity mActivity;
    private static Context mContext;
    /**
     * Filled by checkAndRequestPermissions with each permission found missing; if it is non-empty
     * after the checks, starting the SDK waits for the permission result.
     */
    private static List<String> mNeedRequestPMSList = new ArrayList<>();
    /**
     * Last type passed to showVideoAd; the completion callback reads this field, not the
     * parameter, to decide whether a failure withholds the event.
     */
    private static int nowAdType = 1;
    /**
     * Wall-clock millis of the last video shown; it is 0 until setShowVideoTime runs, so
     * canShowVidelByTime is true from the start.
     */
    private static long lastVideoTime = 0;
    public static Boolean firstTimes = true;
    /**
     * Reward payload set by setNowReward and sent to Unity with each completed video until it is
     * replaced.
     */
    private static String rewardLabel = "";
    private static int rewardNum = 0;

    public static void initManager(final AndroidActivity activity) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        InteractionAd.cdInteraction(5 * 1000);
        // When the SDK is not supported, no permissions are checked and the SDK is never
        // initialised, so no splash ad follows either.
        if (ValretixAds.isSupported()) {
            checkAndRequestPermissions();
        }
    }

    /**
     * 初始化Mobgi ads SDK
     */
    private static void initSdk() {
        // The config must load first: the app id passed to init comes from it, and initConfig also
        // increments the persisted launch counter.
        GameUtil.initConfig(mActivity);
        ValretixAds.init(mActivity, GameUtil.getAppId(), new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onSuccess: ");
                // A splash ad is scheduled only after a successful init, 200 ms later.
                startSplashAd(200);
            }

            @Override
            public void onError(Throwable error) {
                // Init failure only logs; there is no retry and no splash.
                Log.d(TAG, "onError: ");
            }
        });
    }

    public static void startSplashAd(int delayMillis) {
        // A Handler built with no arguments binds to the calling thread's looper, so the runnable
        // runs on that thread after delayMillis.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "run: " + GameUtil.channelId + "-----time---" + System.currentTimeMillis());
                // channelId keeps "unknown" only when initConfig could not read the config, so a
                // failed load skips the splash; a config without appName yields "" and still shows
                // it.
                if (!"unknown".equals(GameUtil.channelId)) {
                    SplashAd.initAd(mActivity, mContext);
                }
            }
        }, delayMillis);
    }
    /**
     * Counts interstitial requests made while no video is showing; it is never reset while the
     * process lives.
     */
    private static int interactionTimes = 0;
    /**
     * 显示插屏
     */
    public static void showInteraction(int delayMillis) {
        // Requests made while a video is up are not counted but still reach the limit check below.
        if (!VideoAd.hasShowAd) {
            interactionTimes++;
        }
        // Example: with interactionPopNum 3, counted requests 1 to 3 go through and the fourth
        // returns; a missing key gives 0, so the first counted request is already blocked.
        if (interactionTimes > GameUtil.getInterLimitNum()) {
            return;
        }
        Log.d(TAG, "showInteraction: " + delayMillis + "后继续显示插屏，次数" + interactionTimes);
        InteractionAd.initAd(mActivity, mContext, delayMillis);
    }
    private static int bannerTimes = 0;
    /**
     * Same counting rule as showInteraction, limited by bannerPopNum.
     */
    public static void showBannerAd(int delayMillis) {
        if (!VideoAd.hasShowAd) {
            bannerTimes++;
        }
        if (bannerTimes > GameUtil.getBannerLimitNum()) {
            return;
        }
        Log.d(TAG, "showBannerAd: " + delayMillis + "后继续显示banner，次数" + bannerTimes);
        BannerAd.initAd(mActivity, mContext, delayMillis);
    }

    public static void initVidioAd() {
        VideoAd.initAd(mActivity);
    }

    private static String nowAdId = "";
    private static String nowEvent = "";
    private static int vidioTimes = 0;
    /**
     * Each guard returns silently. vidioTimes is incremented only after the probability draw, so
     * rejected draws do not use up the limit.
     */
    public static void showVideoAd(final String adId, int nowAdType) {
        if (VideoAd.hasShowAd) {
            return;
        }

        if (!VideoAd.hasReady) {
            Log.d(TAG, "showVideoAd: VideoAd.hasReady == false");
            return;
        }
        // runNum counts app launches; with vidioRunNum 3, videos are allowed from the third launch
        // on.
        if (GameUtil.getRunNum() < GameUtil.getVidioRunNum()) {
            Log.d(TAG, "showVideoAd: 要第N次才弹出" + GameUtil.getVidioRunNum() + "----" + GameUtil.getRunNum());
            return;
        }
        if (!TimeUtil.canShowVidioAd()) {
            Log.d(TAG, "showVideoAd: 时间不对");
            return;
        }
        // The first video of each process skips the draw. Later ones pass only when randValue (0
        // to 99) is at most vidioProb, so vidioProb 30 passes 31 of 100 values, and a missing key
        // (0) passes only 0.
        if (vidioTimes > 0) {//每次开启必弹
            //随机概率
            final JSONObject configJson = GameUtil.getJsonObject();
            final int vidioProb = configJson.optInt("vidioProb");
            final int randValue = (int) (Math.random() * 100);
            Log.d(TAG, "showVideoAd: 机率---" + vidioProb + "--------" + randValue);
            if (randValue > vidioProb) {
                return;
            }
        }
        // Counted before the limit check, so with vidioPopNum 2 the third accepted call raises it
        // to 3 and returns.
        vidioTimes++;
        if (vidioTimes > GameUtil.getVidioLimitNum()) {
            Log.d(TAG, "showVideoAd: 超过次数");
            return;
        }
        Log.d(TAG, "showVidioAd: ，次数" + vidioTimes);
        Log.d(TAG, "showVideoAd: adId-------" + adId);
        // The callback reads these statics rather than its own adId argument.
        nowAdId = adId;
        MobaiadsManager.nowAdType = nowAdType;
        // TYPE_VIDEO reports RewardedVideoReceivedReward and any other type reports
        // InterstitialDismissed; the name is wrapped as Emit...Event when sent.
        if (MobaiadsManager.nowAdType == GameUtil.TYPE_VIDEO) {
            nowEvent = "RewardedVideoReceivedReward";
        } else {
            nowEvent = "InterstitialDismissed";
        }
        // The timestamp is taken when the ad is requested, not when it finishes.
        setShowVideoTime();
        VideoAd.showVidioAd(new VideoCallBack() {
            @Override
            public void onComplete(String adId, boolean isSuccess) {
                // A rewarded video that failed or was closed early earns no reward event.
                if (!isSuccess && MobaiadsManager.nowAdType == GameUtil.TYPE_VIDEO) {
                    return;
                }
                // The payload is a JSON array [adId, label, number]; for example, after
                // setNowReward("coin", 50) it is ["v1","coin",50] for ad id v1.
                JsonArray array = new JsonArray();
                array.add(nowAdId);
                array.add(rewardLabel);
                array.add(rewardNum);
                String result = array.toString();
                Log.d(TAG, "finish,onComplete: " + result);
                // Calls the Unity object named in the first argument, using a method name such as
                // EmitRewardedVideoReceivedRewardEvent.
                UnityPlayer.UnitySendMessage("MoPubManager", "Emit" + nowEvent + "Event", result);
            }
        });
    }

    public static void setShowVideoTime() {
        lastVideoTime = System.currentTimeMillis();
    }

    /**
     * True once more than 60 * 1000 = 60000 ms have passed since setShowVideoTime; exactly 60 s
     * still gives false.
     */
    public static boolean canShowVidelByTime() {
        long offTime = System.currentTimeMillis() - lastVideoTime;
        return offTime > 60 * 1000;
    }

    /**
     * Three permissions are checked, but the result handler requires only READ_PHONE_STATE and
     * WRITE_EXTERNAL_STORAGE.
     */
    private static void checkAndRequestPermissions() {
        Log.d(TAG, "checkAndRequestPermissions: 1");
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        Log.d(TAG, "checkAndRequestPermissions: 2" + mNeedRequestPMSList.size());
        // With nothing missing the SDK starts at once; otherwise the start waits for
        // onRequestPermissionsResult.
        if (mNeedRequestPMSList.size() == 0) {
            initSdk();
        } else {
            String[] temp = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(temp);
            ActivityCompat.requestPermissions(mActivity, temp, REQUEST_PERMISSIONS_CODE);
        }
    }

    /**
     * Must be forwarded from the activity's own callback; the grant arrays are not read, and the
     * permissions are checked again directly.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                   @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            if (hasNecessaryPMSGranted()) {
                initSdk();
            } else {
                // On denial, the user is sent to this app's system settings page and the activity
                // is closed, so the SDK is not started in this run.
                Toast.makeText(mActivity, "应用缺少SDK运行必须的READ_PHONE_STATE、WRITE_EXTERNAL_STORAGE两个权限！请点击\"应用权限\"，打开所需要的权限。",
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        }
    }

    private static boolean hasNecessaryPMSGranted() {
        return ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void onAppExit() {
        ValretixAds.onAppExit();
    }

    /**
     * Values stay until replaced and are sent with every later completed video.
     */
    public static void setNowReward(String label, int number) {
        Log.d(TAG, "setNowReward: "+label+"----"+number);
        rewardLabel = label;
        rewardNum = number;
    }
}
