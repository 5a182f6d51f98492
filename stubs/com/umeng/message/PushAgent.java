// Stand-in for the Umeng push SDK's agent. The push service behind it is not here: it keeps the
// enabled state, and registration gives a device token made from what UMConfigure.init was given.
package com.umeng.message;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import java.util.UUID;

public class PushAgent {
    private static PushAgent agent;
    final Context context;
    boolean enabled = true;

    PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (agent == null) agent = new PushAgent(context);
        return agent;
    }

    public void onAppStart() {
        System.out.println("PushAgent.onAppStart " + context.getPackageName());
    }

    public void enable(IUmengCallback callback) {
        enabled = true;
        callback.onSuccess();
    }

    public void disable(IUmengCallback callback) {
        enabled = false;
        callback.onSuccess();
    }

    public void register(IUmengRegisterCallback callback) {
        String appKey = UMConfigure.getAppKey();
        if (appKey == null || appKey.isEmpty()) {
            callback.onFailure("-1", "UMConfigure.init was given no app key");
            return;
        }
        String seed = appKey + "|" + UMConfigure.getPushSecret() + "|" + context.getPackageName();
        callback.onSuccess(UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", ""));
    }
}
