/*
 * Turns platform status events into callbacks on the app's banner listeners. It subscribes itself
 * to the shared status listener when it is built. Load events are matched to a load receiver by
 * our block id, and show events to a show receiver by platform id; events with no registered
 * receiver are only logged. A load receiver folds the results of all platforms loaded for a block
 * into one loaded or failed callback, so it must be registered before those platforms start
 * reporting.
 */
package com.valretix.banner.platform;

import com.valretix.ValretixBannerAd;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.HashMap;
import java.util.Map;

public class BannerListenerReceiver implements PlatformStatusListener.IReceiver {

    private static final String TAG = "ValretixAds_BannerListenerReceiver";
    
    /**
     * Keyed by our block id. Registering again for the same block replaces the receiver, and with
     * it the counters of the earlier round.
     */
    private Map<String, LoadReceiver> mOurBlockIdToReceiver = new HashMap<>();
    /**
     * Keyed by platform id, because show events are matched by the platform that shows rather than
     * by block. A later registration for the same platform replaces the earlier one.
     */
    private Map<String, ShowReceiver> mPlatformIdToReceiver = new HashMap<>();
    private String mShowingOurBlockId = "";
    
    public BannerListenerReceiver() {
        PlatformStatusListener.get().subscribe(this);
    }
    
    @Override
    public void receiveLoadStatus(PlatformStatusListener.StatusBean bean) {
        LoadReceiver loadReceiver = mOurBlockIdToReceiver.get(bean.getOurBlockId());
        if (loadReceiver == null) {
            LogUtil.d(TAG, bean.getOurBlockId() + " no set loadReceiver");
        }
        // Life code 11 counts as a load success and 12 as a load failure; any other code is
        // ignored here.
        switch (bean.getLifeCode()) {
            case 11:
                if (loadReceiver != null) {
                    loadReceiver.notifyLoaded();
                }
                break;
            case 12:
                if (loadReceiver != null) {
                    loadReceiver.notifyLoadFailed();
                }
                break;
        }
    }

    @Override
    public void receiveShowStatus(PlatformStatusListener.StatusBean bean) {
        ShowReceiver showReceiver = mPlatformIdToReceiver.get(bean.getPlatformId());
        if (showReceiver == null) {
            LogUtil.d(TAG, bean.getOurBlockId() + " no set showReceiver");
        }
        // Codes 13 to 16 map in turn to displayed, show failed, clicked and closed; any other code
        // is ignored.
        switch (bean.getLifeCode()) {
            case 13:
                if (showReceiver != null) {
                    showReceiver.notifyDisplayed();
                }
                break;
            case 14:
                if (showReceiver != null) {
                    showReceiver.notifyShowFailed(bean.getMsg());
                }
                break;
            case 15:
                if (showReceiver != null) {
                    showReceiver.notifyClicked();
                }
                break;
            case 16:
                if (showReceiver != null) {
                    showReceiver.notifyClosed();
                }
                break;
        }
    }
    
    public void registerLoadReceiver(String blockId, ValretixBannerAd.AdLoadListener loadListener, int platformCount) {
        mOurBlockIdToReceiver.put(blockId, new LoadReceiver(blockId, loadListener, platformCount));
    }
    
    public void registerShowReceiver(String platformId, String blockId, ValretixBannerAd.AdInteractionListener showListener) {
        mPlatformIdToReceiver.put(platformId, new ShowReceiver(blockId, showListener));
    }

    private class ShowReceiver {
        private String blockId;
        private ValretixBannerAd.AdInteractionListener listener;
        
        ShowReceiver(String blockId, ValretixBannerAd.AdInteractionListener listener) {
            this.blockId = blockId;
            this.listener = listener;
        }

        void notifyClicked() {
            if(listener != null) {
                listener.onAdClicked(blockId);
            }
        }

        void notifyShowFailed(String msg) {
            LogUtil.w(TAG,
                    "[blockId = " + blockId + "] show failed! error : " + msg);
            if(listener != null) {
                listener.onAdError(blockId, 1002,
                        "Ad show failed.because " + msg);
            }
        }

        void notifyDisplayed() {
            LogUtil.i(TAG, "[blockId = " + blockId + "] show successful!");
            if(listener != null) {
                listener.onAdDisplay(blockId);
            }
        }

        void notifyClosed() {
            if(listener != null) {
                listener.onAdClose(blockId);
            }
        }
    }

    /**
     * Tracks one load round for a block across the platforms loaded for it, so that the listener
     * hears at most one outcome.
     */
    private class LoadReceiver {
        private String blockId;
        private ValretixBannerAd.AdLoadListener listener;
        private int platformCount;
        private boolean loaded = false;
        private boolean failed = false;
        private int failCount = 0;

        LoadReceiver(String blockId, ValretixBannerAd.AdLoadListener loadListener, int platformCount) {
            this.blockId = blockId;
            this.listener = loadListener;
            this.platformCount = platformCount;
        }

        /**
         * The first success wins; later successes from other platforms in the same round are
         * dropped.
         */
        void notifyLoaded() {
            if (loaded) {
                return;
            }
            loaded = true;
            LogUtil.i(TAG, "[blockId = " + blockId + "] load successful!");
            if (listener != null) {
                listener.onAdLoaded(blockId);
            }
        }

        /**
         * Failure is reported only when every platform has failed and none has loaded. With
         * platformCount 3, two failures do nothing; a success after them fires onAdLoaded and
         * stops any later failure report. Three failures in a row fire onAdLoadFailed once, with
         * code 1001.
         */
        void notifyLoadFailed() {
            if(loaded || failed) {
                return;
            }
            failCount++;
            if (failCount >= platformCount) {
                failed = true;
                LogUtil.w(TAG, "All of platforms load failed [blockId = " + blockId + "]");
                if(listener != null) {
                    listener.onAdLoadFailed(blockId,
                            1001, "No AD ready.");
                }
            }
        }
    }
}
