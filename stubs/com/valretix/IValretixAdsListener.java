/*
 * Stand-in for the ads SDK's splash listener.
 */
package com.valretix;

public interface IValretixAdsListener {
    void onAdsReady(String blockId);

    void onAdsPresent(String blockId);

    void onAdsClick(String blockId);

    void onAdsDismissed(String blockId, ValretixAds.FinishState finishState);

    void onAdsFailure(String blockId, ValretixAdsError error, String message);
}
