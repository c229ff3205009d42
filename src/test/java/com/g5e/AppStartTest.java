/*
 * Robolectric tests that launch MainActivity through an ACTION_MAIN intent and watch it through
 * the enginestub Engine and JKSdk call recorders, which setUp clears before each test. The first
 * test walks the whole lifecycle: the engine's start arguments and environment, the splash window,
 * back handling, backup notice, the order of native calls and teardown. The second checks how the
 * accelerometer-rotation setting maps to the requested orientation, at start and after a change.
 * launch is public and static, so other tests reuse the same start path.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;


import com.jinke.track.JKSdk;

import enginestub.Engine;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.fmod.FMOD;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Android launches MainActivity; the engine sees its start and every lifecycle step. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        // Both recorders are static, so without clearing, one test's calls would show up in the
        // next.
        Engine.reset();
        JKSdk.calls.clear();
    }

    /**
     * Builds but doesn't start the activity; callers run setup() to drive create, start and
     * resume.
     */
    public static ActivityController<MainActivity> launch(String args) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.g5e.app", MainActivity.class.getName());
        // With null, no extra is added, and the engine's argument array holds only the package
        // name, as the orientation test checks.
        if (args != null)
            intent.putExtra("args", args);
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /**
     * Searches the root views of all windows, since the splash is found as a window of its own and
     * not inside the activity's content; null when there is no ImageView root.
     */
    private static ImageView splash() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews())
            if (view instanceof ImageView)
                return (ImageView) view;
        return null;
    }

    @Test
    public void startReachesEngineAndLifecycleRunsInOrder() {
        ActivityController<MainActivity> controller = launch("-level  3").setup();
        MainActivity activity = controller.get();

        // "-level  3" has two spaces, so the split gives an empty middle argument: the engine gets
        // the package name, "-level", "" and "3".
        assertArrayEquals(new String[] {"com.g5e.app", "-level", "", "3"}, (String[]) Engine.calls("onCreateNative").get(0)[0]);
        assertEquals("com.g5e.app", Engine.env.get("KD_APP_ID"));
        assertEquals("main", Engine.env.get("android.app.lib_name"));
        assertEquals("-level  3", Engine.env.get("args"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), Engine.env.get("KD_DATA_PATH"));
        assertEquals("google", Engine.calls("setSubPlatform").get(0)[0]);
        assertSame(activity, FMOD.context);

        assertNotNull("splash shown", splash());
        activity.dismissSplash();
        // Removal happens on the main looper, so the looper runs for one simulated second before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("splash removed", null, splash());

        // The back press is consumed: the activity must not start finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        controller.pause().stop();
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
        // The exact list fixes the order, init, create and sub-platform, then start through stop;
        // any extra or reordered native call fails the test.
        List<String> expected = Arrays.asList("kdInitNative", "onCreateNative", "setSubPlatform",
                "onStartNative", "onResumeNative", "onPauseNative", "onStopNative");
        assertEquals(expected, Engine.names());
        // JkSdkBridge initialises the SDK once per process, so earlier tests may have done so.
        List<String> sdk = JKSdk.calls;
        // Only the last four SDK calls are compared, because earlier entries depend on what ran
        // before in the process.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop"), sdk.subList(sdk.size() - 4, sdk.size()));

        try {
            controller.destroy();
        } catch (Throwable exitNotAvailable) {
            // System.runFinalizersOnExit, on the way to System.exit, is gone from Java 17.
        }
        // Indexing at expected.size() checks that onDestroyNative comes right after onStopNative,
        // even when destroy threw partway.
        assertEquals("onDestroyNative", Engine.names().get(expected.size()));
        assertEquals("onDestroy", sdk.get(sdk.size() - 1));
        // Shutdown only has to have happened, at any position.
        assertTrue(Engine.names().contains("kdShutdownNative"));
        // The static context set at launch is cleared again once the activity is destroyed.
        assertEquals(null, FMOD.context);
    }

    @Test
    public void autoRotateSettingMapsRequestedOrientation() {
        // Written before launch, so the activity reads 1 while it is created.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        MainActivity activity = launch(null).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertArrayEquals(new String[] {"com.g5e.app"}, (String[]) Engine.calls("onCreateNative").get(0)[0]);

        // A change after launch has to reach the activity through an observer; idle() runs the
        // main looper so the notice is delivered.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
