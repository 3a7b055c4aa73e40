/*
 * Runs one splash ad request for a single shared instance. loadAndShow stores the block id, wraps
 * the caller's SplashAdListener and builds a SplashAdxStrategy; loadConfig then asks
 * AdConfigManager to sync config with SSP type 1 and ad type 4. When the config listener fires, it
 * checks the splash processor's AdData. A usable first ad info posts event 02 and hands the data
 * to the strategy to download and show; otherwise the wrapped listener gets an INTERNAL_ERROR
 * failure. The strategy and listener live in fields that the callback reads when it fires, so they
 * must be set before the sync starts.
 */
package com.valretix.adx;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.SplashConfigManager;
import com.valretix.core.strategy.SplashAdxStrategy;
import com.valretix.listener.AdConfigRequestListener;
import com.valretix.listener.SplashAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description HD开屏广告加载/渲染Manager
 */
@Deprecated
class AdxAdSplashSDK {

    private static final String TAG = "MGADX_AdxAdSplashSDK";
    /**
     * appKey is fixed when the instance is built, while blockId is replaced by each loadAndShow
     * call.
     */
    private String appKey;
    private String blockId;

    private AdConfigRequestListener configListener;
    private SimpleSplashAdListener simpleSplashAdListener;
    private SplashConfigManager splashConfigManager;
    private SplashAdxStrategy splashAdxStrategy;
    private static AdxAdSplashSDK instance = null;

    private AdxAdSplashSDK(String appKey) {
        this.appKey = appKey;
    }

    /**
     * @param appKey 媒体Key
     * @Description 获取 getInstance
     */
    public static AdxAdSplashSDK getInstance(String appKey) {
        // Double-checked creation keeps only the first call's appKey; later calls return the same
        // instance whatever key they pass.
        if (null == instance) {
            synchronized (AdxAdSplashSDK.class) {
                if (null == instance) {
                    instance = new AdxAdSplashSDK(appKey);
                }
            }
        }
        return instance;
    }

    /**
     * @Description 加载请求配置信息函数
     */
    private void loadConfig() {
        // The config listener is built once and reused by every later load. When it fires, it
        // reads blockId, the listener wrapper and the strategy from fields, not from the call that
        // started the sync.
        if (null == this.configListener) {
            this.configListener = new AdConfigRequestListener() {
                @Override
                public void onFinished(String blockId) {
                    // The ad data comes from the shared splash processor rather than from the
                    // callback, which passes only a block id.
                    AdData splashAdData = getSplashConfigManager().getAdData();
                    // An empty ad info list (no fill) takes the failure branch. A null list
                    // throws.
                    if (null == splashAdData || splashAdData.getAdInfos().isEmpty()
                            || null == splashAdData.getAdInfos().get(0)) {
                        if (null != simpleSplashAdListener) {
                            simpleSplashAdListener.onAdsFailure(AdxAdSplashSDK.this.blockId, ValretixAdsError.INTERNAL_ERROR, "Adx splash ad config error!");
                        }
                    } else {
                        // The report uses the block id passed to the callback and the bid id from
                        // the ad data, and it is posted before the download starts.
                        reportEvent(blockId,splashAdData.getBidId(),"02");
                        showAd(splashAdData);
                    }
                }
            };
        }
        //2.进行请求操作,发起配置请求
        AdConfigManager.getInstance().syncConfig(1, 4, appKey, AdxAdSplashSDK.this.blockId, null, configListener);
    }

    /**
     * @Description 加载显示HD广告
     */
    private void showAd(@NonNull AdData adData) {
        // The strategy expects the ad data inside a map under the key AdData.
        Map<String, Object> params = new HashMap<>();
        params.put("AdData", adData);
        //3 数据加载完成，进行图片的下载和事件的注册
        splashAdxStrategy.downloadAndShowAd(params);
    }

    /**
     * @param blockId
     * @param bidId
     * @param eventType
     * @Description 用来进行上报的操作
     */
    private void reportEvent(String blockId ,String bidId, String eventType) {
        // SSP type 1 and ad type 4 match the values that loadConfig passes to the config sync.
        ReportHelper.Builder pBuilder = new ReportHelper.Builder()
                                                        .setSspType(1)
                                                        .setAdType(4)
                                                        .setBlockId(blockId)
                                                        .setBidId(bidId)
                                                        .setEventType(eventType);
        //设置adx的生命参数，并进行上报操作
        pBuilder = AdxReportHelper.addExtraInfo(4, pBuilder);
        ReportHelper.getInstance().postReport(pBuilder);
    }

    /**
     * @return 创建返回SplashConfigManager的对象
     * @Description 获取SplashConfigManager
     */
    private SplashConfigManager getSplashConfigManager() {
        // Fetched lazily from AdConfigManager for ad type 4 and cached afterwards; the cast
        // assumes that processor is a SplashConfigManager.
        if (null == splashConfigManager) {
            splashConfigManager =
                    (SplashConfigManager) AdConfigManager.getInstance().getConfigProcessor(4, null);
        }
        return splashConfigManager;
    }

    /**
     * @param activity        当前页面的activity
     * @param containerLayout 容器layout
     * @param blockId         广告位id
     * @param listener        开屏广告监听器
     * @Description 创建开屏策略并发起配置请求
     */
    public void loadAndShow(Activity activity, ViewGroup containerLayout, final String blockId, SplashAdListener listener) {
        // Order matters: the block id, wrapper and strategy must all be set before loadConfig,
        // because the config callback uses them. A second call before an earlier request finishes
        // replaces them, so the earlier callback then shows its ad through the newer strategy and
        // reports to the newer listener.
        this.blockId = blockId;
        simpleSplashAdListener = new SimpleSplashAdListener(listener);
        splashAdxStrategy = new SplashAdxStrategy(activity, containerLayout, blockId, simpleSplashAdListener);
        loadConfig();
    }

    /**
     * @Description 封装的SplashAdListener的监听器
     */
    static class SimpleSplashAdListener implements SplashAdListener {

        /**
         * May be null, so each forwarding method checks it before calling.
         */
        SplashAdListener delegate;

        SimpleSplashAdListener(SplashAdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onAdsFailure(String errorMsg, ValretixAdsError error, String bidId) {
            Log.d(TAG, "onAdsFailure: " + errorMsg);
            if (null != delegate) {
                delegate.onAdsFailure(errorMsg, error, bidId);
            }
        }

        @Override
        public void onAdsReady(String bidId) {
            // Logs the bid id and does nothing more.
            Log.d(TAG, "onAdLoaded: " + bidId);
        }

        @Override
        public void onAdsPresent(String bidId) {
            Log.d(TAG, "onAdDisplayed: " + bidId);
            if (null != delegate) {
                delegate.onAdsPresent(bidId);
            }
        }

        @Override
        public void onAdsClick(String bidId) {
            Log.d(TAG, "onAdClicked: " + bidId);
            if (null != delegate) {
                delegate.onAdsClick(bidId);
            }
        }

        @Override
        public void onAdsDismissed(String bidId, ValretixAds.FinishState finishState) {
            Log.d(TAG, "onAdsDismissed: " + bidId);
            if (null != delegate) {
                delegate.onAdsDismissed(bidId, finishState);
            }
        }

        @Override
        public void onAdSkip(long finishTime) {
            Log.d(TAG, "onAdSkip: " + finishTime);
            if (null != delegate) {
                delegate.onAdSkip(finishTime);
            }
        }
    }
}
