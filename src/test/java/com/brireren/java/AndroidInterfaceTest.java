/*
 * Tests the save and launch plug-in AndroidInterface against Robolectric's application, its files
 * dir and its package manager. Saves land under files/savegame as d<uid>.plist, beside a lock file
 * that holds an eight-byte time stamp. The helpers read those files straight from disk, so each
 * test can check or plant the stored form. Package-manager entries are added per test to decide
 * which packages launchApp and openGooglePlay can reach. A @Before step clears FileProvider's
 * static cache, because the full writes go through the app's own provider and that cache outlives
 * each test's files dir.
 */
package com.brireren.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import md5b6466f48f331f8623359405fb1a0dc9a.AndroidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidInterfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidInterface plugin = new AndroidInterface();

    /**
     * FileProvider caches its root per authority for the life of the process, while Robolectric
     * gives each test a new files dir.
     */
    @Before
    public void forgetProviderRoots() {
        // Without this, a later test in the same process would resolve provider paths to an
        // earlier test's files dir, and its saves would not be where saveFile looks.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private File saveFile(String name) {
        // For uid 42 the save is savegame/d42.plist.
        return new File(app.getFilesDir(), "savegame/" + name);
    }

    private long lockValue() throws Exception {
        // ByteBuffer reads big-endian, which matches how the tests write the stamp; a file shorter
        // than eight bytes makes getLong throw.
        return ByteBuffer.wrap(Files.readAllBytes(saveFile("lock").toPath())).getLong();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Installs a package whose launcher activity is the given component. */
    private void installLaunchable(ComponentName component) {
        // Both the activity and its MAIN/LAUNCHER filter are needed for the package to count as
        // launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void fullSaveGoesThroughTheOwnProviderGzippedAndReadsBack() throws Exception {
        plugin.writeSaveData(app, "42", utf8("{\"coins\":7}"));

        byte[] stored = Files.readAllBytes(saveFile("d42.plist").toPath());
        // 0x1f 0x8b are the gzip magic bytes, so the full write stores the save compressed, while
        // readSaveData hands back the plain text.
        assertEquals((byte) 0x1f, stored[0]);
        assertEquals((byte) 0x8b, stored[1]);
        assertEquals("{\"coins\":7}", new String(plugin.readSaveData(app, "42"), StandardCharsets.UTF_8));
    }

    @Test
    public void liteSaveReadsBack() {
        plugin.writeSaveDataLite(app, "7", utf8("level 3"));

        assertEquals("level 3", new String(plugin.readSaveData(app, "7"), StandardCharsets.UTF_8));
    }

    @Test
    public void overwritingASaveReplacesTheWholeOldOne() {
        plugin.writeSaveData(app, "42", utf8("a much longer first save"));
        plugin.writeSaveData(app, "42", utf8("short"));

        assertEquals("short", new String(plugin.readSaveData(app, "42"), StandardCharsets.UTF_8));
    }

    @Test
    public void plainFileIsReadAsItIsAndMissingOneAsEmpty() throws Exception {
        // Files.write needs savegame/ to exist and the read needs the lock released, so these
        // plug-in calls come first; the raw file then shows that non-gzip content is returned
        // unchanged.
        plugin.setupProvider(app, "5");
        plugin.unlockSaveData(app);
        Files.write(saveFile("d5.plist").toPath(), utf8("not gzip"));

        assertArrayEquals(utf8("not gzip"), plugin.readSaveData(app, "5"));
        // An absent save gives an empty array, not null.
        assertEquals(0, plugin.readSaveData(app, "6").length);
    }

    @Test
    public void lockStampsTheTimeAndUnlockReleasesIt() throws Exception {
        plugin.setupProvider(app, "1");
        long before = System.currentTimeMillis();
        plugin.lockSaveData(app);
        long locked = lockValue();
        // The lock holds the current time in ms, so it must fall between the two clock reads taken
        // around lockSaveData.
        assertTrue(locked >= before && locked <= System.currentTimeMillis());

        plugin.unlockSaveData(app);
        assertEquals(0, lockValue());
    }

    @Test
    public void readWaitsForAFreshLockAndClearsItOnceStale() throws Exception {
        plugin.writeSaveData(app, "9", utf8("saved"));
        // The planted lock is 7300 ms old; the read must still wait at least 700 ms, until the
        // lock has aged 8000 ms, and must then leave the lock zeroed.
        long stamp = System.currentTimeMillis() - 7300;
        Files.write(saveFile("lock").toPath(), ByteBuffer.allocate(8).putLong(stamp).array());

        long start = System.currentTimeMillis();
        byte[] read = plugin.readSaveData(app, "9");

        assertTrue(System.currentTimeMillis() - start >= 700);
        assertEquals(0, lockValue());
        assertEquals("saved", new String(read, StandardCharsets.UTF_8));
    }

    @Test
    public void readGoesAheadPastAHalfWrittenLock() throws Exception {
        plugin.writeSaveData(app, "9", utf8("saved"));
        // Three bytes cannot hold the eight-byte stamp; the read must go on rather than wait or
        // fail.
        Files.write(saveFile("lock").toPath(), new byte[3]);

        assertEquals("saved", new String(plugin.readSaveData(app, "9"), StandardCharsets.UTF_8));
    }

    @Test
    public void canWriteOnlyWhereAProviderAnswersAndKeepsTheSave() {
        plugin.writeSaveData(app, "3", utf8("kept"));

        assertTrue(plugin.canWriteSaveData(app, "3", "com.brireren"));
        // No provider answers for the sibling package, so it cannot be written; asking must not
        // disturb the existing save.
        assertFalse(plugin.canWriteSaveData(app, "3", "com.brireren.school"));
        assertEquals("kept", new String(plugin.readSaveData(app, "3"), StandardCharsets.UTF_8));
    }

    @Test
    public void launchAppHandsTheSaveToTheGame() {
        installLaunchable(new ComponentName("com.brireren.school", "com.brireren.school.Game"));
        Activity activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();

        plugin.launchApp(activity, "com.brireren.school", "save-text");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.brireren.school", started.getComponent().getPackageName());
        assertEquals("save-text", started.getStringExtra("launchData"));

        // A package with no launcher entry starts nothing rather than failing.
        plugin.launchApp(activity, "com.brireren.hospital", "save-text");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchDataIsReadOnceAndNotFromHistory() {
        Intent launch = new Intent().putExtra("launchData", "from-sibling");
        Activity activity = Robolectric.buildActivity(AndroidActivity.class, launch).setup().get();
        assertEquals("from-sibling", plugin.getLaunchData(activity));
        plugin.clearLaunchData(activity);
        assertNull(plugin.getLaunchData(activity));

        // An intent replayed from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY; its old
        // launchData must be ignored so a save is not handed over twice.
        Intent replayed = new Intent().putExtra("launchData", "old")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Activity fromHistory = Robolectric.buildActivity(AndroidActivity.class, replayed).setup().get();
        assertNull(plugin.getLaunchData(fromHistory));

        // quit both finishes the activity and strips the extra from its intent.
        plugin.quit(fromHistory);
        assertTrue(fromHistory.isFinishing());
        assertFalse(fromHistory.getIntent().hasExtra("launchData"));
    }

    @Test
    public void versionAndDirAreEmptyForUnknownPackages() {
        // Robolectric's manifest gives the app's own package version 1.0, and its dir is the files
        // dir; unknown packages yield empty strings, not null or an exception.
        assertEquals("1.0", plugin.getAppVersion(app, "com.brireren"));
        assertEquals(app.getFilesDir().getAbsolutePath(), plugin.getDir(app, "com.brireren"));
        assertEquals("", plugin.getAppVersion(app, "com.example.absent"));
        assertEquals("", plugin.getDir(app, "com.example.absent"));
    }

    @Test
    public void openGooglePlaySendsTheMarketLinkToTheStore() {
        Activity activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
        plugin.openGooglePlay(activity);
        plugin.openGooglePlayForThisApp(activity);
        // With no store app installed, neither call starts anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installLaunchable(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
        plugin.openGooglePlay(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", started.getComponent().getClassName());
        assertEquals(Uri.parse("market://details?id=com.brireren"), started.getData());
    }
}
