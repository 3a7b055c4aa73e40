/*
 * Follows one start from initManager. The config channel is read, the runNum counter in gameConf
 * rises to 1 and analytics is logged. The splash shows from SPLASH_AT to SPLASH_END, a video is
 * preloaded after that, and the banner appears at its start time.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static com.sylelin.testMobgiads.AdsHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.sylelin.testMobgiads.utils.GameUtil;
import com.sylelin.testMobgiads.view.VideoAd;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startReadsConfigShowsSplashThenPreloadsVideoAndStartsBanner() throws Exception {
        AndroidActivity game = AdsHost.startGame();

        assertEquals("brireren", GameUtil.channelId);
        assertEquals(1, game.getSharedPreferences("gameConf", Context.MODE_PRIVATE).getInt("runNum", 0));
        assertFalse(ShadowLog.getLogsForTag("Analytics").isEmpty());

        runFor(AdsHost.SPLASH_AT - AdsHost.MARGIN);
        assertTrue(adsOn(game).isEmpty());
        runFor(2 * AdsHost.MARGIN);
        View splash = adsOn(game).get(0);
        // The splash sits in a container on the decor view, so fullWindowAds does not count it.
        assertSame(game.getWindow().getDecorView(), splash.getParent().getParent());

        runFor(AdsHost.SPLASH_END - AdsHost.SPLASH_AT);
        assertTrue(adsOn(game).isEmpty());
        // The video is not yet ready when the splash ends; 3100 ms more plus the real-time wait
        // bring it to ready.
        assertFalse(VideoAd.hasReady);
        runFor(3000 + AdsHost.MARGIN);
        runUntil(() -> VideoAd.hasReady, "video preloaded");

        // Subtracting the 3000 ms already run counts the banner start time from the end of the
        // splash.
        runFor(GameUtil.getBannerStartTime() - 3000);
        View banner = adsOn(game).get(0);
        FrameLayout.LayoutParams slot = (FrameLayout.LayoutParams) ((View) banner.getParent()).getLayoutParams();
        // The banner's slot is pinned to the bottom centre of the window.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, slot.gravity);
    }
}
