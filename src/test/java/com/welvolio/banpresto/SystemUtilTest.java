/*
 * Exercises SystemUtil through a launched UnityPlayerActivity. It covers Wi-Fi signal rating after
 * permissions are granted, battery and clipboard, the two-step APK install, APK checks, saving
 * into Pictures and the gallery, and sharing a zip through the FileProvider. A DeviceMediaStore is
 * registered under the MediaStore authority before each test, so media inserts and opens made by
 * SystemUtil land on real files. FileImageDecoder lets image decoding read from file descriptors.
 */
package com.welvolio.banpresto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.welvolio.Util.SystemUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemUtilTest.FileImageDecoder.class)
public class SystemUtilTest extends AppTestBase {
    UnityPlayerActivity activity;

    /** Legacy graphics decode no file descriptor on SDK 35 (native graphics lack Arm Linux): read it as a stream. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            // Decodes from a stream over the same descriptor, using a 4096-byte read buffer.
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[4096], animated, src);
        }
    }

    /**
     * The device's MediaStore as GetUri uses it: a row may name its file in _data, which Robolectric's
     * own fake refuses. Rows without one get a file of their own.
     */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * One path per inserted row. The row id is its position plus one, so row 1 is
         * files.get(0).
         */
        final List<String> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            String data = values.getAsString(MediaStore.MediaColumns.DATA);
            // A row without _data gets a cache path numbered by the current count. The first such
            // insert is given ".../media0".
            files.add(data != null ? data : getContext().getCacheDir() + "/media" + files.size());
            // The size is taken after the add, so ids start at 1. The first insert returns uri/1.
            return ContentUris.withAppendedId(uri, files.size());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Converts the 1-based row id back into a list index.
            File file = new File(files.get((int) ContentUris.parseId(uri) - 1));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Update and delete always report one row affected and change nothing; query gives no
         * cursor.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void installDeviceMediaStore() {
        // Runs before each test, so every MediaStore call made through the content resolver
        // reaches DeviceMediaStore instead of Robolectric's provider.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    SystemUtil util() {
        // Also sets the activity field as a side effect, so tests must call util() before they use
        // activity.
        activity = launch();
        return SystemUtil.getInstance(activity);
    }

    File png(File dir, String name) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // A 4x4 PNG is enough to be a decodable image without needing any real content.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void netStrengthAsksForPermissionsThenRatesTheWifiSignal() {
        SystemUtil util = util();
        // Without the permissions the rating is 0, and SystemUtil asks for them with request code
        // 1000001.
        assertEquals(0, util.netStrength());
        assertEquals(1000001, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setRssi(-60).build());
        // Even with the permissions granted, a connection whose info has no BSSID still rates 0.
        assertEquals(0, util.netStrength());
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setBssid("02:00:00:00:00:01").setRssi(-60).build());
        // Once a BSSID is set, an RSSI of -60 rates 2.
        assertEquals(2, util.netStrength());
    }

    @Test
    public void batteryAndClipboard() {
        SystemUtil util = util();
        // The battery level comes back as a fraction (0.4), not as a percentage.
        assertEquals(0.4f, util.getBattery(), 0.0001f);
        assertTrue(util.setTextToClipboard("invite-42"));
        assertEquals("invite-42", util.getTextFromClipboard());
    }

    @Test
    public void installApkAsksForInstallPermissionThenOpensTheInstaller() {
        SystemUtil util = util();
        util.InstallAPK(new File(activity.getExternalFilesDir(null), "update.apk").getPath());
        // The first step asks for permission to install unknown apps, with the request made for a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Only once that settings screen returns RESULT_OK does the installer intent follow.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The FileProvider maps the external files dir to "external_files", so update.apk there
        // becomes this content URI.
        assertEquals("content://com.welvolio.banpresto.fileprovider/external_files/update.apk", installer.getData().toString());
    }

    @Test
    public void checkApkBrokenRejectsAFileThatIsNoApk() throws Exception {
        // A PNG renamed to .apk must be reported as not a valid APK.
        assertFalse(util().checkAPKBroken(png(app.getFilesDir(), "fake.apk").getPath()));
    }

    @Test
    public void scanFileSavesAJpegInPicturesOnlyWithStorageAccess() throws Exception {
        SystemUtil util = util();
        png(activity.getExternalFilesDir(""), "shot.png");
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        // With all-files access denied, scanFile fails even though the source file exists.
        assertFalse(util.scanFile("shot.png"));
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        String longName = "s".repeat(240) + ".png"; // the saved name gets 14 more and ".JPEG": too long to write
        png(activity.getExternalFilesDir(""), longName);
        assertFalse(util.scanFile(longName));
        assertTrue(util.scanFile("shot.png"));
        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        assertEquals(1, saved.length);
        // The saved copy is the base name plus 14 digits with a ".JPEG" extension. For example,
        // "shot.png" is saved as "shot" followed by 14 digits and ".JPEG".
        assertTrue(saved[0].matches("shot\\d{14}\\.JPEG"));
        // Only the last extension is stripped, and a name without a dot comes back unchanged.
        assertEquals("a.b", SystemUtil.getFileNameNoEx("a.b.png"));
        assertEquals("noext", SystemUtil.getFileNameNoEx("noext"));
    }

    @Test
    public void saveImageToGallery2WritesAPng() throws Exception {
        util();
        SystemUtil.saveImageToGallery2(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "shot");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast carries the URI of the saved image.
        Uri uri = broadcasts.get(broadcasts.size() - 1).getData();
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri)));
        assertTrue(output().contains("saveImageToGallery2.compress"));
    }

    @Test
    public void shareZipOffersAContentUri() throws Exception {
        SystemUtil util = util();
        File zip = new File(activity.getExternalFilesDir(null), "logs.zip");
        zip.createNewFile();
        util.ShareZip(zip.getPath());
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, and the zip
        // goes out as a FileProvider URI.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.welvolio.banpresto.fileprovider/external_files/logs.zip",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // getInputStream opens the same path directly.
        assertNotNull(util.getInputStream(zip.getPath()));
    }
}
