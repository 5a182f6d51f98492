/*
 * Covers UnityPlayerActivity as the host of the Unity player. It checks the view and permission
 * request at launch, lifecycle, key and touch forwarding to UnityPlayer, InitXml parsing into the
 * static configMap, one-shot invite info, the web view with its close button, sharing errors,
 * copying a photo into DCIM/Camera, the all-files access request and the status bar height.
 * Forwarding is checked by searching the text returned by output() for the lines UnityPlayer
 * prints.
 */
package com.welvolio.banpresto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.welvolio.webviewforunity.AndroidWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest extends AppTestBase {

    @Test
    public void launchShowsUnityPlayerAndAsksForPermissions() {
        UnityPlayerActivity activity = launch();
        View content = activity.findViewById(android.R.id.content);
        // The player is the first child of the content view.
        assertTrue(((android.view.ViewGroup) content).getChildAt(0) instanceof UnityPlayer);
        // At launch the activity asks for permissions with request code 123, and storage write is
        // among them.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void lifecycleReachesThePlayer() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The deep link given to an activity that is already running must reach
        // UnityPlayer.newIntent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("banpresto://open")));
        controller.windowFocusChanged(true);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The pause/resume/pause sequence, then stop and destroy, yields the pause, resume and
        // quit lines asserted below. Destroy is what produces quit.
        controller.pause().resume().pause().stop().destroy();
        String out = output();
        assertTrue(out.contains("UnityPlayer.windowFocusChanged true"));
        assertTrue(out.contains("UnityPlayer.injectEvent KeyEvent { action=ACTION_DOWN, keyCode=4"));
        assertTrue(out.contains("UnityPlayer.injectEvent MotionEvent { action=ACTION_DOWN"));
        assertTrue(out.contains("UnityPlayer.newIntent banpresto://open"));
        assertTrue(out.contains("UnityPlayer.pause"));
        assertTrue(out.contains("UnityPlayer.resume"));
        assertTrue(out.contains("UnityPlayer.quit"));
    }

    @Test
    public void initXmlFillsConfigAndRunsInit() {
        UnityPlayerActivity activity = launch();
        // Whitespace text between elements and an empty element are both included. Only elements
        // with text become configMap entries, so "empty" is skipped.
        activity.InitXml("<config>\n <wxAppid>wx1</wxAppid>\n <qqAppid>q1</qqAppid><empty/></config>");
        assertEquals("wx1", UnityPlayerActivity.configMap.get("wxAppid"));
        assertEquals("q1", UnityPlayerActivity.configMap.get("qqAppid"));
        assertFalse(UnityPlayerActivity.configMap.containsKey("empty"));
        // InitXml with valid XML also creates the util, Alipay and WeChat managers.
        assertNotNull(activity.utilManager);
        assertNotNull(activity.aliPayManager);
        assertNotNull(activity.weixinManager);
    }

    @Test
    public void initXmlIgnoresTextThatIsNotXml() {
        UnityPlayerActivity activity = launch();
        activity.InitXml("wxAppid=wx1");
        // Text that is not XML leaves configMap empty and skips initialisation, so utilManager
        // stays null.
        assertTrue(UnityPlayerActivity.configMap.isEmpty());
        assertNull(activity.utilManager);
    }

    @Test
    public void inviteLinkIsGivenOnce() throws Exception {
        UnityPlayerActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("banpresto://invite?nameID=p42&password=7731")));
        activity.InitXml("<c><wxAppid>wx1</wxAppid></c>");
        // The invite is given as "nameID|password" once, and after that as "|", meaning both parts
        // are empty.
        assertEquals("p42|7731", call(activity, "GetInviteInfo"));
        assertEquals("|", call(activity, "GetInviteInfo"));
    }

    @Test
    public void webViewOpensMovesAndClosesWithItsButton() {
        UnityPlayerActivity activity = launch();
        AndroidWebView.OpenWebView("https://example.com/", 10, 20, 300, 400, false);
        AndroidWebView.AddCloseButton(0, 0, 40, 40);
        // The web view calls post work to the main looper, so it has to be idled before the view
        // exists.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AndroidWebView.UpdatePos(50, 60, 200, 100);
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(50f, activity.webView.getX(), 0);
        assertEquals(60f, activity.webView.getY(), 0);
        assertEquals(200, activity.webView.getLayoutParams().width);
        // The button follows the view's top-right corner: x + width - button width, which is 50 +
        // 200 - 40 = 210, and y = 60.
        assertEquals(50 + 200 - 40, activity.close_button.getX(), 0);
        assertEquals(60f, activity.close_button.getY(), 0);

        // Clicking the button removes both the web view and the button from the player and clears
        // webView.
        activity.close_button.performClick();
        assertNull(activity.webView);
        assertEquals(0, activity.mUnityPlayer.getChildCount());
    }

    @Test
    public void closeButtonNeedsAnOpenWebView() {
        UnityPlayerActivity activity = launch();
        AndroidWebView.AddCloseButton(0, 0, 40, 40);
        ShadowLooper.idleMainLooper();
        // Without an open web view, AddCloseButton adds nothing.
        assertNull(activity.close_button);
        assertEquals(0, activity.mUnityPlayer.getChildCount());
    }

    @Test
    public void shareToAnAbsentAppTellsTheGameAnError() {
        UnityPlayerActivity activity = launch();
        activity.InitXml("<c><wxAppid>wx1</wxAppid><qqAppid>q1</qqAppid></c>");
        // Platform index 2 maps to QQ, which is not installed, so the error reaches the game as
        // "error|QQ|" followed by the message.
        activity.share(2, "hello", "https://example.com/");
        assertTrue(output().contains("AndroidPlatformUtil.ShareResult: error|QQ|QQ is not installed"));
    }

    @Test
    public void savePhotoCopiesIntoCamera() throws Exception {
        UnityPlayerActivity activity = launch();
        File files = activity.getExternalFilesDir(null);
        // The DCIM/Camera target under the external files dir is created beforehand, and
        // savePhoto's path is relative to that dir.
        new File(files, "DCIM/Camera").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(files, "shot.png"));
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertTrue(activity.savePhoto("/shot.png"));
        assertTrue(new File(files, "DCIM/Camera/shot.png").length() > 0);
    }

    @Test
    public void requestPermissionOpensAllFilesAccessUntilGranted() {
        UnityPlayerActivity activity = launch();
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        // While access is missing, requestPermission returns false and opens the all-files access
        // settings for a result. Once access is allowed it returns true.
        assertFalse(activity.requestPermission());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(activity.requestPermission());
    }

    @Test
    public void statusBarHeightIsPositive() {
        assertTrue(launch().getStatusBarHeight() > 0);
    }
}
