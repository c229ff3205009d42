/*
 * Each body runs in place of the app's native method once Robolectric loads the named class, so
 * app code under test reaches Engine instead of a native library. Bodies that return a value take
 * it from Engine.answers by method name, else a fixed default: true for input events and
 * ValidateBilling, false for handleUrlLoad and isDevToolsEnabled, -1 for a missing asset. Some
 * bodies record nothing, among them kdSetenvNative, getEnvironment, fopen, fmmap, fclose,
 * dispatchMainAsync and dispatchGlobalAsync, so they never show in Engine.calls.
 */
package enginestub;

import android.view.MotionEvent;
import android.view.Surface;

import java.net.URLConnection;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine stand-in's side of JNI: one Robolectric shadow per app class with native methods, each
 * native given a body that records the call in Engine and answers from what Engine was told. Only
 * the app's native methods are shadowed, never its Java code. Listed in robolectric.properties.
 */
public final class Shadows {
    private Shadows() {}

    @Implements(className = "com.g5e.KDNativeActivity")
    public static class NativeActivity extends org.robolectric.shadows.ShadowActivity {
        @Implementation protected void onCreateNative(String[] args) { Engine.record("onCreateNative", (Object) args); }
        @Implementation protected void onDestroyNative() { Engine.record("onDestroyNative"); }
        @Implementation protected void onStartNative() { Engine.record("onStartNative"); }
        @Implementation protected void onStopNative() { Engine.record("onStopNative"); }
        @Implementation protected void onResumeNative() { Engine.record("onResumeNative"); }
        @Implementation protected void onPauseNative() { Engine.record("onPauseNative"); }
    }

    @Implements(className = "com.g5e.MainActivity")
    public static class MainActivity extends NativeActivity {
        @Implementation protected static void setSubPlatform(String subPlatform) { Engine.record("setSubPlatform", subPlatform); }
    }

    @Implements(className = "com.g5e.KDUtils")
    public static class Utils {
        @Implementation protected static String getEnvironment(String key) { return Engine.env.get(key); }
        @Implementation protected static String getLocalized(String text) { return text; }
    }

    @Implements(className = "com.g5e.KDNativeContext")
    public static class NativeContext {
        @Implementation protected void kdDisplayChanged() { Engine.record("kdDisplayChanged"); }
        @Implementation protected void kdInitNative() { Engine.record("kdInitNative"); }
        @Implementation protected void kdShutdownNative() { Engine.record("kdShutdownNative"); }
        @Implementation protected int kdSetenvNative(String key, String value) {
            // ConcurrentHashMap rejects null values, so a null value removes the key;
            // getEnvironment then answers null for it.
            if (value == null)
                Engine.env.remove(key);
            else
                Engine.env.put(key, value);
            return 0;
        }
        @Implementation protected void kdShowMessageNative(long data0, int button) { Engine.record("kdShowMessageNative", data0, button); }
        @Implementation protected int kdOpenAssetFd(String path, long[] descriptors) throws Exception {
            Engine.record("kdOpenAssetFd", path);
            return Engine.openAssetFd(path, descriptors);
        }
        @Implementation protected void kdOpenURL_done(long data0, int result) { Engine.record("kdOpenURL_done", data0, result); }
        @Implementation protected static void dispatchInvoke(long data0, long data1) { Engine.record("dispatchInvoke", data0, data1); }
        @Implementation protected static void dispatchMainAsync(Runnable runnable) { Engine.mainAsync(runnable); }
        @Implementation protected static void dispatchMainPump() { Engine.record("dispatchMainPump"); }
        /**
         * Uses the same scheduled pool as dispatchGlobalAfter with zero delay, but unlike it is
         * not recorded.
         */
        @Implementation protected static void dispatchGlobalAsync(Runnable runnable) { Engine.globalAfter(0, runnable); }
        @Implementation protected static void dispatchGlobalAfter(long milliseconds, Runnable runnable) {
            Engine.record("dispatchGlobalAfter", milliseconds, runnable);
            Engine.globalAfter(milliseconds, runnable);
        }
    }

    @Implements(className = "com.g5e.KDNativeDispatchSource")
    public static class DispatchSource {
        @Implementation protected void kdDispatchSourceSignal(long value) { Engine.record("kdDispatchSourceSignal", value); }
    }

    @Implements(className = "com.g5e.KDNativeStore")
    public static class NativeStore {
        @Implementation protected void OnFinishCallback(long handle, int state) { Engine.record("OnFinishCallback", handle, state); }
        @Implementation protected void OnRequestStateChanged(com.g5e.KDNativeStore.Request request) {
            Engine.record("OnRequestStateChanged", request, request.GetState());
        }
    }

    @Implements(className = "com.g5e.google.KDStoreBase")
    public static class StoreBase {
        /** The engine accepts only the genuine Play billing bind action, and none once answers has ValidateBilling false. */
        @Implementation protected static boolean ValidateBilling(String action) {
            Engine.record("ValidateBilling", action);
            return Engine.answer("ValidateBilling", true) && "com.android.vending.billing.InAppBillingService.BIND".equals(action);
        }
    }

    @Implements(className = "com.g5e.KDNativeWindow")
    public static class NativeWindow extends org.robolectric.shadows.ShadowSurfaceView {
        @Implementation protected static void nativeOnSurfaceCreated(long handle, Surface surface) { Engine.record("nativeOnSurfaceCreated", handle, surface); }
        @Implementation protected static void nativeOnSurfaceDestroyed(long handle) { Engine.record("nativeOnSurfaceDestroyed", handle); }
        @Implementation protected static boolean nativeOnJoystickEvent(long handle, MotionEvent event) { return event("nativeOnJoystickEvent", handle, event); }
        @Implementation protected static boolean nativeOnPointerEvent(long handle, MotionEvent event) { return event("nativeOnPointerEvent", handle, event); }
        @Implementation protected static boolean nativeOnKeyEvent(long handle, int action, int keyCode, Object event) { return event("nativeOnKeyEvent", handle, action, keyCode); }
        @Implementation protected static boolean nativeOnCharEvent(long handle, int ch, Object event) { return event("nativeOnCharEvent", handle, ch); }
        @Implementation protected static boolean nativeOnGamepadEvent(long handle, int action, int keyCode, Object event) { return event("nativeOnGamepadEvent", handle, action, keyCode); }
        @Implementation protected static void nativeOnFocusChanged(long handle, boolean focused) { Engine.record("nativeOnFocusChanged", handle, focused); }

        private static boolean event(String name, Object... args) {
            Engine.record(name, args);
            return Engine.answer(name, true);
        }
    }

    @Implements(className = "com.g5e.KDNativeVideoWindow")
    public static class VideoWindow extends org.robolectric.shadows.ShadowSurfaceView {
        @Implementation protected static void kdHandlePlaybackFinished(long handle) { Engine.record("kdHandlePlaybackFinished", handle); }
        @Implementation protected static void kdHandleError(long handle) { Engine.record("kdHandleError", handle); }
    }

    @Implements(className = "com.g5e.KDNativeWebWindow")
    public static class WebWindow extends org.robolectric.shadows.ShadowWebView {
        @Implementation protected void onScriptResult(long callback, String retVal) { Engine.record("onScriptResult", callback, retVal); }
        @Implementation protected void notify(String event) { Engine.record("notify", event); }
        @Implementation protected void open(String url) { Engine.record("open", url); }
        @Implementation protected void open(String url, String target) { Engine.record("open", url, target); }
        @Implementation protected static boolean handleUrlLoad(long handle, String url) {
            Engine.record("handleUrlLoad", handle, url);
            return Engine.answer("handleUrlLoad", false);
        }
        @Implementation protected static void handlePageStarted(long handle) { Engine.record("handlePageStarted", handle); }
        @Implementation protected static void handlePageFinished(long handle) { Engine.record("handlePageFinished", handle); }
        @Implementation protected static void handleReceivedError(long handle, String description) { Engine.record("handleReceivedError", handle, description); }
        @Implementation protected static String guessMimeType(String url) { return URLConnection.guessContentTypeFromName(url); }
        @Implementation protected static long fopen(String path) { return Engine.fopen(path); }
        @Implementation protected static ByteBuffer fmmap(long handle) { return Engine.fmmap(handle); }
        @Implementation protected static void fclose(long handle) { Engine.fclose(handle); }
        @Implementation protected static void fmunmap(long handle, ByteBuffer buffer) {}
        @Implementation protected static boolean isDevToolsEnabled() { return Engine.answer("isDevToolsEnabled", false); }
    }

    @Implements(className = "com.g5e.KDNativeHttp")
    public static class NativeHttp {
        @Implementation protected static void nativeOnResponseStarted(long state, int status) { Engine.record("nativeOnResponseStarted", state, status); }
        @Implementation protected static void nativeOnReadCompleted(long state, ByteBuffer buf, int length) {
            byte[] chunk = new byte[length];
            // Reading through a duplicate leaves buf's own position where the caller had it, and
            // the copy keeps the recorded chunk intact if the caller refills buf later; a length
            // above buf's remaining bytes makes get throw BufferUnderflowException.
            buf.duplicate().get(chunk, 0, length);
            Engine.record("nativeOnReadCompleted", state, chunk);
        }
        @Implementation protected static void nativeOnComplete(long state, int error) { Engine.record("nativeOnComplete", state, error); }
    }

    @Implements(className = "com.g5e.pgpl.Util")
    public static class PgplUtil {
        @Implementation protected void OnPushReceived(String customData) { Engine.record("OnPushReceived", customData); }
        @Implementation protected static void ClipboardCallbak(String text) { Engine.record("ClipboardCallbak", text); }
    }

    @Implements(className = "com.g5e.pgpl.JinkeApi")
    public static class JinkeApi {
        @Implementation protected static void OnLogin(int code, String message) { Engine.record("OnLogin", code, message); }
        @Implementation protected static void OnLogout(int code, String message) { Engine.record("OnLogout", code, message); }
    }

    @Implements(className = "com.g5e.pgpl.PasswordManager")
    public static class PasswordManager {
        @Implementation protected static void OnLoadCredentials(String userName, String password) { Engine.record("OnLoadCredentials", userName, password); }
        @Implementation protected static void OnSavedCredentials(boolean result) { Engine.record("OnSavedCredentials", result); }
    }

    @Implements(className = "com.g5e.jk.JkSdkBridge")
    public static class JkSdkBridge {
        @Implementation protected static void nativeOnSdkInitialized(boolean success) {
            // Looper.myLooper() is null on a thread without a looper, so a callback from a plain
            // worker thread records false.
            Engine.record("nativeOnSdkInitialized", success, android.os.Looper.myLooper() == android.os.Looper.getMainLooper());
        }
    }

    @Implements(className = "com.g5e.xpromo.PushNotificationService")
    public static class PushNotificationService {
        @Implementation protected static void gotPushMessage(String message, boolean fromIntent) { Engine.record("gotPushMessage", message, fromIntent); }
        @Implementation protected static void gotRegistrationToken(String token) { Engine.record("gotRegistrationToken", token); }
    }

    @Implements(className = "com.g5e.xpromo.URLHandler")
    public static class URLHandler {
        @Implementation protected static void handleOpenURL(String url) { Engine.record("handleOpenURL", url); }
    }

    @Implements(className = "com.g5e.xpromo.AdjustBloatware")
    public static class AdjustBloatware {
        @Implementation protected static void setAdID(String adID) { Engine.record("setAdID", adID); }
    }

    @Implements(className = "com.g5e.xpromo.IsolatedHelperService")
    public static class HelperService extends org.robolectric.shadows.ShadowService {
        @Implementation protected void nativeCreate() { Engine.record("nativeCreate"); }
        @Implementation protected void nativeDestroy() { Engine.record("nativeDestroy"); }
    }

    @Implements(className = "com.g5e.xpromo.IsolatedHelperService$Impl")
    public static class HelperBinder extends org.robolectric.shadows.ShadowBinder {
        @Implementation protected boolean sendReport(String cmd, String data) {
            Engine.record("sendReport", cmd, data);
            return true;
        }
        @Implementation protected String getPlaygroundJson() {
            Engine.record("getPlaygroundJson");
            return Engine.answer("getPlaygroundJson", (String) null);
        }
    }
}
