/*
 * Static bridge that forwards Activity lifecycle calls and a few SDK features to JKSdk, and
 * reports SDK load results to native code through nativeOnSdkInitialized. onCreate must run first:
 * it stores the Activity weakly, initializes the SDK and installs the loader listener. A
 * successful load sets the shared initialized flag, which makes later onCreate calls return early.
 * Load results reach native code on the main thread through safeNativeCallback.
 */
package com.g5e.jk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.jinke.track.JKSdk;
import com.jinke.track.Listener.LoaderListener;

import java.lang.ref.WeakReference;

/**
 * SDK 桥接层 Java 侧实现
 * 封装 JKSdk 调用，处理 Activity 生命周期
 */
public final class JkSdkBridge {
    private static final String TAG = "JkBridge";

    private static WeakReference<Activity> m_ActivityRef;
    private static final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the loader callback and read in onCreate, possibly on different threads, hence
     * volatile. It is set only on load success, so after a failed load a later onCreate runs
     * initialization again.
     */
    private static volatile boolean m_SdkInitialized = false;

    private JkSdkBridge() {}

    // ==================== 事件追踪 ====================

    public static void customizeEvent(int eventId, String eventName) {
        // SDK exceptions are logged and swallowed, so a failed event send does not disturb the
        // caller.
        try {
            JKSdk.customizeEvent(eventId, eventName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send custom event", e);
        }
    }

    // ==================== 浮窗控制 ====================

    public static void setFloatViewLocation(int location) {
        try {
            JKSdk.setFloatViewLocation(location);
        } catch (Exception e) {
            Log.e(TAG, "Failed to change float view location", e);
        }
    }

    // ==================== 生命周期方法 ====================

    public static void onCreate(Activity activity, Bundle bundle) {
        // 防止重复初始化
        if (m_SdkInitialized) {
            Log.w(TAG, "SDK already initialized");
            return;
        }

        setActivity(activity);

        // If init or onCreate throws, native code is told of the failure here, because the loader
        // listener that would report it has not been installed.
        try {
            JKSdk.init();
            JKSdk.onCreate(activity, bundle);
            setupListeners();
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize SDK", e);
            safeNativeCallback(() -> nativeOnSdkInitialized(false));
        }
    }

    /**
     * The lifecycle forwarders below have no try/catch, so SDK exceptions reach the calling
     * Activity.
     */
    public static void onStart(Activity activity) {
        JKSdk.onStart(activity);
    }

    public static void onResume(Activity activity) {
        JKSdk.onResume(activity);
    }

    public static void onPause(Activity activity) {
        JKSdk.onPause(activity);
    }

    public static void onStop(Activity activity) {
        JKSdk.onStop(activity);
    }

    public static void onRestart(Activity activity) {
        JKSdk.onRestart(activity);
    }

    public static void onDestroy(Activity activity) {
        // clearActivity drops the stored reference only when it points to this same Activity.
        JKSdk.onDestroy(activity);
        clearActivity(activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        JKSdk.onNewIntent(activity, intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        JKSdk.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        JKSdk.onSaveInstanceState(activity, outState);
    }

    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return JKSdk.onKeyDown(activity, keyCode, event);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                   String[] permissions, int[] grantResults) {
        JKSdk.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    // ==================== 内部方法 ====================

    private static void setupListeners() {
        JKSdk.setLoaderListener(new LoaderListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Sdk load success");
                m_SdkInitialized = true;
                safeNativeCallback(() -> nativeOnSdkInitialized(true));
            }

            @Override
            public void onFail() {
                Log.i(TAG, "Sdk load fail");
                safeNativeCallback(() -> nativeOnSdkInitialized(false));
            }
        });
    }

    /**
     * Returns null when no Activity was stored, after clearActivity, or once the weakly held
     * Activity has been garbage-collected.
     */
    private static Activity getActivity() {
        return m_ActivityRef != null ? m_ActivityRef.get() : null;
    }

    private static boolean isActivityValid() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing();
    }

    private static void setActivity(Activity activity) {
        m_ActivityRef = new WeakReference<>(activity);
    }

    private static void clearActivity(Activity activity) {
        if (m_ActivityRef != null && m_ActivityRef.get() == activity) {
            m_ActivityRef.clear();
            m_ActivityRef = null;
        }
    }

    private static void safeNativeCallback(Runnable callback) {
        // Runs the callback inline when already on the main thread, and otherwise posts it to the
        // handler bound to the main looper at class load. Either way nativeOnSdkInitialized runs
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            m_MainHandler.post(callback);
        }
    }

    // ==================== Native 回调 ====================

    private static native void nativeOnSdkInitialized(boolean success);
}
