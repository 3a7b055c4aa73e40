/*
 * Stand-in for the ads SDK's banner: loading succeeds while the SDK is started, and showing puts
 * an orange placeholder into the container; a tap on it counts as a click.
 */
package com.valretix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class ValretixBannerAd {
    public interface AdLoadListener {
        void onAdLoaded(String blockId);

        void onAdLoadFailed(String blockId, int code, String message);
    }

    public interface AdInteractionListener {
        void onAdClicked(String blockId);

        void onAdDisplay(String blockId);

        void onAdClose(String blockId);

        void onAdError(String blockId, int code, String message);
    }

    private final String blockId;
    private boolean ready = false;

    private ValretixBannerAd(Activity activity, String blockId) {
        this.blockId = blockId;
    }

    public static ValretixBannerAd create(Activity activity, String blockId) {
        return new ValretixBannerAd(activity, blockId);
    }

    public void loadAd(final AdLoadListener listener) {
        ValretixAds.MAIN.post(() -> {
            if (!ValretixAds.canServe(blockId)) {
                listener.onAdLoadFailed(blockId, ValretixAds.NO_AD, ValretixAds.whyNot());
                return;
            }
            ready = true;
            listener.onAdLoaded(blockId);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(ViewGroup container, final AdInteractionListener listener) {
        if (!ready) {
            listener.onAdError(blockId, ValretixAds.NO_AD, "not loaded");
            return;
        }
        View ad = ValretixAds.placeholderIn(container, Color.rgb(200, 90, 0));
        ad.setOnClickListener(v -> listener.onAdClicked(blockId));
        listener.onAdDisplay(blockId);
    }
}
