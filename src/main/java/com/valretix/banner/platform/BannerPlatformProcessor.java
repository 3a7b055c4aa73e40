/*
 * Drives banner loading and showing for our blocks, on top of the platform container and the
 * listener receiver. parseBlockConfig must run for a block first: it builds the block's platforms
 * and feeds the choose strategies. loadAd then binds and loads each free platform of the block,
 * and chooseAndShow picks one ready platform through the strategies and shows it. Status events
 * from the platforms unbind a platform on failure or close, and count each display against its
 * daily limit.
 */
package com.valretix.banner.platform;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.banner.strategy.BannerChooseStrategy;
import com.valretix.banner.strategy.StrategyType;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.factory.BannerFactory;
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BannerPlatformProcessor implements PlatformStatusListener.IReceiver {

    private static final String TAG = "ValretixAds_BannerPlatformProcessor";

    private BannerPlatformContainer mPlatformContainer;
    private BannerListenerReceiver mListenerReceiver;
    /**
     * Holds one strategy per strategy type, shared by all blocks. Each parse of a block refreshes
     * the strategy of its type with that block's beans.
     */
    private Map<StrategyType, BannerChooseStrategy.Strategy> mStrategies = new HashMap<>();
    /**
     * Our block ids already parsed; isParse reads this set to skip repeated parsing.
     */
    private Set<String> mOurBlockIdInit = new HashSet<>();
    
    public BannerPlatformProcessor(BannerPlatformContainer container, BannerListenerReceiver receiver) {
        mPlatformContainer = container;
        mListenerReceiver = receiver;
        PlatformStatusListener.get().subscribe(this);
    }

    /**
     * Reports and returns true when there is no network connection.
     */
    private boolean isNetworkWrong() {
        // Without an application context the network state can't be checked, so the load goes
        // ahead as if the device were connected.
        if (ClientProperties.sApplicationContext == null) {
            LogUtil.e(TAG, "ClientProperties.sApplicationContext is null!!");
            return false;
        }
        boolean isOk = ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext);
        if (!isOk) {
            LogUtil.w(TAG, "Network connection failed");
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setEventType("1703");
            ReportHelper.getInstance().reportBanner(builder);
            return true;
        }
        return false;
    }
    
    public void chooseAndShow(@NonNull String blockId, @NonNull ViewGroup container, @NonNull Activity activity, 
                              @NonNull ValretixBannerAd.AdInteractionListener interactionListener) {
        // Building the ready set runs the show-limit check, which can reset counters and send
        // reports.
        Set<BaseBannerPlatform> readyPlatforms =  mPlatformContainer.getReadyPlatforms(blockId);
        if (readyPlatforms.isEmpty()) {
            LogUtil.w(TAG, "You can't call show() because no platform is ready, [blockId = " + blockId + "]");
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setBlockId(blockId)
                    .setEventType("1702");
            ReportHelper.getInstance().reportBanner(builder);
            interactionListener.onAdError(blockId, 1001, "No AD ready.");
            return;
        }
        
        BaseBannerPlatform choosePlatform = null;
        // The Prior strategy is tried first, and the Normal strategy only if Prior is absent or
        // picks nothing. If neither picks a platform, the listener gets error 1001.
        BannerChooseStrategy.Strategy strategyPrior = mStrategies.get(StrategyType.Prior);
        if (strategyPrior != null) {
            choosePlatform = strategyPrior.choose(readyPlatforms);
        }
        BannerChooseStrategy.Strategy strategyNormal = mStrategies.get(StrategyType.Normal);
        if (choosePlatform == null && strategyNormal != null) {
            choosePlatform = strategyNormal.choose(readyPlatforms);
        }
        
        if (choosePlatform != null) {
            LogUtil.i(TAG, "choose platform : " + choosePlatform.getClass().getSimpleName());
            // Registered before show, so that display, click, failure and close events raised
            // during show already find the listener.
            mListenerReceiver.registerShowReceiver(choosePlatform.getId(), blockId, interactionListener);
            choosePlatform.show(container, activity);
        } else {
            interactionListener.onAdError(blockId, 1001, "No AD ready.");
            LogUtil.w(TAG, "No ad can be chosen");
        }
    }

    public String getSDKList() {
        return BannerFactory.get().getAdsList();
    }

    public boolean isParse(String blockId) {
        return mOurBlockIdInit.contains(blockId);
    }

    /**
     * Uses the same ready check as chooseAndShow, so it shares that check's side effects on show
     * counters.
     */
    public boolean isReady(String blockId) {
        Set<BaseBannerPlatform> readyPlatforms =  mPlatformContainer.getReadyPlatforms(blockId);
        return !(readyPlatforms.isEmpty());
    }
    
    public void loadAd(String blockId, Activity activity, @NonNull ValretixBannerAd.AdLoadListener loadListener) {
        // Checks run in this order: an unknown block fails with 4001, no network with 3002, and no
        // free platform with 1001, each before any platform is touched.
        if (!mPlatformContainer.containBlock(blockId)) {
            String msg = "Unknown blockId[" + blockId + "]";
            loadListener.onAdLoadFailed(blockId, 4001, msg);
            return;
        }
        if(isNetworkWrong()) {
            String msg = "Network disconnect";
            loadListener.onAdLoadFailed(blockId, 3002, msg);
            return;
        }
        Set<BaseBannerPlatform> noBindPlatforms= mPlatformContainer.getNoBindPlatforms(blockId);
        if (noBindPlatforms.isEmpty()) {
            LogUtil.w(TAG, "All of the platforms resource have been locked or the block [" + blockId + "] configure nothing.");
            loadListener.onAdLoadFailed(blockId, 1001, "No AD ready.");
            return;
        }
        
        int size = noBindPlatforms.size();
        // The receiver is registered with the number of platforms about to load, so the block's
        // failure callback fires only after all of them fail.
        mListenerReceiver.registerLoadReceiver(blockId, loadListener, size);
        for (BaseBannerPlatform platform : noBindPlatforms) {
            LogUtil.i(TAG, "load " + platform.getClass().getSimpleName());
            // Binding before load claims the platform for this block, so getNoBindPlatforms skips
            // it for other blocks while it is bound here.
            mPlatformContainer.bind(blockId, platform.getId());
            platform.load(activity);
        }
    }
    
    public void parseBlockConfig(String blockId, StrategyType type, Set<BannerPlatformBean> beans, boolean isRefresh) {
        // A block is parsed once unless isRefresh is set; a refresh rebuilds its platforms and its
        // strategy config.
        if (!isRefresh && isParse(blockId)) {
            return;
        }
        LogUtil.i(TAG, "Create platforms [type = " + type + "]");
        if (mStrategies.get(type) == null) {
            mStrategies.put(type, BannerChooseStrategy.Factory.crateStrategy(type));
        }
        mStrategies.get(type).refreshConfig(beans);
        mPlatformContainer.createPlatforms(blockId, beans);
        mOurBlockIdInit.add(blockId);
    }
    
    @Override
    public void receiveLoadStatus(PlatformStatusListener.StatusBean bean) {
        String platformId = bean.getPlatformId();
        String ourBlockId = bean.getOurBlockId();
        BaseBannerPlatform platform = mPlatformContainer.getPlatform(platformId);

        // Codes 10, 11 and 12 are passed to CheckPlugin, each with its own label. A failed load
        // (12) also unbinds the platform, freeing it for other blocks.
        switch (bean.getLifeCode()) {
            case 10:
                CheckPlugin.get().reportCache(platform, "加载");
                break;
            case 11:
                CheckPlugin.get().reportCache(platform, "就绪");
                break;
            case 12:
                CheckPlugin.get().reportCache(platform, "失败", bean.getMsg());
                LogUtil.d(TAG, "unbind " + ourBlockId + " " + platformId);
                mPlatformContainer.unbind(platformId);
                break;
        }
    }

    @Override
    public void receiveShowStatus(PlatformStatusListener.StatusBean bean) {
        // A display (13) adds one to the platform's daily show count. A show failure (14) or a
        // close (16) unbinds the platform so it can load again.
        switch (bean.getLifeCode()) {
            case 13:
                mPlatformContainer.increaseShowCount(bean.getPlatformId());
                break;
            case 14:
            case 16:
                LogUtil.d(TAG, "unbind " + bean.getOurBlockId() + " " + bean.getPlatformId());
                mPlatformContainer.unbind(bean.getPlatformId());
                break;
        }
    }
    
    public void releaseAdResource(String blockId) {
        Set<BaseBannerPlatform> platforms = mPlatformContainer.getPlatforms(blockId);
        // Calls unbind on every platform linked to the block, without checking which block holds
        // the bind.
        for (BaseBannerPlatform platform : platforms) {
            platform.unbind();
        }
    }
}
