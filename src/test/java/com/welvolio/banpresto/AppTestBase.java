/*
 * A base class for Robolectric tests. Before each test it resets shared state: singletons,
 * FileProvider's path cache and configMap. It also provides external storage and a battery state,
 * and it copies System.out into a buffer. Tests launch UnityPlayerActivity and then read the
 * printed lines, which include each "AndroidPlatformUtil.<method>: <value>" message sent to the
 * game. System.out is restored after each test.
 */
package com.welvolio.banpresto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;
import com.welvolio.Util.RecordTools;
import com.welvolio.Util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Fresh singletons and config per test, a launched activity, and what the game is told (standard output). */
public abstract class AppTestBase {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    PrintStream originalOut;
    Application app;

    @Before
    public void resetApp() throws Exception {
        // A static field whose type is its own class is set to null, so getInstance builds a new
        // object with this test's context.
        for (Class<?> c : new Class<?>[]{SystemUtil.class, RecordTools.class, PushAgent.class, UMShareAPI.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field pathCache = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's folders
        pathCache.setAccessible(true);
        ((java.util.Map<?, ?>) pathCache.get(null)).clear();
        UnityPlayerActivity.configMap.clear();
        app = RuntimeEnvironment.getApplication();
        // This gives getExternalFilesDir a root, so the tools that write files have somewhere to
        // write.
        ShadowEnvironment.addExternalDir("sdcard");
        // A sticky battery intent at level 40 of scale 100 means any query for
        // ACTION_BATTERY_CHANGED sees 40%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100));
        originalOut = System.out;
        // Output is still passed on to the real stream. Worker threads also print, hence the lock.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                synchronized (output) { output.write(b); }
                originalOut.write(b);
            }
        }, true));
    }

    @After
    public void restoreOut() {
        System.setOut(originalOut);
    }

    String output() {
        // The bytes are decoded with the same default charset that PrintStream used to encode
        // them, so the Chinese log text round-trips.
        synchronized (output) { return new String(output.toByteArray()); }
    }

    /** Waits up to ten seconds for a worker thread to print text. */
    String awaitOutput(String text) throws InterruptedException {
        // If the text never appears, this still returns the output, and the caller's assertions
        // then fail.
        for (int i = 0; i < 500 && !output().contains(text); i++) Thread.sleep(20);
        return output();
    }

    UnityPlayerActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
    }

    UnityPlayerActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    void setAllFilesAccess(int mode) {
        // This sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid to mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    static Object call(Object target, String method) throws Exception {
        // Only a method declared on the runtime class with no parameters can be found; inherited
        // methods cannot.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
