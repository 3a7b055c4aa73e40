/*
 * Stand-in for the ads SDK's entry point. No ad service is reached: init marks the SDK as
 * started (or fails for an empty app id), onAppExit ends that, and the ad classes beside this
 * one serve plain placeholders while it is started.
 */
package com.valretix;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class ValretixAds {
    public enum FinishState { COMPLETED }

    public interface InitCallback {
        void onSuccess();

        void onError(Throwable error);
    }

    static final int NO_AD = 204;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static boolean started = false;

    public static boolean isSupported() {
        return true;
    }

    public static void init(Context context, String appId, InitCallback callback) {
        if (appId == null || appId.isEmpty()) {
            callback.onError(new IllegalArgumentException("empty app id"));
            return;
        }
        started = true;
        Log.i("ValretixAds", "started for " + appId);
        callback.onSuccess();
    }

    public static void onAppExit() {
        started = false;
    }

    /** An ad can be served only after init and for a block id that is not empty. */
    static boolean canServe(String blockId) {
        return started && blockId != null && !blockId.isEmpty();
    }

    static String whyNot() {
        return started ? "empty block id" : "SDK not started";
    }

    /** Fills the parent with a solid block with the word AD, where an ad's creative would be. */
    static TextView placeholderIn(ViewGroup parent, int background) {
        TextView view = new TextView(parent.getContext());
        view.setText("AD");
        view.setTextColor(Color.WHITE);
        view.setTextSize(24);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(background);
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
