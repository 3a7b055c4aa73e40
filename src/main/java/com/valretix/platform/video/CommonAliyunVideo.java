/*
 * Adapts the ad SDK's video ads to the platform's video interface and reports each lifecycle step.
 * preload checks blockId, appKey and activity, then waits on the shared init manager. Once init
 * succeeds, loadAd requests an ad on the UI thread through an inner listener. That listener stores
 * the ready controller, which show plays if it still holds a cached ad, and it forwards start,
 * click, error and close events to the VideoEventListener. mStatusCode tracks progress: 1 while
 * initializing, 2 when ready, 3 after close, and 4 on failure. Each step also sends a coded event
 * through reportEvent.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;
import cn.sirius.nga.properties.NGAdController;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.aliyun.AliyunInitManager;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.LogMsgConstants;

public class CommonAliyunVideo extends BaseVideoPlatform implements IUIDestroy {

    private static final String TAG = "ValretixAds_" + CommonAliyunVideo.class.getSimpleName();
    private AliyunVideoListener mAliyunVideoListener;
    private VideoEventListener mVideoEventListener;
    private int mStatusCode = 0;
    private NGAVideoController mController;
    private String mOurBlockId = "";
    /**
     * Set by onCompletedAd and read in onCloseAd to decide whether the playback earned a reward.
     */
    private boolean isReward = false;
    /**
     * Makes the start event and callback fire once per playback; reset on close and on preload.
     */
    private boolean isFirstShow = true;
    /**
     * Decides whether an SDK error is reported as a play failure (after show) or as a load
     * failure.
     */
    private boolean isSdkShow = false;

    public CommonAliyunVideo(String blockIdSdk, String iconAdUrl, String appKey, int loadInterval) {
        super(blockIdSdk, iconAdUrl, appKey, loadInterval);
    }

    @Override
    public String getPlatformName() {
        return "Aliyun-common";
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, String adsParams, VideoEventListener listener) {

        LogUtil.i(TAG, "preload aliyun : [appKey=" + appKey + ",blockId=" + blockId + "]");
        mVideoEventListener = listener;
        // Per-ad flags are reset so a new load doesn't carry state over from an earlier playback.
        isReward = false;
        isFirstShow = true;
        isSdkShow = false;
        String errorMsg;

        // Checks run in the order blockId, appKey, activity, and only the first failure is
        // reported; an empty blockId or appKey sets status 4 with CONFIG_ERROR, while a null
        // activity leaves the status unchanged.
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            errorMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            errorMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }
        if (activity == null) {
            errorMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, errorMsg);
            return;
        }
        mStatusCode = 1;
        // The callback may run at once if init already succeeded, or later when the SDK reports
        // its init result.
        AliyunInitManager.getInstance().execute(this.appKey, activity, new AliyunInitManager.InitCallback() {
            @Override
            public void onSuccessful() {
                LogUtil.v(TAG, "init success");
                loadAd(activity, appKey, blockId);
            }

            @Override
            public void onFailed(String errorMessage) {
                LogUtil.w(TAG, "init failed : " + errorMessage);
                mStatusCode = 4;
                callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMessage);
            }
        });
    }

    /**
     * The load event is reported first; the SDK request and a fresh listener are then created on
     * the UI thread.
     */
    private void loadAd(final Activity activity, final String appKey, final String blockId) {
        reportEvent("03");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAliyunVideoListener = new AliyunVideoListener();
                NGAVideoProperties videoProperties = new NGAVideoProperties(activity, appKey, blockId);
                videoProperties.setListener(mAliyunVideoListener);
                NGASDKFactory.getNGASDK().loadAd(videoProperties);
            }
        });
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void show(final Activity activity, String adsParams, String blockId) {
        LogUtil.i(TAG, "Aliyun show: " + blockId);
        mOurBlockId = blockId;
        isSdkShow = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Plays only if onReadyAd delivered a controller that still holds a cached ad;
                // after onCloseAd or onDestroy the controller is null, so show fails with
                // SHOW_ERROR and status 4.
                if (mController != null && mController.hasCacheAd()) {
                    reportEvent("14");
                    mController.showAd();
                } else {
                    mStatusCode = 4;
                    callbackPlayFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the SDK ad and drops the reference, so a later show call fails until a new ad
        // is ready.
        if (mController != null) {
            mController.destroyAd();
            mController = null;
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    private class AliyunVideoListener implements NGAVideoListener {

        @Override
        public void onRequestAd() {
            LogUtil.v(TAG, "Aliyun Video onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T t) {
            LogUtil.i(TAG, "Aliyun Video onReadyAd");
            // The ready controller is kept for show; status 2 marks the ad as playable.
            mController = (NGAVideoController) t;
            mStatusCode = 2;
            reportEvent("04");
            if (mVideoEventListener != null) {
                mVideoEventListener.onAdLoaded(mOurBlockId);
            }

        }

        @Override
        public void onShowAd() {
            LogUtil.i(TAG, "Aliyun Video onShowAd");
            // Only the first onShowAd since the last close or preload reports the start event and
            // notifies the listener.
            if (isFirstShow) {
                reportEvent("05");
                isFirstShow = false;
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoStarted(mOurBlockId, getPlatformName());
                }
            }
        }

        @Override
        public void onClickAd() {
            LogUtil.i(TAG, "Aliyun Video onClickAd");
            reportEvent("06");
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onErrorAd(int errorCode, String errorMsg) {
            LogUtil.w(TAG, "Aliyun Video onErrorAd code-->" + errorCode + "  msg-->" + errorMsg);
            mStatusCode = 4;
            // The same SDK error takes a different path by phase, e.g. code 5 after show gives a
            // play failure with message "code:5   message:...", and before show gives a load
            // failure.
            if (isSdkShow) {
                callbackPlayFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + errorCode + "   message:" + errorMsg);
            } else {
                callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + errorCode + "   message:" + errorMsg);
            }
        }

        @Override
        public void onCompletedAd() {
            LogUtil.v(TAG, "Aliyun Video onCompletedAd");
            isReward = true;
        }

        @Override
        public void onCloseAd() {
            LogUtil.i(TAG, "onCloseAd");
            // Status 3, and the controller is dropped, so another ad must be loaded before the
            // next show succeeds.
            mStatusCode = 3;
            //Release the controller
            mController = null;
            reportEvent("07");
            // The reward event is sent only when onCompletedAd ran during this playback; the flag
            // is then passed to onVideoFinished.
            if (isReward) {
                reportEvent("08");
            }
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
            }
            // Resets the flags so the next playback reports its start again and must earn its
            // reward anew.
            isFirstShow = true;
            isReward = false;
        }

    }

    /**
     * Each report carries the current mOurBlockId, the platform name as DSP id, and a fixed DSP
     * version string.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setBlockId(mOurBlockId)
                .setDspId(getPlatformName())
                .setDspVersion("2.4.31");
        ReportHelper.getInstance().reportVideo(builder);
    }
}
