/*
 * Holds the banner platforms created for each of our blocks and decides which of them may load or
 * show. Platforms are created from config beans and are shared between blocks when their
 * third-party app key and block id match. A bind marks which block is using a platform at the
 * moment. Daily show limits are kept as counters in preferences, keyed by platform id.
 * increaseShowCount writes them after each show, and isNoOverLimit resets and checks them whenever
 * platforms are filtered for loading or showing.
 */
package com.valretix.banner.platform;

import android.text.TextUtils;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.banner.bean.BannerExtraParams;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.factory.BannerFactory;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BannerPlatformContainer {

    private static final String TAG = "ValretixAds_BannerPlatformContainer";
    private BlockPlatformMap<BaseBannerPlatform> mBlockPlatformMap;
    /**
     * Show limit per platform id, taken from the most recent config bean for that platform. A
     * value of 0 means unlimited, and a missing entry blocks the platform.
     */
    private Map<String, Integer> mPlatformIdToShowLimit;
    
    public BannerPlatformContainer() {
        mBlockPlatformMap = new BlockPlatformMap<>();
        mPlatformIdToShowLimit = new HashMap<>();
    }

    private String generateCountKey(String platformId) {
        return platformId + "ShowCount";
    }

    private String generateId(String thirdAppKey, String thirdBlockId) {
        // Nulls become empty strings, so the id is built the same way whether a field is absent or
        // empty.
        return BaseBannerPlatform.generateId(thirdAppKey == null ? "" :  thirdAppKey, thirdBlockId == null ? "" : thirdBlockId);
    }

    private String generateTimeKey(String platformId) {
        return platformId + "TimeKey";
    }

    /**
     * Encodes the date as month * 100 + day, with the zero-based month that Calendar gives. For
     * example, 5 March gives 2 * 100 + 5 = 205.
     */
    private int getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        int dayOfNowMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int timestamp = (calendar.get(Calendar.MONTH) * 100) + dayOfNowMonth;
        return timestamp;
    }

    private boolean isNextDay(String platformId) {
        // The stamp holds no year, so any other day than the stored one counts as a new day
        return getTimeStamp() != PrefUtil.getInt(generateTimeKey(platformId), 0);
    }

    /**
     * This check has side effects: a new day resets the stored count, and a failed check sends a
     * report.
     */
    private boolean isNoOverLimit(String platformId) {
        Integer integer = mPlatformIdToShowLimit.get(platformId);
        if (integer == null) {
            LogUtil.e(TAG, "No showLimit config [id=" + platformId + "]");
            return false;
        }
        int showLimit = integer.intValue();
        if (showLimit == 0) {
            return true;
        }
        // Only increaseShowCount writes the stored day. With limit 3 and count 3 stamped 205, a
        // check on day 206 resets the count to 0 and passes.
        if (isNextDay(platformId)) {
            PrefUtil.putInt(generateCountKey(platformId), 0);
        }
        boolean noPass = PrefUtil.getInt(generateCountKey(platformId), 0) < showLimit;
        if (!noPass) {
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setBlockId(getPlatform(platformId).getLockOurBlockId())
                    .setEventType("1706");
            ReportHelper.getInstance().reportBanner(builder);
            LogUtil.i(TAG, "Platform showLimit no pass [id=" + platformId + "]");
        }
        return noPass;
    }
    
    public void bind(String blockId, String platformId) {
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        // Binding is refused for an unknown platform, for one not linked to this block, and for
        // one that is already bound.
        if (platform == null || !mBlockPlatformMap.getPlatformIdsCopy(blockId).contains(platformId) 
                || !platform.isNoBind()) {
            LogUtil.w(TAG, "Can't bind " + platformId);
            return;
        }
        platform.bind(blockId);
    }

    public boolean containBlock(String blockId) {
        return mBlockPlatformMap.containBlock(blockId);
    }
    
    public void createPlatforms(String blockId, Set<BannerPlatformBean> beans) {
        if (TextUtils.isEmpty(blockId) || beans == null) {
            return;
        }
        if (beans.isEmpty()) {
            LogUtil.i(TAG, "There is no configuration information that can be used to create platforms");
            return;
        }
        // Starts from a copy of the block's current platform ids and strikes off each id found in
        // the beans. Whatever remains is unlinked from the block below, so only configured
        // platforms that could be created stay linked.
        Set<String> platformsOrigin = mBlockPlatformMap.getPlatformIdsCopy(blockId);
        for (BannerPlatformBean b : beans) {
            BaseBannerPlatform platform;
            String name = b.getThirdName();
            String appKey = b.getThirdAppKey();
            String appSecret = b.getThirdAppSecret();
            String thirdBlockId = b.getThirdBlockId();
            String id = generateId(appKey, thirdBlockId);
            // A platform with the same app key and third-party block id is reused across blocks,
            // so its extra params are only set when it is first created, each its own.
            platform = mBlockPlatformMap.getPlatformById(id);
            if (platform == null) {
                platform = BannerFactory.get().createBanner(name, appKey, appSecret, thirdBlockId);
                if (platform == null) {
                    LogUtil.w(TAG, "Can't create platform " + name);
                    continue;
                }
                BannerExtraParams params = new BannerExtraParams();
                params.setInterval(b.getInterval());
                platform.setExtraParams(params);
            }
            platformsOrigin.remove(platform.getId());
            // This overwrites the limit of a shared platform, so the block configured last sets it
            // for every block using that platform.
            mPlatformIdToShowLimit.put(platform.getId(), b.getShowLimit());
            mBlockPlatformMap.putPlatform(blockId, platform);
        }
        for (String needRemove : platformsOrigin) {
            mBlockPlatformMap.removeRelationship(blockId, needRemove);
        }
    }
    
    public Set<BaseBannerPlatform> getNoBindPlatforms(String blockId) {
        Set<BaseBannerPlatform> platforms = getPlatforms(blockId);
        Set<BaseBannerPlatform> noBindPlatforms = new HashSet<>();
        for (BaseBannerPlatform p : platforms) {
            // A platform is offered for loading when it is free, or when it is already bound to
            // this block and still under its show limit. A platform bound to another block is
            // skipped.
            if (p.isNoBind() || (p.isBindByBlock(blockId) && isNoOverLimit(p.getId()))) {
                noBindPlatforms.add(p);
            } else {
                LogUtil.d(TAG, p.getId() + " had already been bind");
            }
        }
        return noBindPlatforms;
    }

    public BaseBannerPlatform getPlatform(String platformId) {
        return mBlockPlatformMap.getPlatformById(platformId);
    }
    
    public String getPlatformClassName(String platformId) {
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        return (platform != null) ? platform.getClass().getSimpleName() : "";
    }

    public Set<BaseBannerPlatform> getPlatforms(String blockId) {
        return mBlockPlatformMap.getPlatforms(blockId);
    }

    public Set<BaseBannerPlatform> getReadyPlatforms(String blockId) {
        Set<BaseBannerPlatform> platforms = getPlatforms(blockId);
        Set<BaseBannerPlatform> readyPlatforms = new HashSet<>();
        for (BaseBannerPlatform p : platforms) {
            // Ready means bound to this block, in status 11 and under the show limit. The limit
            // check runs last, so its reset and report only happen for bound platforms in status
            // 11.
            if (p.isBindByBlock(blockId) && p.getStatus() == 11
                    && isNoOverLimit(p.getId())) {
                readyPlatforms.add(p);
            }
        }
        return readyPlatforms;
    }
    
    public void increaseShowCount(String platformId) {
        Integer showLimit = mPlatformIdToShowLimit.get(platformId);
        if (showLimit == null || showLimit.intValue() == 0) {
            return;
        }
        // Stamping today before incrementing means the next isNextDay check compares against the
        // day of the latest show.
        PrefUtil.putInt(generateTimeKey(platformId), getTimeStamp());
        int count = PrefUtil.getInt(generateCountKey(platformId), 0);
        PrefUtil.putInt(generateCountKey(platformId), count + 1);
    }
    
    public void unbind(String platformId) {
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        if (platform == null) {
            LogUtil.w(TAG, "platform is null");
            return;
        }
        platform.unbind();
    }
}
