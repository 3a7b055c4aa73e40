/*
 * Holds the parsed banner server config behind the getters and setters of ConfigProcessor and
 * answers whether a block is still under its show limit. That config covers ad data, global
 * config, server info and three lookup maps. The map setters and setServerInfo keep only the first
 * value they receive: each map is built only while it is still null. Global config, by contrast,
 * is normalized, stamped with the current time and saved to preferences on every call. Building
 * the third-party block map also syncs stored show counts for each block and for each platform key
 * derived from its configs.
 */
package com.valretix.banner.config;

import android.text.TextUtils;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerConfigContainer extends ConfigProcessor {
    private static final String TAG = "ValretixAds_BannerConfigContainer";
    private AdData adData;
    private Map<String, AppBlockInfo> appBlockInfoMap;
    private GlobalConfig globalConfig;
    private ServerInfo mServerInfo;
    private Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap;
    private Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap;

    @Override
    public AdData getAdData() {
        return adData;
    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        // Returns the internal map, not a copy; it stays null until setAppBlockInfos receives a
        // non-empty list.
        return this.appBlockInfoMap;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return this.globalConfig;
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return thirdPartyAppInfoMap;
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return thirdPartyBlockInfoMap;
    }

    /**
     * 判断是否未超出展示次数
     */
    public boolean impressionLimitNew(String blockId) {
        // An empty id returns false, the same answer as an exhausted limit.
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }
        ShowLimit limitData = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + limitData);
        // Missing show-limit data, an absent or empty block map, or an unknown block all fall
        // through to false.
        if (null != limitData && null != appBlockInfoMap && !appBlockInfoMap.isEmpty()) {
            AppBlockInfo blockInfo = appBlockInfoMap.get(blockId);
            if (null != blockInfo) {
                try {
                    LogUtil.i(TAG, "impression: " + limitData.getImpression()
                            + " showLimit：" + blockInfo.getShowLimit());
                    // A limit of "0" means unlimited and is matched as a string before any
                    // parsing.
                    if ("0".equals(blockInfo.getShowLimit())) {
                        return true;
                    }
                    // Example: impression 3 with limit "5" returns true; impression 5 is not below
                    // 5, so event 1704 is reported for the block and false is returned.
                    if (limitData.getImpression() < Integer.valueOf(blockInfo.getShowLimit())) {
                        return true;
                    } else {
                        ReportHelper.Builder builder = new ReportHelper.Builder().setBlockId(blockId).setEventType("1704");
                        ReportHelper.getInstance().reportVideo(builder);
                        return false;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void setAdData(AdData data) {
        // Null is ignored, so the previously stored ad data survives.
        if (null == data) return;
        adData = data;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> list) {
        // An empty list leaves the map as it is; once the map exists, later lists are ignored.
        // Entries with an empty block id are dropped, and if two entries share an id the later one
        // wins.
        if (list.isEmpty()) {
            return;
        }
        if (null == appBlockInfoMap) {
            appBlockInfoMap = new HashMap<String, AppBlockInfo>();
            for (AppBlockInfo info : list) {
                if (!TextUtils.isEmpty(info.getOurBlockId())) {
                    appBlockInfoMap.put(info.getOurBlockId(), info);
                }
            }
        }
    }

    @Override
    public void setGlobalConfig(GlobalConfig config) {
        if (null == config) return;
        // The app key is overwritten with the client's key, whatever the server sent.
        config.setAppkey(ClientProperties.sAppKey);
        int type = config.getSupportNetworkType();
        // Network type outside 0..1 is forced to 1; for example, 2 or -1 becomes 1.
        if (type < 0 || type > 1) {
            config.setSupportNetworkType(1);
        }
        long lifeCycle = config.getLifeCycle();
        // Life cycle is floored at 1800000 ms; for example, 600000 becomes 1800000, while 3600000
        // is kept.
        if (lifeCycle < 1800000L) {
            config.setLifeCycle(1800000L);
        }
        // The timestamp marks when this config was accepted; the encoded config is then persisted
        // under banner_global_config before being kept in memory.
        config.setTimeStamp(System.currentTimeMillis());
        PrefUtil.putString("banner_global_config", config.encode(null).toString());
        globalConfig = config;
    }

    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        // Only the first non-null server info is kept; later ones are ignored.
        if (null != serverInfo && null == mServerInfo) {
            this.mServerInfo = serverInfo;
        }
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> list) {
        // Same build-once rule as the block map, keyed by third-party name; nameless entries are
        // dropped.
        if (list.isEmpty()) {
            return;
        }
        if (null == thirdPartyAppInfoMap) {
            thirdPartyAppInfoMap = new HashMap<String, ThirdPartyAppInfo>();
            for (ThirdPartyAppInfo info : list) {
                if (!TextUtils.isEmpty(info.getThirdPartyName())) {
                    thirdPartyAppInfoMap.put(info.getThirdPartyName(), info);
                }
            }
        }
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> list) {
        if (list.isEmpty()) {
            return;
        }
        // Built once like the other maps; show-limit syncing runs for every entry in the list,
        // while the map takes only entries with a non-empty block id.
        if (null == thirdPartyBlockInfoMap) {
            thirdPartyBlockInfoMap = new HashMap<String, ThirdPartyBlockInfo>();
            for (ThirdPartyBlockInfo info : list) {
                if (!TextUtils.isEmpty(info.getBlockId())) {
                    thirdPartyBlockInfoMap.put(info.getBlockId(), info);
                }
                // Sync keys are the block id itself, then "banner" + platform name + "priorit" for
                // each prior config and "banner" + platform name for each normal config; platform
                // X gives "bannerXpriorit" and "bannerX".
                ShowLimitHelper.syncShowLimit(info.getBlockId());
                List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = info.getPrioritConfig();
                if (priorBlockConfigs != null && !priorBlockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig priorConfig : priorBlockConfigs) {
                        // Null configs in either list are skipped without stopping the loop.
                        if (priorConfig != null) {
                            ShowLimitHelper.syncShowLimit("banner" + priorConfig.getThirdPartyName() + "priorit");
                        }
                    }
                }
                List<ThirdPartyBlockInfo.BlockConfig> normalBlockConfigs = info.getConfigs();
                if (normalBlockConfigs != null && !normalBlockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig normalConfig : normalBlockConfigs) {
                        if (normalConfig != null) {
                            ShowLimitHelper.syncShowLimit("banner" + normalConfig.getThirdPartyName());
                        }
                    }
                }
            }
        }
    }
}
