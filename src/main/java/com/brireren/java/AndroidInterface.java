/*
 * Shares a gzip-compressed save file and an 8-byte lock among a fixed list of sibling packages
 * through each package's ".savegame" content provider, and passes save data between apps as a
 * launch extra. Writers first grant the siblings URI access to this app's own save and lock paths
 * (setupProvider), then compress the bytes and truncate-write them into one or all providers.
 * Readers poll their local lock file in waitForLock, then read and gunzip their local copy. The
 * lock holds a big-endian millisecond timestamp: lockSaveData stamps the current time everywhere,
 * unlockSaveData writes zero, and a stamp older than 8000 ms counts as expired. launchApp sets the
 * "launchData" string extra that getLaunchData, clearLaunchData and quit read or remove.
 */
package com.brireren.java;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AndroidInterface {
    /**
     * Ensures the local savegame directory exists, then grants every listed package read and write
     * access to this app's save and lock URIs. For uid "7" the save URI ends in "/game/d7.plist".
     */
    public void setupProvider(Context context, String uid) {
        String saveGameDir = context.getFilesDir().getAbsolutePath() + "/" + "savegame";
        File saveDir = new File(saveGameDir);
        // Created here so the local file paths used by writeSaveDataLite, waitForLock and
        // readSaveData have a parent directory.
        if (!saveDir.exists())
            saveDir.mkdirs();
        List<String> targetPackages = new ArrayList<String>(Arrays.asList(
                "com.brireren",
                "com.brireren.stores",
                "com.brireren.school",
                "com.brireren.hospital"
        ));

        for (String targetPackage : targetPackages) {
            // The authority is this app's own package name, not targetPackage, so each pass builds
            // the same URI and only the grantee changes.
            String fileUri = "content://" + context.getPackageName() + ".savegame/game/d" + uid + ".plist";
            Log.d("Setting up sharing for ", fileUri);
            context.grantUriPermission(targetPackage, Uri.parse(fileUri),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String lockUri = "content://" + context.getPackageName() + ".savegame/game/lock";
            Log.d("Setting up sharing for ", lockUri);
            context.grantUriPermission(targetPackage, Uri.parse(lockUri),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * The save file of the target package is opened with "rw" as a test of write access. Mode
     * "rw" does not truncate, so an existing save there is left as it is. Any failure, such as
     * a missing provider or no grant, returns false.
     */
    public boolean canWriteSaveData(Context context, String uid, String targetPackage) {
        // The authority is targetPackage + ".savegame", so this probes the sibling's provider
        // rather than this app's.
        String fileUri = "content://" + targetPackage + ".savegame/game/d" + uid + ".plist";
        Uri uri = Uri.parse(fileUri);
        Log.d("Checking sharing for ", fileUri);
        ParcelFileDescriptor pfd = null;
        try {
            pfd =
                    context.getContentResolver().openFileDescriptor(uri, "rw");
            pfd.close();
        } catch (Exception e) {
            Log.e("No Provider for ", targetPackage);
            return false;
        }
        try {
            pfd.close();
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Stamps the current time into the lock of every listed package. A package whose provider
     * cannot be opened is logged and skipped, so the lock can end up set in only some of them.
     */
    public void lockSaveData(Context context) {
        List<String> targetPackages = new ArrayList<String>(Arrays.asList(
                "com.brireren",
                "com.brireren.stores",
                "com.brireren.school",
                "com.brireren.hospital"
        ));
        long now = System.currentTimeMillis();
        // ByteBuffer is big-endian by default, which matches the getLong in waitForLock, so the
        // stamp reads back as the same number.
        byte[] timeBytes = ByteBuffer.allocate(8).putLong(now).array();
        for (String targetPackage : targetPackages) {
            String fileUri = "content://" + targetPackage + ".savegame/game/lock";
            Uri uri = Uri.parse(fileUri);
            try {
                ParcelFileDescriptor pfd =
                        context.getContentResolver().openFileDescriptor(uri, "rwt");
                FileDescriptor fd = pfd.getFileDescriptor();

                FileOutputStream fos = new FileOutputStream(fd);
                try {
                    fos.write(timeBytes);
                    fos.flush();
                    Log.d("Locked ", targetPackage);
                    Log.d("Locked ", String.valueOf(now));
                } catch (Exception e) {
                    Log.e("Write error ", e.toString());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                Log.e("lockSaveData", e.toString());
            }
        }
    }

    /**
     * Opens the store page for a fixed package through the store app's URL handler. If the store
     * app has no launch intent, for example when it is not installed, nothing is started.
     */
    public void openGooglePlay(Context context) {
        String url = null;

        try {
            url = "market://details?id=" + "com.brireren";
        } catch (ActivityNotFoundException anfe) {

        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
        if (intent == null) {
            return;
        }
        // Replacing the component sends the market URI set below to the URL handler activity
        // instead of the store's main screen.
        intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
        intent.setData(Uri.parse(url));
        context.startActivity(intent);

    }
    /**
     * Same flow as openGooglePlay, but the store page is for the calling app's own package name.
     */
    public void openGooglePlayForThisApp(Context context) {
        String appName = context.getPackageName();
        String url = null;

        try {
            url = "market://details?id=" + appName;
        } catch (ActivityNotFoundException anfe) {
            url = "https://play.google.com/store/apps/details?id=" + appName;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
        if (intent == null) {
            return;
        }
        intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
        intent.setData(Uri.parse(url));

        context.startActivity(intent);

    }



    /**
     * Writes a zero timestamp into every listed package's lock. waitForLock treats zero as
     * unlocked and stops waiting at once.
     */
    public void unlockSaveData(Context context) {
        List<String> targetPackages = new ArrayList<>(Arrays.asList(
                "com.brireren",
                "com.brireren.stores",
                "com.brireren.school",
                "com.brireren.hospital"
        ));
        byte[] timeBytes = ByteBuffer.allocate(8).putLong(0).array();
        for (String targetPackage : targetPackages) {
            String fileUri = "content://" + targetPackage + ".savegame/game/lock";
            Uri uri = Uri.parse(fileUri);
            try {
                ParcelFileDescriptor pfd =
                        context.getContentResolver().openFileDescriptor(uri, "rwt");
                FileDescriptor fd = pfd.getFileDescriptor();

                FileOutputStream fos = new FileOutputStream(fd);
                try {
                    fos.write(timeBytes);
                    fos.flush();
                    Log.d("Unlocked ", targetPackage);
                } catch (Exception e) {
                    Log.e("Write error ", e.toString());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                Log.e("unlockSaveData", e.toString());
            }
        }
    }

    /**
     * Compresses the save and writes it only to this app's local file, after setupProvider has
     * granted the siblings access to this app's save URI. Unlike writeSaveData, no sibling
     * provider is written.
     */
    public void writeSaveDataLite(Context context, String uid, byte[] bytes) {
        setupProvider(context, uid);
        Log.d("Lite Saving data bytes", Integer.toString(bytes.length));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bos);
            gzipOutputStream.write(bytes);
            gzipOutputStream.close();
            // If compression throws, bytes keeps the uncompressed input. readSaveData returns the
            // raw file when gunzip fails, so such a save still reads back unchanged.
            bytes = bos.toByteArray();
        } catch (IOException e) {
            Log.e("Unable to compress data", e.toString());
        }
        Log.d("Compressed data bytes", Integer.toString(bytes.length));
        String output = context.getFilesDir().getAbsolutePath() + "/" + "savegame" + "/d" + uid + ".plist";
        String fileUri = "file://" + output;
        // ContentResolver.openFileDescriptor accepts file-scheme URIs and opens the path directly,
        // so no provider is involved here.
        Uri uri = Uri.parse(fileUri);
        try {
            ParcelFileDescriptor pfd =
                    context.getContentResolver().openFileDescriptor(uri, "rwt");
            FileDescriptor fd = pfd.getFileDescriptor();

            FileOutputStream fos = new FileOutputStream(fd);
            try {
                fos.write(bytes);
                fos.flush();
                Log.d("Saved to ", Integer.toString(bytes.length));
            } catch (Exception e) {
                Log.e("Write error ", e.toString());

            } finally {

                fos.close();
            }
        } catch (Exception e) {
            Log.e("writeSaveData", e.toString());
        }
    }

    /**
     * Compresses once, then pushes the same bytes into the save URI of every listed package, each
     * opened with "rwt" so the old save is replaced. A failure for one package is logged and the
     * loop moves on to the next.
     */
    public void writeSaveData(Context context, String uid, byte[] bytes) {
        setupProvider(context, uid);
        List<String> targetPackages = new ArrayList<>(Arrays.asList(
                "com.brireren",
                "com.brireren.stores",
                "com.brireren.school",
                "com.brireren.hospital"
        ));
        Log.d("Saving data bytes", Integer.toString(bytes.length));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bos);
            gzipOutputStream.write(bytes);
            gzipOutputStream.close();
            // On compression failure the uncompressed bytes are written instead, which
            // readSaveData still returns through its raw fallback.
            bytes = bos.toByteArray();
        } catch (IOException e) {
            Log.e("Unable to compress data", e.toString());
        }
        Log.d("Compressed data bytes", Integer.toString(bytes.length));
        for (String targetPackage : targetPackages) {
            String fileUri = "content://" + targetPackage + ".savegame/game/d" + uid + ".plist";
            Uri uri = Uri.parse(fileUri);
            try {
                ParcelFileDescriptor pfd =
                        context.getContentResolver().openFileDescriptor(uri, "rwt");
                FileDescriptor fd = pfd.getFileDescriptor();

                FileOutputStream fos = new FileOutputStream(fd);
                try {
                    fos.write(bytes);
                    fos.flush();
                    Log.d("Saved to ", targetPackage);
                    Log.d("Saved to ", Integer.toString(bytes.length));
                } catch (Exception e) {
                    Log.e("Write error ", e.toString());
                } finally {
                    fos.close();
                    Log.d("Closed file", targetPackage);
                }
            } catch (Exception e) {
                Log.e("writeSaveData", e.toString());
            }
        }
    }

    /**
     * Polls the local lock once a second until it reads zero or a stamp more than 8000 ms old.
     * Example: stamp 10000 at now 17000 gives 18000, not below 17000, so it sleeps and retries; at
     * now 18001 the lock has expired, and unlockSaveData zeroes it in every sibling. A missing,
     * short or unreadable lock makes it sleep one second and return.
     */
    public void waitForLock(Context context) {
        while (true) {
            String lockFile = context.getFilesDir().getAbsolutePath() + "/" + "savegame" + "/lock";
            File file = new File(lockFile);
            // For a missing file, length is 0 and the FileInputStream below throws
            // FileNotFoundException, which leads to the one-second sleep and return.
            byte[] bytes = new byte[(int) file.length()];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));

                buf.read(bytes, 0, bytes.length);
                buf.close();
                // A lock shorter than 8 bytes is still being written, so it counts as unreadable.
                if (bytes.length < 8) {
                    // EOFException is an IOException, so a short lock goes through the same
                    // sleep-and-return branch as a read error.
                    throw new EOFException("lock holds " + bytes.length + " bytes");
                }
            } catch (FileNotFoundException e) {
                try {
                    Thread.sleep(1000);
                    break;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                    break;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // The buffer holds exactly 8 bytes, so a lock file longer than 8 bytes makes put
            // throw.
            ByteBuffer wrapped = ByteBuffer.allocate(8);
            wrapped.put(bytes);
            wrapped.flip(); //need flip
            // Reads the 8 bytes big-endian, the same order lockSaveData used with putLong.
            long lock = wrapped.getLong();
            Log.d("found lock", String.valueOf(lock));
            if (lock == 0) {
                Log.d("UNLOCKED", "woo");
                break;
            }
            // The stamp and now are both milliseconds from System.currentTimeMillis, so 8000 means
            // eight seconds.
            if (lock + 8000 < System.currentTimeMillis()) {
                unlockSaveData(context);
                Log.d("UNLOCKED", "lock expired");
                break;

            } else {
                try {
                    Thread.sleep(1000);
                    // Waiting
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Waits for the lock, reads the whole local save and gunzips it. A missing file gives a
     * zero-length array; gunzipping that throws an IOException, so the empty array is returned.
     */
    public byte[] readSaveData(Context context, String uid) {
        Log.d("readSaveData", "waitforlock");
        waitForLock(context);
        Log.d("readSaveData", "lock open");
        String path = context.getFilesDir().getAbsolutePath() + "/" + "savegame" + "/d" + uid +  ".plist";
        File file = new File(path);
        // The array size comes from the file length read before opening, and the int cast assumes
        // a save smaller than 2 GB.
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // decompress
        try {
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
            try {
                // The compressed size is only the starting capacity; the stream grows as
                // decompressed data arrives.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bytes.length);
                try {
                    byte[] buffer = new byte[4096];

                    int len;
                    // Copies in 4096-byte chunks until read reports end of data with -1.
                    while((len = gzipInputStream.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                } finally {
                    byteArrayOutputStream.close();
                }
                // The finally blocks still close both streams after this return value is computed.
                return byteArrayOutputStream.toByteArray();
            } finally {
                gzipInputStream.close();
            }
        } catch (IOException e) {
            Log.e("decompress error", e.toString());
        }
        // not compressed or unreadable: hand back the raw file contents
        Log.d("readSaveData", "done");
        return bytes;
    }

    /**
     * Returns another package's files directory path, or "" if a context for that package cannot
     * be created, for example when it is not installed.
     */
    public String getDir(Context context, String pkg) {
        Context remoteContext;
        try {

            // CONTEXT_IGNORE_SECURITY lets the context be created for that package without the
            // usual security check.
            remoteContext = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
            Log.d("BRIREREN", remoteContext.getPackageName());
        } catch (Exception e) {
            return "";
        }
        return remoteContext.getFilesDir().getAbsolutePath();

    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed, and then nothing
     * is launched.
     */
    public void launchApp(Context context, String game, String savegame) {

        // The save string travels as the "launchData" extra, which the launched app reads back
        // with getLaunchData.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(game);
        if (launchIntent == null) {
            return;
        }
        launchIntent.putExtra("launchData", savegame);
        context.startActivity(launchIntent);
    }

    /**
     * Returns the "launchData" extra, or null when it is absent. An activity reopened from recents
     * carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, and then the extra is ignored so old save data
     * is not replayed.
     */
    public String getLaunchData(Activity activity) {
        Log.d("BRIREREN", "get launch data");
        Intent intent = activity.getIntent();
        String data = null;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            data = intent.getStringExtra("launchData");
        }
        return data;
    }

    /**
     * Removes the extra from the activity's current intent, so later getLaunchData calls on that
     * intent return null.
     */
    public void clearLaunchData(Activity activity) {
        activity.getIntent().removeExtra("launchData");
    }

    /**
     * Returns the package's versionName, or "" when getPackageInfo throws, such as for a package
     * that is not installed.
     */
    public String getAppVersion(Context context, String pkg) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(pkg, 0 /* flags */).versionName;
        } catch (Exception e) {

        }
        return version;
    }

    public void quit(Activity activity) {
        // Clearing first leaves the finished activity's intent without the save string.
        clearLaunchData(activity);

        activity.finish();
        Log.d("BRIREREN" , "Out of here");
    }
}
