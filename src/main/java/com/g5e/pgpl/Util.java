/*
 * Helpers that native code calls to reach Android services. The install-referrer path works in two
 * steps that share the SharedPreferences key "referrer" and the in-memory mInstallReferrer.
 * RetrieveInstallReferrer fetches the raw referrer once per install and stores it.
 * GetInstallReferrer reads it, URL-decodes it, extracts the pgplReferrerId value and then blanks
 * the stored copy. Push data arriving as JSON is forwarded to native code and kept for later
 * polling. The remaining helpers wrap the clipboard, sharing, Custom Tabs, display rotation and
 * dynamic launcher shortcuts. Where results must come back asynchronously, they are delivered
 * through native callbacks.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.g5e.KDNativeContext;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    public static final String KEY_REFERRER = "referrer";
    public static final String PGPL_KEY_REFERRER = "pgplReferrerId";
    public static final String PGPL_PREFS = "com.g5e.pgpl.prefs";

    private static Util mInstance = null;
    /**
     * Written by the referrer worker thread and read by GetInstallReferrer on another thread,
     * hence volatile.
     */
    private static volatile String mInstallReferrer = null;
    /**
     * Holds the "u" value of the most recent push that had onStart set, or null if there has been
     * none.
     */
    private static String mLastCustomPushData = null;

    /**
     * Codes reported to native code by GetDeviceOrientation. They are fixed integers, so the
     * native side must use the same numbering.
     */
    public static final int DEVICE_ORIENTATION_UNKNOWN = 0;
    public static final int DEVICE_ORIENTATION_PORTRAIT = 1;
    public static final int DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_RIGHT = 4;

    public static Util GetInstance(){
        if(mInstance == null){
            mInstance = new Util();
        }
        return mInstance;
    }

    /**
     * The native receiver; the JSONObject overload below has the same name and is chosen by
     * argument type.
     */
    public native void OnPushReceived(String customData);

    public void OnPushReceived(JSONObject customData){
        // optString returns "" rather than null when "u" is missing, so only the onStart flag
        // really decides whether data is forwarded.
        String strCustomData = customData.optString("u");
        boolean bIsOnStart = customData.optBoolean("onStart");
        if (strCustomData != null && bIsOnStart)
        {
            // Any Throwable from the native call is swallowed, and the value is stored for
            // GetLastCustomPushData anyway.
            try{ OnPushReceived(strCustomData); }catch (Throwable e) { }

            mLastCustomPushData = strCustomData;
        }
    }

    public static String GetLastCustomPushData(){
        // Never returns null, which keeps the native side from handling a null string.
        return mLastCustomPushData == null ? "" : mLastCustomPushData;
    }

    public static String GetInstallReferrer(KDNativeContext _nativeContext){

        if(mInstallReferrer == null){
            mInstallReferrer = _nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE).getString(KEY_REFERRER, "");
        }

        System.out.println("[pgpl] received install referrer: " + mInstallReferrer);

        String referrer;
        try{
            // The cached value stays raw, so every call decodes it once.
            referrer = URLDecoder.decode(mInstallReferrer, "UTF-8");

        }catch (Throwable e){
            // For example, a malformed percent sequence makes decode throw, and the caller then
            // gets "".
            return "";
        }

        // The key is found anywhere in the decoded text, not only as a parameter name at a '&'
        // boundary.
        int indexID = referrer.indexOf(PGPL_KEY_REFERRER);

        if(indexID == -1){
            System.out.println("[pgpl] pgplReferrerId not found");
            return "";
        }

        SharedPreferences sharedPrefs = _nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The stored copy is blanked once an ID is found, but the key stays present, so
        // RetrieveInstallReferrer will not fetch again. The in-memory cache still holds the raw
        // referrer, so later calls in this process return the same ID.
        editor.putString(KEY_REFERRER, "").apply();

        // Skip the key and the following '=' separator; a key at the very end yields "".
        String ret = referrer.substring(Math.min(indexID + PGPL_KEY_REFERRER.length() + 1, referrer.length()));

        // For example, "utm_source=x&pgplReferrerId=abc123&c=d" gives indexID 13, a start of
        // 13+14+1=28, the text "abc123&c=d", and after the cut "abc123".
        int indexEnd = ret.indexOf('&');

        if(indexEnd != -1){
            ret = ret.substring(0, indexEnd);
        }

        return ret;
    }

    public static String GetLaunchURL(KDNativeContext _nativeContext){
        String launchUrl = "";
        Intent intent = _nativeContext.getActivity().getIntent();
        // Only VIEW intents, as used for deep links, yield a URL; any other launch intent gives
        // "".
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                launchUrl = uri.toString();
            }
        }

        return launchUrl;
    }


    public static void RetrieveInstallReferrer(KDNativeContext _nativeContext){

        SharedPreferences sharedPrefs = _nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
        // Checks for the key's presence, not its value, so a stored "" (after GetInstallReferrer
        // consumed it) also stops a new fetch.
        if(sharedPrefs.contains(KEY_REFERRER)){
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(_nativeContext.getActivity()).build();
        System.out.println("[pgpl] Install Referrer API client created");

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // getInstallReferrer is a synchronous service call, so it is moved to a new
                    // thread instead of the listener's callback thread.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        new Thread(() -> {
                            try {
                                // Runs on its own thread. On an exception nothing is stored, so
                                // the next call tries again.
                                mInstallReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
                                SharedPreferences sharedPrefs = _nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                // The worker sets mInstallReferrer directly, so a
                                // GetInstallReferrer call made after this point sees the value
                                // even if it already cached "".
                                editor.putString(KEY_REFERRER, mInstallReferrer).apply();

                                referrerClient.endConnection();
                                System.out.println("[pgpl] received install referrer: " + mInstallReferrer);
                            }catch (Exception ex){
                                System.err.println("[pgpl] " + "Install Referrer API exception. getInstallReferrer will be unavailable: " + ex.getMessage());
                                ex.printStackTrace(System.err);
                                referrerClient.endConnection();
                            }
                        }).start();

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        System.out.println("[pgpl] Install Referrer API not supported by the app");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        System.out.println("[pgpl] Install Referrer API failed to initiate connection");
                        break;
                }
                // On OK the worker thread ends the connection after reading, so it must not be
                // closed here first.
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    referrerClient.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // There is no reconnect. If the referrer was not stored yet, the key is still
                // absent and the next RetrieveInstallReferrer call tries again.
                System.out.println("[pgpl] Install Referrer API disconnected");
            }
        });
    }


    public static int GetDeviceOrientation(KDNativeContext _nativeContext){
        Activity activity = _nativeContext.getActivity();
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is relative to the display's natural orientation. For example, ROTATION_90
        // reports LANDSCAPE_RIGHT (4) and ROTATION_270 reports LANDSCAPE_LEFT (3).
        switch (display.getOrientation()) {
            case Surface.ROTATION_0:
                return DEVICE_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return DEVICE_ORIENTATION_LANDSCAPE_RIGHT;
            case Surface.ROTATION_180:
                return DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            case Surface.ROTATION_270:
                return DEVICE_ORIENTATION_LANDSCAPE_LEFT;
            default:
                return DEVICE_ORIENTATION_UNKNOWN;
        }
    }

    public static void OpenURLInCustomTabs(KDNativeContext androidNativeContext, String url) {
        try{
            final Context context = androidNativeContext.getActivity();
            final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // Uri.parse does not validate the text. Any failure while launching, such as no
            // activity able to open it, is caught and only logged.
            customTabsIntent.launchUrl(context, Uri.parse(url));
        }catch (Exception e){
            System.out.println("[pgpl] exception: " + e.getMessage());
        }
    }

    public static void ShareText(KDNativeContext _nativeContext, String text, String title){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        // The chooser's title labels the share sheet, and EXTRA_TEXT carries the shared string
        // itself.
        _nativeContext.getActivity().startActivity(Intent.createChooser(intent, title));
    }

    public static void SetClipboardText(KDNativeContext _nativeContext, String text) {

        ClipboardManager clipboard = (ClipboardManager) _nativeContext.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text serves as both the clip label and its content.
        ClipData clip = ClipData.newPlainText(text, text);
        if (clipboard != null && clip != null)
        {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * The result comes back through ClipboardCallbak rather than a return value. No clip, an empty
     * clip, or an item without text all throw inside the try and report "".
     */
    public static void GetClipboardText(KDNativeContext _nativeContext) {
        try{
            ClipboardManager clipboard = (ClipboardManager) _nativeContext.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            ClipboardCallbak(item.getText().toString());
        }catch (Exception e){
            ClipboardCallbak("");
        }
    }

    public static native void ClipboardCallbak(String text);

    public static void AddShortcuts(KDNativeContext _nativeContext, String jsonString) {
        // Dynamic shortcuts need API 25 (N_MR1), so older devices ignore the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Invalid JSON, an empty array or no usable entries all return before any call to
        // ShortcutManager, so existing shortcuts stay as they were.
        if (jsonArray.length() <= 0) {
            return;
        }

        List<ShortcutInfo> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject shortcut;
            try {
                shortcut = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            String url = shortcut.optString("url");
            String fallbackUrl = shortcut.optString("fallbackUrl");

            // optString returns "" for a missing key, so the empty check is what makes the
            // fallback apply.
            if (url == null || url.isEmpty()) {
                url = fallbackUrl;
            }

            if (url == null || url.isEmpty()) {
                continue;
            }

            Intent intent;
            Icon icon;

            if (url.startsWith("http://") || url.startsWith("https://")) {
                icon = Icon.createWithResource(_nativeContext.getActivity(), android.R.drawable.ic_menu_help);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            } else if (url.startsWith("mailto:")) {

                // A mailto entry is kept only when fallbackUrl is non-empty, and the shortcut then
                // opens fallbackUrl with an email icon. If url was empty and fallbackUrl itself
                // starts with "mailto:", the shortcut opens that mailto link.
                if (fallbackUrl == null || fallbackUrl.isEmpty()) {
                    System.out.println("[pgpl] shortcut unsupported url: " + url);
                    continue;
                }

                icon = Icon.createWithResource(_nativeContext.getActivity(), android.R.drawable.ic_dialog_email);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fallbackUrl));
            } else {
                System.out.println("[pgpl] shortcut unsupported url: " + url);
                continue;
            }

            // The title is checked only after the icon and intent are built; entries without it
            // are dropped.
            String title = shortcut.optString("title");
            if (title == null || title.isEmpty()) {
                continue;
            }

            String subtitle = shortcut.optString("subtitle");

            // IDs come from the array index, so skipped entries leave gaps, for example
            // "shortcut_0" and "shortcut_2".
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(_nativeContext.getActivity(), "shortcut_" + i);

            builder.setShortLabel(title);

            builder.setIcon(icon);
            builder.setIntent(intent);

            if (subtitle != null && !subtitle.isEmpty()) {
                // Replaces the label set above with title and subtitle joined by a newline.
                builder.setShortLabel(title + '\n' + subtitle);
            }

            ShortcutInfo info = builder.build();
            list.add(info);
        }

        if (list.size() == 0) {
            return;
        }

        ShortcutManager manager = (ShortcutManager) _nativeContext.getActivity().getSystemService(Context.SHORTCUT_SERVICE);

        if (manager == null) {
            return;
        }

        // Replaces the app's whole set of dynamic shortcuts with this list, so shortcuts from an
        // earlier call that are not in it are removed.
        manager.setDynamicShortcuts(list);
    }
}
