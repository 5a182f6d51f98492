package com.welvolio.Util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/** Records the microphone to a file under the app's external files; the path goes to the game as RecordResult. */
public class RecordTools {
    public static final int REQUEST_RECORD_AUDIO = 1000000;
    private static RecordTools tools;
    final Context context;
    String path;
    MediaRecorder recorder;

    RecordTools(Context context) {
        this.context = context;
    }

    /** Keeps the first Context, which must be the Activity that asks for RECORD_AUDIO. */
    public static RecordTools getInstance(Context context) {
        if (tools == null) tools = new RecordTools(context);
        return tools;
    }

    /** Starts at once when RECORD_AUDIO is granted; otherwise asks for it, and the grant starts it. */
    public void startRecord(String fileName) {
        path = new File(context.getExternalFilesDir(null), fileName).getAbsolutePath();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecordInner();
        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    public void startRecordInner() {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            System.out.println("开始录音:" + path);
        } catch (Exception e) {
            e.printStackTrace();
            recorder = null;
        }
    }

    public void stopRecord() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        UnityPlayer.UnitySendMessage("AndroidPlatformUtil", "RecordResult", path);
    }
}
