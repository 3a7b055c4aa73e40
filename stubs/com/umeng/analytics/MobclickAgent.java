/*
 * Stand-in for the analytics service's page collection switch: it logs the mode.
 */
package com.umeng.analytics;

import android.util.Log;

public class MobclickAgent {
    /**
     * Only AUTO exists here; the real PageMode also has MANUAL.
     */
    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i("Analytics", "page collection " + mode);
    }
}
