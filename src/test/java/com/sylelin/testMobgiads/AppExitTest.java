/*
 * Checks that after onAppExit, called once the splash has ended, no banner appears, even when the
 * banner start time plus a margin of main-thread time has passed.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static org.junit.Assert.assertTrue;

import com.sylelin.testMobgiads.utils.GameUtil;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppExitTest {
    @Test
    public void afterAppExitTheBannerNoLongerLoads() {
        AndroidActivity game = AdsHost.startGame();
        runFor(AdsHost.SPLASH_END + AdsHost.MARGIN);

        MobaiadsManager.onAppExit();
        runFor(GameUtil.getBannerStartTime() + AdsHost.MARGIN);

        assertTrue(adsOn(game).isEmpty());
    }
}
