/*
 * Checks the permission path of initManager when the game holds none of the three permissions it
 * needs. askingGame starts the manager without granting them and confirms the request code and the
 * permissions asked for. Each test then feeds a result back through onRequestPermissionsResult, as
 * the activity would.
 */
package com.sylelin.testMobgiads;

import static com.sylelin.testMobgiads.AdsHost.adsOn;
import static com.sylelin.testMobgiads.AdsHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.sylelin.testMobgiads.utils.GameUtil;

import java.util.Arrays;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String[] NEEDED = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE};

    /**
     * Uses newGame rather than startGame, so nothing is granted and initManager must ask.
     */
    private static AndroidActivity askingGame() {
        AndroidActivity game = AdsHost.newGame();
        MobaiadsManager.initManager(game);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(MobaiadsManager.REQUEST_PERMISSIONS_CODE, asked.requestCode);
        // containsAll lets the request hold more than these three.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(NEEDED)));
        return game;
    }

    @Test
    public void asksForMissingPermissionsAndStartsOnceGranted() {
        AndroidActivity game = askingGame();

        // The shadow grant is what the manager sees afterwards; the result array reports
        // ACCESS_WIFI_STATE denied, yet the start still goes ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEEDED[0], NEEDED[1]);
        MobaiadsManager.onRequestPermissionsResult(MobaiadsManager.REQUEST_PERMISSIONS_CODE, NEEDED,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // The config read on start sets the channel, and the splash appears SPLASH_AT after the
        // result.
        assertEquals("brireren", GameUtil.channelId);
        runFor(AdsHost.SPLASH_AT + AdsHost.MARGIN);
        assertEquals(1, adsOn(game).size());
    }

    @Test
    public void refusalExplainsOpensSettingsAndCloses() {
        AndroidActivity game = askingGame();

        MobaiadsManager.onRequestPermissionsResult(MobaiadsManager.REQUEST_PERMISSIONS_CODE, NEEDED,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // When all are denied, a toast names the missing permission, the app's details settings
        // page opens with a package: uri, and the game finishes.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("READ_PHONE_STATE"));
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.brireren"), settings.getData());
        assertTrue(game.isFinishing());
    }
}
