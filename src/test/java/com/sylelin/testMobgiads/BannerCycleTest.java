/*
 * Checks the banner cycle: a tapped banner is removed on the next looper pass, and the next one
 * appears only after getBannerInterval has passed, in the same slot view as before.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sylelin.testMobgiads.utils.GameUtil;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerCycleTest {
    @Test
    public void tappedBannerIsClearedAndTheNextComesAfterTheInterval() {
        AndroidActivity game = AdsHost.startGame();
        runFor(AdsHost.SPLASH_END + GameUtil.getBannerStartTime() + AdsHost.MARGIN);
        View banner = adsOn(game).get(0);
        View slot = (View) banner.getParent();

        banner.performClick();
        // runFor(0) runs the removal posted by the click without moving the clock.
        runFor(0);
        assertTrue(adsOn(game).isEmpty());

        // The next banner is bracketed between interval − 100 and interval + 100 ms after the tap.
        runFor(GameUtil.getBannerInterval() - AdsHost.MARGIN);
        assertTrue(adsOn(game).isEmpty());
        runFor(2 * AdsHost.MARGIN);
        assertEquals(1, adsOn(game).size());
        assertSame(slot, adsOn(game).get(0).getParent());
    }
}
