/*
 * Checks that the splash depends on channelId by content: a fresh "unknown" String skips it, and
 * another channel shows it 1000 ms after the delay given to startSplashAd.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylelin.testMobgiads.utils.GameUtil;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {
    @Test
    public void splashIsSkippedForTheUnknownChannelAndShownForAnother() {
        AndroidActivity game = AdsHost.startGame();
        // As read from a config: the same text in another String object.
        GameUtil.channelId = new String("unknown");
        runFor(AdsHost.SPLASH_END);
        assertTrue(adsOn(game).isEmpty());

        GameUtil.channelId = "brireren";
        MobaiadsManager.startSplashAd(500);
        // The splash is due at 500 + 1000 = 1500 ms, so it is absent at 1400 and present by 1600.
        runFor(500 + 1000 - AdsHost.MARGIN);
        assertTrue(adsOn(game).isEmpty());
        runFor(2 * AdsHost.MARGIN);
        assertEquals(1, adsOn(game).size());
    }
}
