/*
 * Drives both plug-ins as a game would, in one Robolectric run, and prints what they log instead
 * of asserting anything. The ads manager is started on a game activity and given main-thread time
 * through run. It is then asked for an interstitial and a rewarded video. Afterwards the save
 * plug-in writes, reads back, locks and unlocks a save for a uid and text taken from system
 * properties. Last, it launches an installed sibling game with that text. The permissions are
 * granted first, so initManager starts at once instead of asking for them.
 */
package com.brireren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brireren.java.AndroidInterface;
import com.sylelin.testMobgiads.MobaiadsManager;
import com.sylelin.testMobgiads.utils.GameUtil;

import java.time.Duration;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part for both plug-ins under Robolectric and prints their logs.
 * mvn -B -q test -Dtest=GameHost [-Dsave.text=...] [-Dsave.uid=...]
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void play() throws InterruptedException {
        // Sends android.util.Log output to the console, which is the only result this run gives.
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE);
        AndroidActivity game = Robolectric.buildActivity(AndroidActivity.class).setup().get();

        MobaiadsManager.initManager(game);
        // Gives the manager ten seconds of both real and main-thread time to get through its start
        // before any ad is asked for.
        run(10_000);
        MobaiadsManager.showInteraction(1000);
        run(3000);
        MobaiadsManager.setNowReward("coin", 50);
        MobaiadsManager.showVideoAd("reward-1", GameUtil.TYPE_VIDEO);
        run(6000);

        // The defaults apply when the properties are not passed on the command line, for example
        // uid "1001".
        String uid = System.getProperty("save.uid", "1001");
        String save = System.getProperty("save.text", "{\"level\":3,\"coins\":120}");
        AndroidInterface saves = new AndroidInterface();
        saves.writeSaveData(game, uid, save.getBytes(UTF_8));
        System.out.println("save read back: " + new String(saves.readSaveData(game, uid), UTF_8));
        saves.lockSaveData(game);
        saves.unlockSaveData(game);

        // A sibling game installed beside this one: the device's part.
        ComponentName sibling = new ComponentName("com.brireren.school", "com.brireren.school.Game");
        // The sibling needs both an activity and a MAIN/LAUNCHER filter before launchApp finds
        // anything to start.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(sibling);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(sibling, launcher);
        saves.launchApp(game, sibling.getPackageName(), save);
        // Robolectric records started activities rather than running them; this takes the one
        // launchApp queued, with the save text as its launchData extra.
        Intent launched = shadowOf(game).getNextStartedActivity();
        System.out.println("launched " + launched.getComponent().flattenToShortString()
                + " with launchData " + launched.getStringExtra("launchData"));
    }

    /** Main-thread time passes with real time: the ads poll their readiness on Timers. */
    private static void run(long ms) throws InterruptedException {
        // Advances in 100 ms steps so the ads' Timer threads, which run on real time, and the main
        // looper's clock stay within one step of each other; ms is rounded up to whole steps, so
        // run(150) passes 200 ms.
        for (long passed = 0; passed < ms; passed += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
