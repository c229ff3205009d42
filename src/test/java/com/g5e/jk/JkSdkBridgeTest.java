/*
 * Launches MainActivity under Robolectric with a stub JKSdk that records each call as a string,
 * and checks three things: the bridge initialises the SDK only once a load has succeeded, it
 * forwards every lifecycle callback and engine call, and it reports each load result through
 * nativeOnSdkInitialized. setUp clears the recorded calls, makes loads succeed by default and
 * resets the bridge's static m_SdkInitialized flag by reflection, so each test starts with nothing
 * loaded. The results are posted to the main looper, so each launch idles it before the engine
 * calls are read.
 */
package com.g5e.jk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.g5e.AppStartTest;
import com.g5e.MainActivity;
import com.jinke.track.JKSdk;

import enginestub.Engine;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Jinke SDK sees MainActivity's lifecycle and the engine's calls; its load result reaches the engine on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class JkSdkBridgeTest {
    @Before
    public void setUp() throws Exception {
        Engine.reset();
        JKSdk.calls.clear();
        JKSdk.loadSucceeds = true;
        // A new process: the bridge has not loaded the SDK yet.
        Field initialized = JkSdkBridge.class.getDeclaredField("m_SdkInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void sdkSeesLifecycleAndEngineCalls() {
        ActivityController<MainActivity> controller = AppStartTest.launch(null).setup();
        // Runs the posted load result; before this, nativeOnSdkInitialized has not been called.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Engine.calls("nativeOnSdkInitialized").size());
        // The first value is the load result and the second records that the call ran on the main
        // thread.
        assertArrayEquals("success, on the main thread", new Object[] {true, true}, Engine.calls("nativeOnSdkInitialized").get(0));
        // init and onCreate come before setLoaderListener, and the start and resume callbacks
        // follow in lifecycle order.
        assertEquals(Arrays.asList("init", "onCreate", "setLoaderListener", "onStart", "onResume"), JKSdk.calls.subList(0, 5));

        JkSdkBridge.customizeEvent(12, "tutorial_done");
        JkSdkBridge.setFloatViewLocation(3);
        Activity activity = controller.get();
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        Intent pick = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(pick, 7);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        activity.onRequestPermissionsResult(5, new String[] {"android.permission.CAMERA"}, new int[] {0});
        // Skips the five calls made at launch, so only the calls from this part of the test are
        // compared.
        List<String> calls = JKSdk.calls.subList(5, JKSdk.calls.size());
        assertEquals(Arrays.asList("customizeEvent:12,tutorial_done", "setFloatViewLocation:3", "onNewIntent",
                "onPause", "onSaveInstanceState", "onStop", "onRestart", "onStart", "onResume",
                "onActivityResult:7,-1", "onRequestPermissionsResult:5"), calls);
        // The Back key reaches the SDK as onKeyDown with its key code, 4.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(JKSdk.calls.contains("onKeyDown:4"));
    }

    @Test
    public void failedLoadIsRetriedByTheNextCreateSuccessIsNot() {
        JKSdk.loadSucceeds = false;
        AppStartTest.launch(null).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed load is still reported, with false, and leaves the flag unset, so the next
        // create tries again.
        assertArrayEquals(new Object[] {false, true}, Engine.calls("nativeOnSdkInitialized").get(0));

        JKSdk.loadSucceeds = true;
        AppStartTest.launch(null).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {true, true}, Engine.calls("nativeOnSdkInitialized").get(1));

        // A third launch after the success neither loads nor reports again, which leaves two
        // reports and two init calls.
        AppStartTest.launch(null).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.calls("nativeOnSdkInitialized").size());
        assertEquals(2, JKSdk.calls.stream().filter("init"::equals).count());
    }
}
