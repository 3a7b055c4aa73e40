/*
 * Coordinates banner ads for a block id through a lazily created singleton that holds a config
 * processor and a platform processor. A call to load first refreshes the server config when the
 * config processor says a refresh is due. It then parses the block's Prior and Normal platform
 * sets into the platform processor and asks that processor to load. A call to chooseAndShow checks
 * the show limit, then readiness, before handing the container to the platform processor. Caller
 * listeners are wrapped in proxies that log each callback, tolerate a null listener and, on
 * display, update the stored show count.
 */
package com.valretix.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.banner.config.BannerConfigProcessor;
import com.valretix.banner.platform.BannerListenerReceiver;
import com.valretix.banner.platform.BannerPlatformContainer;
import com.valretix.banner.platform.BannerPlatformProcessor;
import com.valretix.banner.strategy.StrategyType;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.Set;

public class BannerStrategy {
    private static final String TAG = "ValretixAds_BannerStrategy";

    private static volatile BannerStrategy INSTANCE;
    /**
     * Both processors are set once in the constructor and shared by every call made on the
     * singleton.
     */
    private BannerConfigProcessor mConfigProcessor;
    private BannerPlatformProcessor mPlatformProcessor;

    /**
     * Private, so getInstance is the only way to build one; it logs the platform list and sends
     * report event 15 with no block id once, when the singleton is first built.
     */
    private BannerStrategy(BannerPlatformProcessor platformProcessor, BannerConfigProcessor configProcessor) {
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 product:ValretixBannerAd");
        LogUtil.i(TAG, "----------ValretixBannerAd INIT----------");
        LogUtil.d(TAG, "Platform list : " + platformProcessor.getSDKList());
        this.mConfigProcessor = configProcessor;
        this.mPlatformProcessor = platformProcessor;
        reportEvent("15");
    }

    /**
     * Double-checked lazy creation; the first call builds the processors and sends report event
     * "15". INSTANCE is volatile, so a thread that sees it set sees it fully built.
     */
    public static BannerStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (BannerStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BannerStrategy(new BannerPlatformProcessor(new BannerPlatformContainer(),
                            new BannerListenerReceiver()), new BannerConfigProcessor());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 判断是否需要解析所有第三方的配置
     */
    private void parsePlatformConfig(String blockId, boolean forceParse) {
        // Unless forced, a block the platform processor already marks as parsed is skipped, so
        // repeated loads reuse the existing platform setup; load forces parsing only right after a
        // successful config refresh.
        if (!forceParse && mPlatformProcessor.isParse(blockId)) {
            return;
        }
        // Both strategy sets are read from the config processor first, then handed to the platform
        // processor, Prior before Normal.
        Set<BannerPlatformBean> priorList = mConfigProcessor.getConfigs(blockId, StrategyType.Prior);
        Set<BannerPlatformBean> normalList = mConfigProcessor.getConfigs(blockId, StrategyType.Normal);
        mPlatformProcessor.parseBlockConfig(blockId, StrategyType.Prior, priorList, forceParse);
        mPlatformProcessor.parseBlockConfig(blockId, StrategyType.Normal, normalList, forceParse);
    }

    public void chooseAndShow(@NonNull String blockId, @NonNull ViewGroup videoContainer,
                              @NonNull Activity activity, @Nullable ValretixBannerAd.AdInteractionListener l) {
        // The proxy lets every path below call the listener without null checks, even when the
        // caller passed null.
        ValretixBannerAd.AdInteractionListener listener = new InteractionListenerProxy(l);
        // The limit is checked before readiness: an over-limit block gets error 5003, the platform
        // processor releases its ad resources and nothing is shown.
        boolean isOverLimit = mConfigProcessor.isOverLimit(blockId);
        if (isOverLimit) {
            LogUtil.w(TAG, "It's over showLimit [blockId = " + blockId + "]");
            listener.onAdError(blockId, 5003, "The impressions is out of limits.");
            mPlatformProcessor.releaseAdResource(blockId);
            return;
        }
        // Only a ready block sends report event 1700 with its id and reaches the platform
        // processor; otherwise the listener gets error 1001.
        boolean readySuccessful = isLoadSuccessful(blockId);
        if (readySuccessful) {
            reportEvent("1700", blockId);
            mPlatformProcessor.chooseAndShow(blockId, videoContainer, activity, listener);
        } else {
            LogUtil.w(TAG, blockId + " no ready");
            listener.onAdError(blockId, 1001, "No AD ready.");
        }
    }

    private void reportEvent(String eventType) {
        reportEvent(eventType, null);
    }

    /**
     * The block id is attached only when non-empty, so the one-argument overload reports the event
     * without one.
     */
    private void reportEvent(String eventType, String blockId) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType);
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * Readiness is decided entirely by the platform processor; this class keeps no ready state of
     * its own.
     */
    public boolean isLoadSuccessful(String blockId) {
        return mPlatformProcessor.isReady(blockId);
    }

    public void load(@NonNull final String blockId, @NonNull final Activity activity,
                     @Nullable ValretixBannerAd.AdLoadListener l) {
        final ValretixBannerAd.AdLoadListener listener = new LoadListenerProxy(l);
        // When a refresh is due, loading waits for the callback: on success parsing is forced so
        // the new configs reach the platform processor before loadAd, and on failure the listener
        // gets 500101 and no load is attempted.
        if (mConfigProcessor.needRefreshConfig()) {
            mConfigProcessor.refreshBannerConfig(mPlatformProcessor.getSDKList(), new BannerConfigProcessor.RefreshCallback() {
                @Override
                public void onComplete() {
                    parsePlatformConfig(blockId, /*isRefresh*/true);
                    mPlatformProcessor.loadAd(blockId, activity, listener);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    LogUtil.i(TAG, "refresh config Failed, errorCode=" + errorCode + ",msg=" + msg);
                    listener.onAdLoadFailed(blockId, 500101, "Data error from server.");
                }
            });
        } else {
            // No refresh is due, so parsing runs only if the block has not been parsed yet.
            parsePlatformConfig(blockId, false);
            mPlatformProcessor.loadAd(blockId, activity, listener);
        }
    }

    public void release() {

    }

    /**
     * Wraps the caller's interaction listener, logging each callback and forwarding it only when a
     * listener was given.
     */
    private class InteractionListenerProxy implements ValretixBannerAd.AdInteractionListener {
        private ValretixBannerAd.AdInteractionListener interactionListener;

        InteractionListenerProxy(@Nullable ValretixBannerAd.AdInteractionListener l) {
            this.interactionListener = l;
        }

        @Override
        public void onAdClicked(String blockId) {
            LogUtil.i(TAG, "onAdClicked [ourBlockId=" + blockId + "]");
            if (null != interactionListener) {
                interactionListener.onAdClicked(blockId);
            }
        }

        @Override
        public void onAdClose(String blockId) {
            LogUtil.i(TAG, "onAdClose [ourBlockId=" + blockId + "]");
            if (null != interactionListener) {
                interactionListener.onAdClose(blockId);
            }
        }

        @Override
        public void onAdDisplay(String blockId) {
            // Counted before the null check, so the stored show count grows on every display even
            // when no listener was passed.
            ShowLimitHelper.updateShowLimit(blockId);
            LogUtil.i(TAG, "onAdDisplay [ourBlockId=" + blockId + "]");
            if (null != interactionListener) {
                interactionListener.onAdDisplay(blockId);
            }
        }

        @Override
        public void onAdError(String blockId, int errorCode, String errorMessage) {
            LogUtil.i(TAG, "onAdLoadFailed [ourBlockId=" + blockId + ",errorCode=" + errorCode + ",msg=" + errorMessage + "]");
            if (null != interactionListener) {
                interactionListener.onAdError(blockId, errorCode, errorMessage);
            }
        }
    }

    /**
     * Load-side counterpart of InteractionListenerProxy: logs each callback, then forwards it only
     * to a non-null listener.
     */
    private class LoadListenerProxy implements ValretixBannerAd.AdLoadListener {
        private ValretixBannerAd.AdLoadListener loadListener;

        LoadListenerProxy(ValretixBannerAd.AdLoadListener loadListener) {
            this.loadListener = loadListener;
        }

        @Override
        public void onAdLoadFailed(String blockId, int errorCode, String errorMessage) {
            LogUtil.i(TAG, "onAdLoadFailed [ourBlockId=" + blockId + ",errorCode=" + errorCode + ",msg=" + errorMessage + "]");
            if (null != loadListener) {
                loadListener.onAdLoadFailed(blockId, errorCode, errorMessage);
            }
        }

        @Override
        public void onAdLoaded(String value) {
            LogUtil.i(TAG, "onAdLoaded [ourBlockId=" + value + "]");
            if (null != loadListener) {
                loadListener.onAdLoaded(value);
            }
        }
    }

}
