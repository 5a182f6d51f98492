// Stand-in for the Umeng share SDK's entry point: it hands the platform app's answer to the pending share.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    static final int REQUEST_SHARE = 10103;
    private static UMShareAPI api;
    ShareAction pending;

    public static synchronized UMShareAPI get(Context context) {
        if (api == null) api = new UMShareAPI();
        return api;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SHARE || pending == null) return;
        ShareAction action = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK) action.listener.onResult(action.platform);
        else action.listener.onCancel(action.platform);
    }
}
