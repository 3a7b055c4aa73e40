/*
 * Checks that banner and interstitial calls stop being honoured once their counts pass the
 * configured limits, and that refused calls count too. Banners are counted by tapping each away
 * and waiting an interval. The interstitial is checked after its 60 s cooldown, so the limit alone
 * refuses it.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.fullWindowAds;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static com.sylelin.testMobgiads.AdsHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylelin.testMobgiads.utils.GameUtil;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountLimitsTest {
    private static void tapBannerAndWait(AndroidActivity game) {
        // Taps the current banner to clear it and waits one interval, so the next banner in the
        // cycle has had its chance to appear.
        adsOn(game).get(0).performClick();
        runFor(GameUtil.getBannerInterval() + AdsHost.MARGIN);
    }

    @Test
    public void bannersAndInterstitialsStopOnceTheirCountsPassTheLimits() throws Exception {
        AndroidActivity game = AdsHost.startGame();
        // Calls refused during the start block still count: one short of the limit.
        for (int call = 1; call < GameUtil.getInterLimitNum(); call++) {
            MobaiadsManager.showInteraction(0);
        }
        runFor(AdsHost.SPLASH_END + GameUtil.getBannerStartTime() + AdsHost.MARGIN);
        // The first banner was call 1; calls while it shows count too, up to one short of the limit.
        for (int call = 2; call < GameUtil.getBannerLimitNum(); call++) {
            MobaiadsManager.showBannerAd(0);
        }
        // With a banner limit of 4, the loop made calls 2 and 3; the banner after this tap is call
        // 4, the last one allowed, and the one after the next tap is refused.
        tapBannerAndWait(game);
        assertEquals(1, adsOn(game).size());
        tapBannerAndWait(game);
        assertTrue(adsOn(game).isEmpty());

        MobaiadsManager.showInteraction(0);
        // This call is the limit-th interstitial call, so it is still shown.
        runUntil(() -> fullWindowAds(game).size() == 1, "the interstitial at the limit");
        fullWindowAds(game).get(0).performClick();
        runFor(60_000 + AdsHost.MARGIN);
        MobaiadsManager.showInteraction(0);
        // The real-time sleep lets the readiness Timer fire, so an empty window is a refusal and
        // not a poll that has not run yet.
        Thread.sleep(1500);
        runFor(0);
        assertTrue(fullWindowAds(game).isEmpty());
    }
}
