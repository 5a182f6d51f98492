// Stand-in for the Umeng share SDK's share action. It checks that the platform's app is installed and
// its app id configured, then hands the text and link to that app; UMShareAPI passes on the answer.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    final Activity activity;
    SHARE_MEDIA platform;
    String text = "";
    UMWeb web;
    UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        try {
            activity.getPackageManager().getPackageInfo(platform.appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(platform, new Throwable(platform + " is not installed"));
            return;
        }
        String appId = PlatformConfig.appIds.get(platform);
        if (appId == null || appId.isEmpty()) {
            listener.onError(platform, new Throwable("no app id configured for " + platform));
            return;
        }
        // This stub sends a plain-text ACTION_SEND straight to the platform app. The Umeng SDK
        // shares through each platform's own SDK instead.
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.appPackage).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, web == null ? text : text + " " + web.url);
        UMShareAPI.get(activity).pending = this;
        activity.startActivityForResult(intent, UMShareAPI.REQUEST_SHARE);
    }
}
