/*
 * Runs the ad SDK's one-time initialization and passes its outcome to every caller that asked for
 * it. A lazily created singleton keeps a status (INIT, LOADING, SUCCESSFUL, FAILED) and a list of
 * waiting callbacks, both guarded by the instance lock. The first execute call, or one made after
 * a failure, sets LOADING and hands SDK init to a background thread. Calls made while loading just
 * join the list, and calls made after success are answered at once. The SDK callback object
 * records the final status and drains the list.
 */
package com.valretix.platform.aliyun;

import android.app.Activity;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;

import com.valretix.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AliyunInitManager {

    private static final String TAG = "ValretixAds_" + AliyunInitManager.class.getSimpleName();

    /**
     * States of mStatus; FAILED is handled like INIT, so a later execute starts a new attempt.
     */
    private static final int INIT = 0;
    private static final int LOADING = 1;
    private static final int SUCCESSFUL = 2;
    private static final int FAILED = 3;

    private int mStatus = INIT;
    /**
     * Callbacks waiting for the init outcome; only touched under this instance's lock and emptied
     * after every notification.
     */
    private List<InitCallback> mInitCallbacks = new ArrayList<>();
    /**
     * Single worker thread, so SDK init runs off the caller's thread and submitted attempts run
     * one after another.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AliyunInitManager getInstance() {
        return SingleTon.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, lazily and with
     * thread-safe class initialization.
     */
    private static class SingleTon {
        private static AliyunInitManager instance = new AliyunInitManager();
    }

    /**
     * One SDK callback object is reused for every init attempt and routes the result back into
     * this manager.
     */
    private NGAInitCallbackImpl mInitCallback = new NGAInitCallbackImpl();

    public interface InitCallback {

        void onSuccessful();

        void onFailed(String errorMessage);
    }

    private class NGAInitCallbackImpl implements NGASDK.InitCallback {
        @Override
        public void success() {
            // The status is set and the list walked under the lock that execute queues under.
            // Every queued callback runs once and the list is then cleared, so later callers only
            // get notified through the SUCCESSFUL branch of execute.
            synchronized (AliyunInitManager.this) {
                mStatus = SUCCESSFUL;
                notifySuccess(mInitCallbacks);
            }
        }

        @Override
        public void fail(Throwable throwable) {
            // Clears the waiting list like success does, but FAILED lets the next execute call
            // retry init instead of answering from the status.
            synchronized (AliyunInitManager.this) {
                mStatus = FAILED;
                notifyFailed(mInitCallbacks, throwable.getMessage());
            }
        }
    }

    /**
     * Calls onFailed on each non-null callback and then empties the list; callers hold the
     * instance lock.
     */
    private void notifyFailed(List<InitCallback> initCallbacks, String errorMessage) {
        if (initCallbacks != null) {
            for (InitCallback initCallback : initCallbacks) {
                if (initCallback != null) {
                    initCallback.onFailed(errorMessage);
                }
            }
            initCallbacks.clear();
        }
    }

    private void notifySuccess(List<InitCallback> initCallbacks) {
        if (initCallbacks != null) {
            for (InitCallback initCallback : initCallbacks) {
                if (initCallback != null) {
                    initCallback.onSuccessful();
                }
            }
            initCallbacks.clear();
        }
    }

    public void execute(final String appKey, final Activity activity, InitCallback initCallback) {
        LogUtil.d(TAG, "Execute aliyun init : " + appKey);
        // Bad arguments fail immediately, before taking the lock, so the callback is never queued.
        if (activity == null || appKey == null) {
            LogUtil.w(TAG, "Illegal params, activity or appKey is empty");
            if (initCallback != null) {
                initCallback.onFailed("Illegal params");
            }
            return;
        }
        synchronized (AliyunInitManager.this) {
            // Added before the status check so the SUCCESSFUL branch can notify it through the
            // same drain-and-clear path.
            mInitCallbacks.add(initCallback);
            if (mStatus == SUCCESSFUL) {
                notifySuccess(mInitCallbacks);
            } else if (mStatus != FAILED && mStatus != INIT) {
                if (mStatus == LOADING) {
                    LogUtil.d(TAG, "Doing Initial, plz waiting");
                }
            } else {
                // Setting LOADING before submitting makes concurrent callers queue up instead of
                // starting a second init.
                mStatus = LOADING;
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on the worker thread; the key is passed to the SDK under the
                        // "appId" extra.
                        NGASDK ngasdk = NGASDKFactory.getNGASDK();
                        Map<String, Object> extras = new HashMap<>();
                        extras.put("appId", appKey);
                        ngasdk.init(activity, extras, mInitCallback);
                    }
                });
            }
        }
    }
}
