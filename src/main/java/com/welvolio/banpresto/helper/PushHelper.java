/*
 * Starts the Umeng SDK with umengAppKey and umengMessageSecret from UnityPlayerActivity.configMap,
 * then registers the device for push. configMap must already be filled, or these values are passed
 * as null.
 */
package com.welvolio.banpresto.helper;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.welvolio.banpresto.UnityPlayerActivity;

/** Starts Umeng push once privacy consent is given. */
public class PushHelper {
    public static void init(Context context) {
        UMConfigure.init(context, UnityPlayerActivity.configMap.get("umengAppKey"), "Umeng",
                UMConfigure.DEVICE_TYPE_PHONE, UnityPlayerActivity.configMap.get("umengMessageSecret"));
        // Both callbacks only log: the device token on success, or the error code and description
        // on failure.
        PushAgent.getInstance(context).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                System.out.println("友盟-注册成功 deviceToken:" + deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                System.out.println("友盟-注册失败 code:" + errCode + ",desc:" + errDesc);
            }
        });
    }
}
