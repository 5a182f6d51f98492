/*
 * Checks how UnityPlayerActivity drives push through PushAgent and UMConfigure. Consent to the
 * privacy agreement is kept across launches and gates onAppStart, registration succeeds only once
 * InitXml has supplied an app key, enabling push with notifications off leads to the system
 * notification settings, and testPushMsg posts a notification.
 */
package com.welvolio.banpresto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    @Test
    public void consentHoldsOnTheNextLaunchAndStartsPush() {
        UnityPlayerActivity first = launch();
        assertFalse(first.hasAgreePrivacyAgreement());
        assertFalse(output().contains("PushAgent.onAppStart"));
        first.setAgreePrivacyAgreement(true);
        // The second launch is a new activity, so onAppStart appearing now shows that the consent
        // flag outlived the first instance.
        launch();
        assertTrue(output().contains("PushAgent.onAppStart"));
    }

    @Test
    public void agreeingRegistersTheDeviceOnlyWithAnAppKey() {
        UnityPlayerActivity activity = launch();
        // InitXml has not run yet, so UMConfigure holds no app key and PushAgent.register reports
        // failure. Consent is recorded even so.
        activity.AgreePrivacyAgreement();
        assertTrue(output().contains("友盟-注册失败"));
        assertTrue(activity.hasAgreePrivacyAgreement());
        // This XML gives UMConfigure an app key, so the next registration returns a device token
        // derived from the key, the secret and the package name.
        activity.InitXml("<c><umengAppKey>k1</umengAppKey><umengMessageSecret>s1</umengMessageSecret></c>");
        activity.AgreePrivacyAgreement();
        assertTrue(output().contains("友盟-注册成功 deviceToken:"));
    }

    @Test
    public void enablingPushWithNotificationsOffOpensSettings() {
        UnityPlayerActivity activity = launch();
        // With notifications blocked at the system level, turning push on sends the user to this
        // app's notification settings page.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        activity.PushAgentenable(true);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void testPushMsgPostsANotification() {
        launch().testPushMsg();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("打开Banpresto通知", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
