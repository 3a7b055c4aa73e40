/*
 * Stand-in for the ads SDK's interstitial: ready while the SDK is started; showing covers the
 * window with a dark green placeholder that a tap dismisses.
 */
package com.valretix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class ValretixInterstitialAd {
    public interface AdInteractionListener {
        void onAdDisplayed();

        void onAdDismissed();

        void onAdError(int code, String message);

        void onAdClicked();
    }

    public ValretixInterstitialAd(Activity activity) {
    }

    public boolean isReady(String blockId) {
        return ValretixAds.canServe(blockId);
    }

    public void show(Activity activity, String blockId, final AdInteractionListener listener) {
        if (!isReady(blockId)) {
            listener.onAdError(ValretixAds.NO_AD, ValretixAds.whyNot());
            return;
        }
        final ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        View ad = ValretixAds.placeholderIn(window, Color.rgb(0, 110, 60));
        ad.setOnClickListener(v -> {
            window.removeView(v);
            listener.onAdDismissed();
        });
        listener.onAdDisplayed();
    }
}
