// Stand-in for the Jinke SDK's JKSdk facade (not served by any registry). It records every call
// it receives in `calls`, delivers the load result (after init) and login/pay results on the main
// looper, and answers "not logged in" / cancelled unless a test sets loginMessage / paying.
package com.jinke.track;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.evlato.sdk.TrackSDK;
import com.jinke.track.Listener.LoaderListener;
import com.jinke.track.Listener.LoginListener;
import com.jinke.track.Listener.PayListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JKSdk {
    /** One entry per call: the method name, then ":" and its plain arguments joined by ",". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Test hook: false makes the load after init report onFail. */
    public static boolean loadSucceeds = true;
    /** Test hook: when set, showLogin reports onSuccess(0, loginMessage); else onFail. */
    public static String loginMessage = null;
    /** Test hook: true makes launchPay report onSuccess; else the order is cancelled. */
    public static boolean paying = false;

    private static LoaderListener s_Loader;
    private static LoginListener s_Login;
    private static PayListener s_Pay;
    private static final Handler s_Main = new Handler(Looper.getMainLooper());

    private JKSdk() {}

    private static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; ++i)
            sb.append(i == 0 ? ":" : ",").append(args[i]);
        calls.add(sb.toString());
    }

    /** Starts loading; the result reaches the loader listener set by then, on the main looper. */
    public static void init() {
        record("init");
        s_Main.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, not when init is called, so one
                // set after init but before the main looper runs still gets the result; with none
                // set the result is dropped.
                LoaderListener l = s_Loader;
                if (l == null)
                    return;
                if (loadSucceeds)
                    l.onSuccess();
                else
                    l.onFail();
            }
        });
    }

    public static void setLoaderListener(LoaderListener listener) {
        record("setLoaderListener");
        s_Loader = listener;
    }

    public static void setLoginListener(LoginListener listener) {
        record("setLoginListener");
        s_Login = listener;
    }

    public static void setPayListener(PayListener listener) {
        record("setPayListener");
        s_Pay = listener;
    }

    public static void customizeEvent(int eventId, String eventName) {
        record("customizeEvent", eventId, eventName);
    }

    public static void setFloatViewLocation(int location) {
        record("setFloatViewLocation", location);
    }

    public static void showLogin(Activity activity) {
        record("showLogin");
        // loginMessage is read at call time, so changing it after showLogin does not alter the
        // answer already posted.
        final String message = loginMessage;
        s_Main.post(new Runnable() {
            @Override
            public void run() {
                if (s_Login == null)
                    return;
                if (message != null)
                    s_Login.onSuccess(0, message);
                else
                    s_Login.onFail(-1, "not logged in");
            }
        });
    }

    public static void logout() {
        record("logout");
        s_Main.post(new Runnable() {
            @Override
            public void run() {
                if (s_Login != null)
                    s_Login.onLogout(0, "logged out");
            }
        });
    }

    public static void showPrivacyAgreement(String gameKey) {
        record("showPrivacyAgreement", gameKey);
    }

    public static void launchPay(String iapId, String cpOrderId, String extra, int priceAmount,
                                 String currency, int count, String roleId, String serverId,
                                 String roleName, int roleCreateTime, int roleLevel, int vipLevel,
                                 String ext, String productName) {
        // Only these five arguments are recorded; the others, such as the role, server and
        // product-name ones, are ignored by this stub.
        record("launchPay", iapId, cpOrderId, priceAmount, currency, count);
        final boolean paid = paying;
        final String message;
        try {
            message = new JSONObject()
                    .put("cp_order_id", cpOrderId)
                    .put("iap_id", iapId)
                    .put("message", paid ? "paid" : "cancelled")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s_Main.post(new Runnable() {
            @Override
            public void run() {
                if (s_Pay == null)
                    return;
                if (paid)
                    s_Pay.onSuccess(0, message);
                else
                    s_Pay.onCancel(1, message);
            }
        });
    }

    public static void onCreate(Activity activity, Bundle bundle) {
        record("onCreate");
        TrackSDK.init(activity.getApplicationContext());
    }

    public static void onStart(Activity activity) {
        record("onStart");
    }

    public static void onResume(Activity activity) {
        record("onResume");
    }

    public static void onPause(Activity activity) {
        record("onPause");
    }

    public static void onStop(Activity activity) {
        record("onStop");
    }

    public static void onRestart(Activity activity) {
        record("onRestart");
    }

    public static void onDestroy(Activity activity) {
        record("onDestroy");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        record("onNewIntent");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        record("onActivityResult", requestCode, resultCode);
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        record("onSaveInstanceState");
    }

    /** The stand-in shows no UI of its own, so it never consumes a key. */
    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        record("onKeyDown", keyCode);
        return false;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        record("onRequestPermissionsResult", requestCode);
    }
}
