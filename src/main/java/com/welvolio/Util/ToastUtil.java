package com.welvolio.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts from any thread: the game calls in from Unity's thread, so the toast is posted to the main thread. */
public class ToastUtil {
    public static void makeText(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }});
    }
}
