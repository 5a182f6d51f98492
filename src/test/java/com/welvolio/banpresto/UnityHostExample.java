package com.welvolio.banpresto;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The start: plays the hosts' part. Android (here Robolectric) launches the activity from an invite
 * link and sends the sticky battery broadcast; the game's scripts call InitXml, GetInviteInfo and
 * share. The Unity stand-in prints each message the game is told ("UnitySendMessage ...").
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("banpresto://invite?nameID=Player42&password=7731"));
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, link).setup().get();

        activity.InitXml("<config><wxAppid>wx00example</wxAppid><qqAppid>100000</qqAppid></config>");
        Method getInviteInfo = UnityPlayerActivity.class.getDeclaredMethod("GetInviteInfo");
        getInviteInfo.setAccessible(true);
        System.out.println("GetInviteInfo -> " + getInviteInfo.invoke(activity));
        activity.share(0, "Come and play", "https://example.com/invite");
    }
}
