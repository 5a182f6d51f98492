/*
 * An activity that runs a camera capture and, optionally, a crop, then reports the result and
 * closes. The launching intent supplies msgCode, needCrop, cropX and cropY. onCreate names both
 * output files and starts the camera. onActivityResult either starts the crop step or ends through
 * finishWith, which sends a single PhotoResult to the game.
 */
package com.welvolio.Util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Takes a photo with the camera app into a file of the app, crops it to cropX x cropY when needCrop
 * is set, and tells the game "msgCode|path" as PhotoResult; the path is empty when cancelled.
 */
public class PhotoTools extends Activity {
    /**
     * The request codes tell onActivityResult which step has just returned.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_CROP = 2;
    int msgCode;
    boolean needCrop;
    File photo;
    File cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent start = getIntent();
        msgCode = start.getIntExtra("msgCode", 0);
        needCrop = start.getBooleanExtra("needCrop", false);
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        long time = System.currentTimeMillis();
        photo = new File(dir, "photo_" + time + ".jpg");
        // Both names share one millisecond stamp. The crop file is only written when the crop step
        // runs.
        cropped = new File(dir, "crop_" + time + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOf(photo));
        // The grants let the camera app write to this app's content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    Uri uriOf(File file) {
        // The authority must match a FileProvider declared for this package with a path that
        // covers the Pictures folder; otherwise getUriForFile throws.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel at either step, including the crop, reports an empty path.
        if (resultCode != RESULT_OK) {
            finishWith("");
        } else if (requestCode == REQUEST_CAMERA && needCrop) {
            int cropX = getIntent().getIntExtra("cropX", 0);
            int cropY = getIntent().getIntExtra("cropY", 0);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uriOf(photo), "image/*");
            intent.putExtra("crop", "true");
            // Aspect and output size are both cropX by cropY: 300 and 300 gives a square 300 by
            // 300 image. A missing extra gives 0.
            intent.putExtra("aspectX", cropX);
            intent.putExtra("aspectY", cropY);
            intent.putExtra("outputX", cropX);
            intent.putExtra("outputY", cropY);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOf(cropped));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CROP);
        } else {
            // This is reached after the crop, or after the camera when needCrop is false.
            finishWith((requestCode == REQUEST_CROP ? cropped : photo).getAbsolutePath());
        }
    }

    void finishWith(String path) {
        // For example, msgCode 7 gives "7|/…/photo_<time>.jpg" on success, or "7|" on cancel.
        UnityPlayer.UnitySendMessage("AndroidPlatformUtil", "PhotoResult", msgCode + "|" + path);
        finish();
    }
}
