package com.welvolio.webviewforunity;

import android.app.Activity;
import android.os.Handler;

/**
 * The game's entry to the web view over the player. Each call hands its data to the activity's
 * handler, so the views are changed on the UI thread: 0 open, 1 close, 2 close button, 3 move.
 */
public class AndroidWebView {
    static Activity activity;
    static Handler handler;

    public static void Instance(Activity currentActivity, Handler uiHandler) {
        activity = currentActivity;
        handler = uiHandler;
    }

    public static void Destroy() {
        activity = null;
        handler = null;
    }

    public static void OpenWebView(String url, int x, int y, int w, int h, boolean overrideUrlLoading) {
        send(0, new WebViewData(x, y, w, h, url, overrideUrlLoading));
    }

    public static void CloseWebView() {
        send(1, null);
    }

    public static void AddCloseButton(int x, int y, int w, int h) {
        send(2, new RectData(x, y, w, h));
    }

    public static void UpdatePos(int x, int y, int w, int h) {
        send(3, new RectData(x, y, w, h));
    }

    static void send(int what, Object obj) {
        if (activity == null || handler == null) return;
        handler.obtainMessage(what, obj).sendToTarget();
    }
}
