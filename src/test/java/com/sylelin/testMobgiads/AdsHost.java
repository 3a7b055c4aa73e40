/*
 * Shared helpers for the ads tests: they start the game with or without permissions, move the main
 * looper's clock, and look for ads on the game's window or in the Unity log. Time comes in two
 * kinds. runFor moves only Robolectric's main-thread clock, while runUntil also waits in real time
 * for the ads' Timers. Ads are found by their "AD" text, and fullWindowAds tells overlays from
 * banners and the splash by where they sit in the view tree.
 */
package com.sylelin.testMobgiads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The game's part in the ads tests: its activity, the permissions and the main thread's time. */
final class AdsHost {
    /** When the splash shows after initManager, and how long until it has ended. */
    static final int SPLASH_AT = 200 + 1000;
    /**
     * SPLASH_END is 1200 + 3000 = 4200 ms after initManager.
     */
    static final int SPLASH_END = SPLASH_AT + 3000;
    /** Slack for timing checks: each drawn frame moves Robolectric's clock on by a few ms. */
    static final int MARGIN = 100;
    /** How long the ads stand-in plays a video. */
    static final int VIDEO_PLAY = 5000;

    private AdsHost() {
    }

    /**
     * Starts the game without granting permissions, so initManager has to ask for them.
     */
    static AndroidActivity newGame() {
        return Robolectric.buildActivity(AndroidActivity.class).setup().get();
    }

    /** Grants the three permissions and starts the manager as the game does. */
    static AndroidActivity startGame() {
        return startGame(AndroidActivity.class);
    }

    static AndroidActivity startGame(Class<? extends AndroidActivity> gameClass) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE);
        // Permissions are granted before the activity is built, so initManager finds them already
        // held.
        AndroidActivity game = Robolectric.buildActivity(gameClass).setup().get();
        MobaiadsManager.initManager(game);
        return game;
    }

    /** Lets main-thread time pass. */
    static void runFor(long ms) {
        // Only queued main-thread work runs here; the Timer threads get no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main thread until the condition holds: the ads' Timers poll in real time. */
    static void runUntil(BooleanSupplier condition, String what) throws InterruptedException {
        // The real-time deadline is 10 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs what is due without moving the clock, and the 20 ms sleep then lets the
            // Timer threads post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("never happened: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The ad placeholders now on the game's window. */
    static List<View> adsOn(AndroidActivity game) {
        List<View> found = new ArrayList<>();
        collectAds(game.getWindow().getDecorView(), found);
        return found;
    }

    /** The full-window ads (interstitial, video) now over the game. */
    static List<View> fullWindowAds(AndroidActivity game) {
        List<View> found = adsOn(game);
        // Only ads added straight to the decor view count; a banner sits in a slot view and the
        // splash in a container, so both are left out.
        found.removeIf(ad -> ad.getParent() != game.getWindow().getDecorView());
        return found;
    }

    private static void collectAds(View view, List<View> found) {
        // contentEquals compares any CharSequence, such as styled text, by content; a matching
        // view is not searched further.
        if (view instanceof TextView && "AD".contentEquals(((TextView) view).getText())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectAds(group.getChildAt(i), found);
            }
        }
    }

    /** What the game's Unity side received. */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Messages are returned in log order, which the tests compare exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
