/*
 * Stand-in for the analytics service's set-up call: it logs what it was given.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    /**
     * This only logs and ignores context and pushSecret; the real init starts the analytics SDK.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("Analytics", "init " + appKey + " channel " + channel + " device " + deviceType);
    }
}
