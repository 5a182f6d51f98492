// Stand-in for the Umeng common SDK's process helper: it gives the calling process's real name.
package com.umeng.commonsdk.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class UMFrUtils {
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) return info.processName;
        }
        return null;
    }
}
