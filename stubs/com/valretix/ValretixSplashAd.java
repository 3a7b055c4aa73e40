/*
 * Stand-in for the ads SDK's splash: a dark blue placeholder fills the given container for a few
 * seconds, then it is removed and the splash reports dismissed.
 */
package com.valretix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class ValretixSplashAd {
    static final int SHOW_MS = 3000;

    public ValretixSplashAd(Activity activity, final ViewGroup container, final String blockId,
                            final IValretixAdsListener listener) {
        if (!ValretixAds.canServe(blockId)) {
            final String why = ValretixAds.whyNot();
            ValretixAds.MAIN.post(() -> listener.onAdsFailure(blockId, new ValretixAdsError(ValretixAds.NO_AD, why), why));
            return;
        }
        final View ad = ValretixAds.placeholderIn(container, Color.rgb(20, 40, 120));
        ValretixAds.MAIN.post(() -> {
            listener.onAdsReady(blockId);
            listener.onAdsPresent(blockId);
        });
        ValretixAds.MAIN.postDelayed(() -> {
            container.removeView(ad);
            listener.onAdsDismissed(blockId, ValretixAds.FinishState.COMPLETED);
        }, SHOW_MS);
    }
}
