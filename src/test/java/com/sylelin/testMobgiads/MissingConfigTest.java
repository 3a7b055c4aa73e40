/*
 * Checks that a game built without its config asset still starts analytics and falls back to the
 * "unknown" channel, but shows no splash, banner, interstitial or video.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sylelin.testMobgiads.utils.GameUtil;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MissingConfigTest {
    /** A game built without the config asset. */
    public static class GameWithoutConfig extends AndroidActivity {
        @Override
        public AssetManager getAssets() {
            // The system's assets hold none of the app's files, so the config read finds nothing.
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void withoutItsConfigTheGameStartsAnalyticsAndShowsNoAds() {
        AndroidActivity game = AdsHost.startGame(GameWithoutConfig.class);

        assertEquals("unknown", GameUtil.channelId);
        assertFalse(ShadowLog.getLogsForTag("Analytics").isEmpty());
        // Every kind of ad is asked for once and SPLASH_END plus the margin passes, yet no "AD"
        // view appears.
        MobaiadsManager.showBannerAd(0);
        MobaiadsManager.showInteraction(0);
        MobaiadsManager.initVidioAd();
        MobaiadsManager.showVideoAd("v1", GameUtil.TYPE_VIDEO);
        runFor(AdsHost.SPLASH_END + AdsHost.MARGIN);
        assertTrue(adsOn(game).isEmpty());
    }
}
