/*
 * Covers the work that UtilManager and SystemUtil delegate. Recording reports its file path to the
 * game, and it asks for the microphone first, starting only once the permission is granted. Taking
 * a photo runs PhotoTools through the camera and crop steps, or reports an empty path on cancel.
 * An uncaught thread exception leaves a crash log. Most tests first run InitXml, since the
 * managers stay null without it.
 */
package com.welvolio.banpresto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.welvolio.Util.PhotoTools;
import com.welvolio.Util.RecordTools;
import com.welvolio.Util.SystemUtil;
import com.welvolio.Util.UtilManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest extends AppTestBase {

    /**
     * callUtil needs the managers that InitXml creates.
     */
    UnityPlayerActivity launchInitialised() {
        UnityPlayerActivity activity = launch();
        activity.InitXml("<c><wxAppid>wx1</wxAppid></c>");
        return activity;
    }

    @Test
    public void recordingGivesTheGameItsFile() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UnityPlayerActivity activity = launchInitialised();
        activity.callUtil(UtilManager.START_RECORD, "voice.m4a", null, null);
        activity.callUtil(UtilManager.STOP_RECORD, null, null, null);
        // The recording is named by the game and stored in the external files dir. Its full path
        // is reported on stop.
        assertTrue(output().contains("RecordResult: " + new File(activity.getExternalFilesDir(null), "voice.m4a")));
    }

    @Test
    public void recordingAsksForTheMicrophoneAndStartsOnGrant() {
        UnityPlayerActivity activity = launchInitialised();
        activity.callUtil(UtilManager.START_RECORD, "voice.m4a", null, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RecordTools.REQUEST_RECORD_AUDIO, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Nothing is recorded while the permission is only requested.
        assertTrue(!output().contains("开始录音"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivering the grant through onRequestPermissionsResult with RecordTools' code starts
        // the pending recording.
        activity.onRequestPermissionsResult(RecordTools.REQUEST_RECORD_AUDIO, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(output().contains("开始录音"));
    }

    ShadowActivity takePhoto(int msgCode, boolean needCrop) {
        UnityPlayerActivity activity = launch();
        SystemUtil.getInstance(activity).TakePhoto(msgCode, needCrop, 100, 80);
        // TakePhoto starts the PhotoTools activity, and the test builds that activity from the
        // started intent to drive its result steps.
        return shadowOf(Robolectric.buildActivity(PhotoTools.class, shadowOf(activity).getNextStartedActivity()).setup().get());
    }

    @Test
    public void takePhotoWithCropTellsTheGameTheCroppedFile() {
        ShadowActivity photo = takePhoto(7, true);
        ShadowActivity.IntentForResult camera = photo.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://com.welvolio.banpresto.fileprovider/"));
        photo.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = photo.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // Crop size comes from TakePhoto's arguments: outputX is the 100 passed in.
        assertEquals(100, crop.intent.getIntExtra("outputX", 0));
        photo.receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The result is "msgCode|path", here 7 and a crop_<digits>.jpg file.
        assertTrue(output().matches("(?s).*PhotoResult: 7\\|/\\S+/crop_\\d+\\.jpg.*"));
    }

    @Test
    public void cancelledPhotoTellsTheGameAnEmptyPath() {
        ShadowActivity photo = takePhoto(8, false);
        photo.receiveResult(photo.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture still reports the message code, followed by an empty path.
        assertTrue(output().contains("PhotoResult: 8|" + System.lineSeparator()));
    }

    @Test
    public void uncaughtExceptionLeavesACrashLog() throws Exception {
        UnityPlayerActivity activity = launchInitialised();
        // The exception is thrown on a separate thread and nothing catches it. Joining the thread
        // ensures the crash handler has finished writing before the log directory is listed.
        Thread thread = new Thread(new Runnable() { public void run() { throw new IllegalStateException("boom"); }});
        thread.start();
        thread.join();
        File[] logs = new File(activity.getExternalFilesDir(null), "crash").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: boom"));
    }
}
