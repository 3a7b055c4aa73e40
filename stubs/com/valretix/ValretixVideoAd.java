/*
 * Stand-in for the ads SDK's rewarded video: it reports loaded while the SDK is started; showing
 * covers the window with a purple placeholder for a few seconds, then reports dismissed with the
 * reward granted; a tap on it before then closes it early, with no reward.
 */
package com.valretix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class ValretixVideoAd {
    public interface AdListener {
        void onAdLoaded();

        void onAdLoadFailed(int code, String message);

        void onAdDisplayed(String blockId);

        void onAdClicked(String blockId);

        void onAdDismissed(String blockId, boolean rewarded);

        void onAdError(String blockId, int code, String message);
    }

    static final int PLAY_MS = 5000;
    private final AdListener listener;

    public ValretixVideoAd(Activity activity, final AdListener listener) {
        this.listener = listener;
        ValretixAds.MAIN.post(() -> {
            if (ValretixAds.started) {
                listener.onAdLoaded();
            } else {
                listener.onAdLoadFailed(ValretixAds.NO_AD, ValretixAds.whyNot());
            }
        });
    }

    public boolean isReady(String blockId) {
        return ValretixAds.canServe(blockId);
    }

    public void show(Activity activity, final String blockId) {
        if (!isReady(blockId)) {
            listener.onAdError(blockId, ValretixAds.NO_AD, ValretixAds.whyNot());
            return;
        }
        final ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        final View ad = ValretixAds.placeholderIn(window, Color.rgb(110, 30, 130));
        final Runnable played = () -> {
            window.removeView(ad);
            listener.onAdDismissed(blockId, true);
        };
        ad.setOnClickListener(v -> {
            ValretixAds.MAIN.removeCallbacks(played);
            window.removeView(ad);
            listener.onAdDismissed(blockId, false);
        });
        listener.onAdDisplayed(blockId);
        ValretixAds.MAIN.postDelayed(played, PLAY_MS);
    }
}
