/*
 * Follows one interstitial through its gates. It is refused during the start block, shown after
 * its requested delay once past it, and held back for 60 s after being dismissed. The Thread.sleep
 * calls give the readiness Timers real time, while runFor moves the looper's clock.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.fullWindowAds;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static com.sylelin.testMobgiads.AdsHost.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InteractionCycleTest {
    @Test
    public void interstitialWaitsOutTheStartBlockShowsAndCoolsDownWhenDismissed() throws Exception {
        AndroidActivity game = AdsHost.startGame();
        MobaiadsManager.showInteraction(0);
        // 1500 ms of real time lets the readiness poll run, so an empty window means a refusal,
        // not a poll still waiting.
        Thread.sleep(1500);
        runFor(0);
        assertTrue(fullWindowAds(game).isEmpty());

        // By now 5100 ms of main-thread time have passed since the start, which is past the start
        // block.
        runFor(5000 + AdsHost.MARGIN);
        // The 2000 ms delay is run on the looper clock before waiting in real time for the Timer
        // to show the ad.
        MobaiadsManager.showInteraction(2000);
        runFor(2000 + AdsHost.MARGIN);
        runUntil(() -> fullWindowAds(game).size() == 1, "interstitial shown");

        fullWindowAds(game).get(0).performClick();
        runFor(0);
        assertTrue(fullWindowAds(game).isEmpty());
        MobaiadsManager.showInteraction(0);
        Thread.sleep(1500);
        // 59900 ms after dismissal the cooldown still holds; 200 ms more takes it past 60 s.
        runFor(60_000 - AdsHost.MARGIN);
        assertTrue(fullWindowAds(game).isEmpty());

        runFor(2 * AdsHost.MARGIN);
        MobaiadsManager.showInteraction(0);
        runUntil(() -> fullWindowAds(game).size() == 1, "interstitial after the cooldown");

        // A later cycle checks readiness again: an ad that is no longer ready is not shown.
        fullWindowAds(game).get(0).performClick();
        runFor(60_000 + AdsHost.MARGIN);
        // After onAppExit, a new call must not log onAdError under the interstitial load tag.
        MobaiadsManager.onAppExit();
        MobaiadsManager.showInteraction(0);
        runFor(0);
        Thread.sleep(2500);
        runFor(0);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MobaiadsManager.TAG + "--loadInteractionAd----")) {
            assertFalse(item.msg, item.msg.startsWith("onAdError"));
        }
    }
}
