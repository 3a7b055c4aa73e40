/*
 * Holds one ConfigProcessor per ad type and fills it from a config request made through
 * HttpHelper. With any SSP type other than 2, the response's AdData JSON is decoded,
 * macro-replaced and stored on the processor, and an AdConfigRequestListener is then given the
 * block id. With SSP type 2, five response entries are checked and copied into the processor, and
 * the result goes to a RequestCallback or, when the request came from syncConfig, to the listener.
 * Each request first posts an event 01 report. A failed or unusable response falls back to a JSON
 * string cached in preferences, keyed by ad type and SSP type.
 */
package com.valretix.adx.config;

import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdRequestStateListener;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.utils.MacroReplace;
import com.valretix.banner.config.BannerConfigContainer;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.config.SplashConfigManager;
import com.valretix.core.config.VideoConfigManager;
import com.valretix.listener.AdConfigRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 用于管理网络广告策略配置信息
 */

public class AdxConfigManager {

    private static final String TAG = "ValretixAds_AdxConfigManager";
    /**
     * Keys are Integer ad types boxed from the int arguments, so a lookup must pass an int or
     * Integer; a Long 4L would not match the Integer key 4. Processors are created on first use
     * and never removed.
     */
    private HashMap<Object, ConfigProcessor> mProcessorMap = new HashMap<>();
    private static AdxConfigManager sInstance = null;

    //私有化构造函数
    private AdxConfigManager() {
    }

    /**
     * Lazily created singleton, so every caller shares the same processor map.
     */
    public static AdxConfigManager getInstance() {
        if (null == sInstance) {
            synchronized (AdxConfigManager.class) {
                if (null == sInstance) {
                    sInstance = new AdxConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * @Description: 创建映射队列，控制队列中不能进行重复的添加操作
     */
    public void createConfigManager(int adType, String blockId) {
        // An existing processor is never replaced, so config already set on it stays until a
        // setter overwrites it. Example: createConfigManager(4, "b") stores a SplashConfigManager
        // under 4, and a second identical call returns here.
        if (mProcessorMap.containsKey(adType) || mProcessorMap.containsKey(blockId)) {
            return;
        }
        // Only ad types 1, 2, 4, 5 and 7 get a processor; any other type leaves the map unchanged,
        // so getConfigProcessor then returns null.
        switch (adType) {
            case 1:
                mProcessorMap.put(1, new VideoConfigManager());
                break;
            case 2:
                mProcessorMap.put(2, new InterstitialConfigManager());
                break;
            case 5:
                mProcessorMap.put(5, new NativeConfigManager());
                break;
            case 4:
                mProcessorMap.put(4, new SplashConfigManager());
                break;
            case 7:
                mProcessorMap.put(7, new BannerConfigContainer());
                break;
            default:
                break;
        }
    }

    /**
     * @param adType
     * @Description : 获取对应adType的ConfigProcessor对象
     */
    public ConfigProcessor getConfigProcessor(int adType, String blockId) {
        // Creates the processor on demand, so callers need not call createConfigManager first; the
        // result is still null for unsupported types.
        if (!mProcessorMap.containsKey(adType)) {
            createConfigManager(adType, blockId);
        }
        return mProcessorMap.get(adType);
    }

    /**
     * @param adType   广告类型
     * @param callback 广告配置拉取请求结果
     * @Description : 同步请求Aggregation配置
     */
    public void syncAggregationConfig(int adType, String extraInfo, RequestCallback callback) {
        // Aggregation config has no block id, so the processor is created, and the request
        // reported, with an empty one and SSP type 2.
        createConfigManager(adType, "");//构建AdConfigProcessor对象
        reportRequestConfig(2, adType, "");//上报请求配置信息的动作
        //加载请求网络配置
        doGetAggregationConfig(adType, ClientProperties.sAppKey, "", extraInfo, callback);
    }

    /**
     * @Description : 同步请求DSP配置信息
     */
    public void syncConfig(int sspType, int adType, String appKey, String blockId, String extraInfo, AdConfigRequestListener listener) {
        // Each call posts a fresh 01 report and a new request, even when the processor already
        // exists.
        createConfigManager(adType, blockId);
        //上报请求配置信息的动作
        reportRequestConfig(sspType, adType, blockId);
        //加载请求网络配置
        getConfig(sspType, adType, appKey, blockId, extraInfo, listener);
    }

    /**
     * @Description : 上报请求网络配置信息的请求
     */
    private void reportRequestConfig(int sspType, int adType, String blockId) {
        ReportHelper.Builder builder;
        //1、确定当前的请求类型
        if (sspType == 2) {//聚合的请求状态
            // SSP type 2 reports carry no block id and no ADX extra info.
            builder = new ReportHelper.Builder()
                    .setSspType(2)
                    .setAdType(adType)
                    .setEventType("01");
            //2、进行请求上报的操作
            ReportHelper.getInstance().postReport(builder);
        } else {//网络的聚合请求
            // Any SSP type other than 2 is reported as type 1; for example, sspType 3 posts a
            // report with SSP type 1, the block id and the ADX extra info for the ad type.
            builder = new ReportHelper.Builder()
                    .setSspType(1)
                    .setAdType(adType)
                    .setBlockId(blockId)
                    .setEventType("01");
            //追加adx相应过程的扩展参数
            builder = AdxReportHelper.addExtraInfo(adType, builder);
            //2、进行上报操作
            ReportHelper.getInstance().postReport(builder);
        }
    }

    /**
     * @Description : 获取配置信息--对于dsp以及配置信息进行设置
     */
    private void getConfig(final int sspType, final int adType, String appKey, final String blockId, String extraInfo, final AdConfigRequestListener listener) {
        // Success and failure both end in onFinished for the block id, and no error reaches the
        // listener, so it must inspect the processor's data to tell them apart.
        HttpHelper.getInstance().getConfig(sspType, adType, appKey, blockId, extraInfo, new AdRequestStateListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(int adType, Map<String, Object> responseData) {
                // A null or empty response map goes to the cache fallback as CONFIG_ERROR.
                if (null != responseData && !responseData.isEmpty()) {
                    try {
                        if (sspType != 2) {//DSP请求网络进行那个配置信息的获取
                            // The cast throws ClassCastException if AdData is not a JSONObject;
                            // the catch below turns that into CONFIG_DATA_ERROR and the cache
                            // fallback.
                            JSONObject adDataJson = (JSONObject) responseData.get("AdData");
                            if (null != adDataJson) {
                                //设置DSP配置信息
                                setDspConfig(adType, blockId, adDataJson, listener);
                            } else {
                                // Calls this listener's own onRequestFailed, so a missing AdData
                                // tries the cache. adType here is the callback's parameter, which
                                // shadows the outer one.
                                onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                            }
                        } else {//网络上进行聚合请求的信息
                            setAggregationConfig(adType, responseData, new RequestCallback() {
                                @Override
                                public void onComplete(Object... args) {
                                    if (null != listener) {
                                        listener.onFinished(blockId);
                                    }
                                }

                                // A validation error still reports completion, as the cache path
                                // below does; the listener finds no ad data.
                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (null != listener) {
                                        listener.onFinished(blockId);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Exceptions from decoding, macro replacement or validation also end in
                        // the cache fallback.
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                } else {
                    onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
            }

            @Override
            public void onRequestFailed(int adType, ValretixAdsError error) {
                LogUtil.i(TAG, "onRequestFailed:adType=" + adType + "error=" + error);
                // Only ad types 1, 2 and 5 have cache keys. For a splash request (type 4),
                // getCacheConfig returns an empty string, and the listener is told to finish with
                // nothing new stored.
                String cacheConfig = getCacheConfig(sspType, adType, blockId);
                // TextUtils.isEmpty covers both null and the empty string, so a missing preference
                // takes the else branch.
                if (!TextUtils.isEmpty(cacheConfig)) {
                    try {
                        JSONObject jsonObject = new JSONObject(cacheConfig);
                        // 当缓存中存在数据时，直接进行缓存的设置
                        if (sspType != 2) {
                            setDspConfig(adType, blockId, jsonObject, listener);
                        } else {
                            // Cached aggregation JSON is parsed into the same map shape as a
                            // network response before it is validated.
                            Map<String, Object> responseData = HttpHelper.parseMediationConfig(jsonObject);
                            setAggregationConfig(adType, responseData, new RequestCallback() {
                                @Override
                                public void onComplete(Object... args) {
                                    if (null != listener) {
                                        listener.onFinished(blockId);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (null != listener) {
                                        listener.onFinished(blockId);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Malformed cached JSON also ends in onFinished rather than in an error.
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        if (null != listener) {
                            listener.onFinished(blockId);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "Failed to getPlatformStrategy ads config, local cache is empty.");
                    if (null != listener) {
                        listener.onFinished(blockId);
                    }
                }
            }
        });
    }

    /**
     * @Description 设置 DSP策略方式对于配置文件的设置
     */
    private void setDspConfig(int adType, String blockId, JSONObject jsonData, AdConfigRequestListener listener) {
        //设置adData字段
        if (jsonData != null) {
            AdData adData = new AdData();
            adData.decode(jsonData);
            //1 宏替换 原始的url中的值
            MacroReplace.replaceMacro(ClientProperties.sApplicationContext, adData);
            //2 请求到的配置信息的设置
            ConfigProcessor configProcessor = getConfigProcessor(adType, blockId);
            // getConfigProcessor creates the processor when needed, so null here means an
            // unsupported ad type, and the listener is still told to finish. A null jsonData skips
            // all of this, and the listener is not called.
            if (null != configProcessor) {
                configProcessor.setAdData(adData);
            } else {
                LogUtil.e(TAG, "dsp getPlatformStrategy configProcessor error!!!");
            }
            if (null != listener) {
                listener.onFinished(blockId);
            }
        }
    }

    /**
     * @Description 进行逻辑的请求配置获取
     */
    private void doGetAggregationConfig(final int adType, String appKey, final String blockId, String extraInfo, final RequestCallback callback) {
        // Follows the same flow as getConfig but is fixed to SSP type 2 and reports to a
        // RequestCallback. Success gives onComplete, and each failure the cache cannot recover
        // gives onError(-1, null) with no message.
        HttpHelper.getInstance().getConfig(
                2, adType, appKey, blockId, extraInfo,
                new AdRequestStateListener() {
                    @Override
                    public void onRequestStart() {
                    }

                    @Override
                    public void onRequestSuccess(int adType, Map<String, Object> responseData) {
                        // An empty map, or an exception while applying it, falls back to the
                        // cached aggregation config through this listener's own onRequestFailed.
                        if (null != responseData && !responseData.isEmpty()) {
                            try {
                                setAggregationConfig(adType, responseData, callback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.e(TAG, "[type=" + adType + "] Failed to setup the ads config, error msg: " + e.toString());
                                onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                            }
                        } else {
                            onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                        }
                    }

                    @Override
                    public void onRequestFailed(int adType, ValretixAdsError error) {
                        LogUtil.i(TAG, "[type=" + adType + "] Failed to load network ads config, the error message is " + error);
                        // SSP type 2 selects the aggregation keys, such as native_data for type 5;
                        // the empty block id matters only for the DSP native key.
                        String cacheConfig = getCacheConfig(
                                2,
                                adType,
                                blockId
                        );
                        if (!TextUtils.isEmpty(cacheConfig)) {
                            try {
                                JSONObject jsonObject = new JSONObject(cacheConfig);
                                Map<String, Object> responseData = HttpHelper.parseMediationConfig(jsonObject);
                                setAggregationConfig(adType, responseData, callback);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "[type=" + adType + "] Failed to setup the ads config, error msg: " + e.toString());
                                if (null != callback) {
                                    callback.onError(-1, null);
                                }
                            }
                        } else {
                            LogUtil.d(TAG, "[type=" + adType + "] Failed to load ads config, local cache is empty.");
                            if (null != callback) {
                                callback.onError(-1, null);
                            }
                        }
                    }
                }
        );
    }

    /**
     * @Description 进行配置数据的缓存的获取
     */
    private String getCacheConfig(int sspType, int adType, String blockId) {
        // Starts as an empty string, so unsupported ad types return empty, which callers treat as
        // no cache.
        String cacheConfig = "";
        String cacheKey;
        switch (adType) {
            case 1:
                // Aggregation and DSP configs use separate keys for the same ad type; for example,
                // video uses video_data for SSP type 2 and dsp_video_data otherwise.
                cacheKey = (sspType == 2 ? "video_data" : "dsp_video_data");
                cacheConfig = PrefUtil.getString(cacheKey);
                break;

            case 2:
                cacheKey = (sspType == 2 ? "interstitial_data" : "dsp_interstitial_data");
                cacheConfig = PrefUtil.getString(cacheKey);
                break;

            case 5:
                // Only the DSP native key depends on the block: the concatenation binds inside the
                // false branch, so blockId b1 gives dsp_native_datab1, while the aggregation
                // native key stays native_data.
                cacheKey = (sspType == 2 ? "native_data" : "dsp_native_data" + blockId);
                cacheConfig = PrefUtil.getString(cacheKey);
                break;

            default:
                break;
        }

        return cacheConfig;
    }

    /**
     * @Description 进行聚合策略的配置信息的设置
     */
    private void setAggregationConfig(final int adType, Map<String, Object> responseData, final RequestCallback callback) {
        //获取服务器的下来的配置信息,如果为空的话，就直接为null
        GlobalConfig globalConfig = responseData.get("globalConfig") == null ? null
                : (GlobalConfig) responseData.get("globalConfig");
        // Each entry is read from the response map and cast; an entry of the wrong type throws
        // ClassCastException, which every caller catches.
        List blockPriceList = responseData.get("appBlockIdList") == null ? null
                : (List) responseData.get("appBlockIdList");
        List sslList = responseData.get("thirdPartyAppInfo") == null ? null
                : (List) responseData.get("thirdPartyAppInfo");
        List thirdBlockList = responseData.get("thirdBlockList") == null ?
                null : (List) responseData.get("thirdBlockList");
        ServerInfo serverInfo = responseData.get("serverInfo") == null ? null
                : (ServerInfo) responseData.get("serverInfo");

        // An empty block id is passed because aggregation config is stored per ad type only.
        ConfigProcessor configProcessor = getConfigProcessor(adType, "");
        if (null != configProcessor) {
            // All five entries must be present and the three lists non-empty. If any check fails,
            // the processor keeps whatever it held, and the callback gets onError(-1, null).
            if (globalConfig != null
                    && blockPriceList != null && !blockPriceList.isEmpty()
                    && sslList != null && !sslList.isEmpty()
                    && thirdBlockList != null && !thirdBlockList.isEmpty()
                    && serverInfo != null) {

                //1、确定广告类型和平台上面的全局配置
                configProcessor.setGlobalConfig(globalConfig);
                //2、设置广告位信息
                configProcessor.setAppBlockInfos(blockPriceList);
                configProcessor.setThirdPartyAppInfos(sslList);
                configProcessor.setThirdPartyBlockInfos(thirdBlockList);
                //3、设置服务器信息
                configProcessor.setServerInfo(serverInfo);

                // onComplete carries no arguments, so callers read the results from the processor.
                if (null != callback) {
                    callback.onComplete();
                }
            } else {
                LogUtil.e(TAG, "[type=" + adType + "] The aggregation config is error.");
                if (null != callback) {
                    callback.onError(-1, null);
                }
            }
        } else {
            // Reached for ad types that have no processor, for example type 3.
            LogUtil.e(TAG, "[type=" + adType + "] The ConfigProcessor is null.");
            if (null != callback) {
                callback.onError(-1, null);
            }
        }
    }

}
