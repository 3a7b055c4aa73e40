/*
 * Checks what the game's Unity side hears from finished and closed videos. A rewarded video played
 * to the end sends the reward set by setNowReward. An interstitial-type video sends a dismissed
 * event carrying that same reward. Closing early sends nothing for the rewarded type but still
 * sends the dismissed event for the interstitial type. canShowVidelByTime is true before a video
 * is shown and false right after.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.fullWindowAds;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static com.sylelin.testMobgiads.AdsHost.runUntil;
import static com.sylelin.testMobgiads.AdsHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylelin.testMobgiads.utils.GameUtil;
import com.sylelin.testMobgiads.view.VideoAd;

import java.util.Arrays;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    @Test
    public void finishedVideoSendsTheRewardOrTheInterstitialEventToTheGameAndAClosedOneNoReward() throws Exception {
        AndroidActivity game = AdsHost.startGame();
        // Runs SPLASH_END, then 3000 ms more plus the margin, before waiting in real time for the
        // preload.
        runFor(AdsHost.SPLASH_END + 3000 + AdsHost.MARGIN);
        runUntil(() -> VideoAd.hasReady, "video preloaded");
        assertTrue(MobaiadsManager.canShowVidelByTime());

        MobaiadsManager.setNowReward("coin", 50);
        MobaiadsManager.showVideoAd("v1", GameUtil.TYPE_VIDEO);
        runFor(0);
        assertEquals(1, fullWindowAds(game).size());
        assertFalse(MobaiadsManager.canShowVidelByTime());
        // Nothing is sent while the video plays; the message comes only when it ends.
        assertTrue(unityMessages().isEmpty());
        runFor(AdsHost.VIDEO_PLAY + AdsHost.MARGIN);
        assertTrue(fullWindowAds(game).isEmpty());

        // Edits the config before the interstitial-type show.
        GameUtil.getJsonObject().put("vidioProb", 100);
        MobaiadsManager.showVideoAd("i1", GameUtil.TYPE_INTER);
        runFor(AdsHost.VIDEO_PLAY + AdsHost.MARGIN);

        // Closed early: the rewarded one earns nothing, the interstitial one is still dismissed.
        MobaiadsManager.showVideoAd("v2", GameUtil.TYPE_VIDEO);
        runFor(0);
        // The click lands on the overlay and closes it before the video finishes.
        fullWindowAds(game).get(0).performClick();
        MobaiadsManager.showVideoAd("i2", GameUtil.TYPE_INTER);
        runFor(0);
        fullWindowAds(game).get(0).performClick();
        runFor(AdsHost.VIDEO_PLAY + AdsHost.MARGIN);

        // The reward stays set across shows, so both interstitial events carry "coin" and 50, and
        // nothing appears for v2.
        assertEquals(Arrays.asList(
                "MoPubManager.EmitRewardedVideoReceivedRewardEvent [\"v1\",\"coin\",50]",
                "MoPubManager.EmitInterstitialDismissedEvent [\"i1\",\"coin\",50]",
                "MoPubManager.EmitInterstitialDismissedEvent [\"i2\",\"coin\",50]"), unityMessages());
    }
}
