/*
 * Checks the gates in front of banners and rewarded videos by editing the config from
 * GameUtil.getJsonObject, whose edits take effect at once. The gates are a run-number floor,
 * readiness, a video already showing and the pop limit. Only the call labelled "shown" may reach
 * the game, and the count of one Unity message proves the others sent nothing.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.fullWindowAds;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static com.sylelin.testMobgiads.AdsHost.runUntil;
import static com.sylelin.testMobgiads.AdsHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylelin.testMobgiads.utils.GameUtil;
import com.sylelin.testMobgiads.view.VideoAd;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    @Test
    public void runNumberReadinessShowingAndLimitGates() throws Exception {
        AndroidActivity game = AdsHost.startGame();
        JSONObject config = GameUtil.getJsonObject();
        // Raising bannerRunNum above this run's number keeps the banner away even after its start
        // time.
        config.put("bannerRunNum", GameUtil.getRunNum() + 1);
        // This call is made before the splash has ended and before any video is ready.
        MobaiadsManager.showVideoAd("early", GameUtil.TYPE_VIDEO);

        runFor(AdsHost.SPLASH_END + 3000 + AdsHost.MARGIN);
        runUntil(() -> VideoAd.hasReady, "video preloaded");
        runFor(GameUtil.getBannerStartTime());
        assertTrue(adsOn(game).isEmpty());

        config.put("vidioRunNum", GameUtil.getRunNum() + 1);
        MobaiadsManager.showVideoAd("too-soon", GameUtil.TYPE_VIDEO);
        runFor(0);
        assertTrue(adsOn(game).isEmpty());

        // Once vidioRunNum equals the run number, the gate opens.
        config.put("vidioRunNum", GameUtil.getRunNum());
        MobaiadsManager.showVideoAd("shown", GameUtil.TYPE_VIDEO);
        runFor(0);
        // A second call while the first video is on screen must not stack another overlay.
        MobaiadsManager.showVideoAd("while-showing", GameUtil.TYPE_VIDEO);
        runFor(0);
        assertEquals(1, fullWindowAds(game).size());
        runFor(AdsHost.VIDEO_PLAY + AdsHost.MARGIN);
        assertEquals(1, unityMessages().size());

        // The single pop allowed by vidioPopNum 1 was already used by "shown", so this call is
        // past the limit.
        config.put("vidioProb", 100).put("vidioPopNum", 1);
        MobaiadsManager.showVideoAd("past-limit", GameUtil.TYPE_VIDEO);
        runFor(0);
        assertTrue(adsOn(game).isEmpty());
    }
}
