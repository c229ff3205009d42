/*
 * Connects an Android Context, normally the hosting Activity, to a native runtime through JNI.
 * start() copies manifest metadata, launch extras, install paths and device details into the
 * native environment with kdSetenvNative, then calls kdInitNative. After that, the native side
 * calls back into the package-private kd* and query methods for display metrics, safe areas,
 * languages, permissions, URLs, dialogs and platform objects. The Activity forwards its
 * configuration, intent, result and permission callbacks to the matching public methods, which fan
 * them out to the registered listener sets. Permission requests bridge back to blocking callers
 * through FuturePermission, and each URL or dialog request reports its outcome to native code
 * exactly once.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.RoundedCorner;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;

public class KDNativeContext {
    /**
     * Display-cutout insets merged with rounded-corner radii, in pixels. It stays Insets.NONE
     * until onConfigurationChanged first finds root window insets, and kdQueryAttrib_SAFEAREA
     * subtracts it from the screen size.
     */
    private Insets m_DisplayInsets;

    public interface OnResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnNewIntentListener {
        void onNewIntent(Activity activity, Intent intent);
    }

    private native void kdDisplayChanged();

    /**
     * Public hooks that other code may set or read; nothing in this class calls them.
     */
    public Runnable onMainLayoutAdded;
    public Runnable onMainLayoutRemoved;
    /**
     * Listener sets that the Activity callbacks below iterate. They are HashSets, so delivery
     * order is unspecified, and adding or removing during delivery must be deferred, as
     * promisePermissions does.
     */
    public final Set<OnNewIntentListener> onNewIntentListeners = new HashSet<>();
    public final Set<OnResultListener> onResultListeners = new HashSet<>();
    public final Set<ActivityCompat.OnRequestPermissionsResultCallback> onPermissionsResultListeners = new HashSet<>();

    /**
     * Type codes the native side passes to dispatchSourceCreate; any other value yields null
     * there.
     */
    static final int KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK = 0;
    static final int KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE = 1;
    static final int KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS = 2;

    private final Context m_Context;

    public KDNativeContext(Context context) {
        m_DisplayInsets = Insets.NONE;
        m_Context = context;
    }

    /**
     * Any failure while building the environment, such as a missing package entry or an unreadable
     * OBB path, is rethrown as an Error. Native init is then never reached.
     */
    public void start() {
        try {
            init();
        } catch (Exception e) {
            throw new Error(e);
        }

        // Runs only after every kdSetenvNative call in init(), so the native side starts with the
        // complete environment.
        kdInitNative();
    }

    public void stop() {
        kdShutdownNative();
    }

    /**
     * Recomputes display metrics and safe-area insets, and notifies native code only when the size
     * or the insets actually changed. Without an Activity there is no decor view to read insets
     * from, so nothing happens.
     */
    public void onConfigurationChanged(@Nullable Configuration _newConfig) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Once non-empty insets are known, a real configuration object is ignored; only a call
        // with null forces a fresh computation. While the insets are still NONE, every call
        // recomputes, because the first calls may come before the window has insets.
        if (m_DisplayInsets != Insets.NONE && _newConfig != null) {
            return;
        }

        // The cached metrics are read before invalidation so the old size is available for the
        // change test below.
        DisplayMetrics oldDisplayMetrics = KDUtils.getDisplayMetrics(m_Context);

        KDUtils.invalidateDisplayMetrics(m_Context);

        DisplayMetrics newDisplayMetrics = KDUtils.getDisplayMetrics(m_Context);

        Insets oldInsets = m_DisplayInsets;

        // convert display insets to safe area
        WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());

        // With no root insets yet, such as before the decor view is attached, the previous insets
        // are kept.
        if (insetsCompat != null) {
            m_DisplayInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());

            // Rounded-corner data exists only on Android 12 (S) and later; older devices use the
            // cutout alone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                WindowInsets insets = insetsCompat.toWindowInsets();

                if (insets != null) {
                    RoundedCorner topLeft = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                    RoundedCorner topRight = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                    RoundedCorner bottomRight = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
                    RoundedCorner bottomLeft = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                    // Each corner radius is pushed onto the short edge that the corner touches,
                    // and Insets.max keeps the larger value per side. In portrait, a top-left
                    // radius of 40 gives Insets.of(0, 40, 0, 0), so the top becomes max(cutout
                    // top, 40). In landscape the same radius widens the left side instead.
                    boolean isPortrait = newDisplayMetrics.heightPixels > newDisplayMetrics.widthPixels;

                    if (topLeft != null)
                        m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(isPortrait ? 0 : topLeft.getRadius(), isPortrait ? topLeft.getRadius() : 0, 0, 0));

                    if (topRight != null)
                        m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(0, isPortrait ? topRight.getRadius() : 0, isPortrait ? 0 : topRight.getRadius(), 0));

                    if (bottomRight != null)
                        m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(0, 0, isPortrait ? 0 : bottomRight.getRadius(), isPortrait ? bottomRight.getRadius() : 0));

                    if (bottomLeft != null)
                        m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(isPortrait ? 0 : bottomLeft.getRadius(), 0, 0, isPortrait ? bottomLeft.getRadius() : 0));
                }
            }
        }

        // Reference inequality is checked first as a cheap shortcut, and equals then confirms a
        // real value change. If a recompute produces identical insets and an identical size, no
        // display-change event is sent.
        if (oldDisplayMetrics.widthPixels != newDisplayMetrics.widthPixels
                || oldDisplayMetrics.heightPixels != newDisplayMetrics.heightPixels
                || m_DisplayInsets != oldInsets && !m_DisplayInsets.equals(oldInsets)) {

            kdDisplayChanged();
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (OnNewIntentListener listener : onNewIntentListeners) {
            listener.onNewIntent(activity, intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (OnResultListener listener : onResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Context getContext() {
        return m_Context;
    }

    public Activity getActivity() {
        if (m_Context instanceof Activity)
            return (Activity)m_Context;

        return null;
    }

    /* Permissions */

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] _permissions, @NonNull int[] grantResults) {
        // Every registered callback receives every result. Each one filters by requestCode itself,
        // as FuturePermission does.
        for (ActivityCompat.OnRequestPermissionsResultCallback listener: onPermissionsResultListeners) {
            listener.onRequestPermissionsResult(requestCode, _permissions, grantResults);
        }
    }

    /**
     * Returns a Future that resolves to 0 when every permission is granted and to -1 otherwise, or
     * null when the context is not an Activity. The Future never resolves if the system never
     * delivers the result.
     */
    public Future<Integer> promisePermissions(final String[] _permissions) {
        final Activity activity = getActivity();

        if (activity == null) {
            return null;
        }

        // An anonymous subclass, so it can unregister itself once it has its result.
        final FuturePermission permission = new FuturePermission() {
            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                // Removal is posted instead of done inline, because this runs while
                // onRequestPermissionsResult is iterating the HashSet. Removing during that
                // iteration would throw ConcurrentModificationException.
                if (isDone()) {
                    dispatchMainAsync(() -> KDNativeContext.this.onPermissionsResultListeners.remove(this));
                }
            }
        };

        // Registration happens in the same posted task as the request, so the callback is already
        // in the set before any result can come back.
        dispatchMainAsync(() -> {
            onPermissionsResultListeners.add(permission);
            ActivityCompat.requestPermissions(activity, _permissions, permission.requestCode);
        });

        return permission;
    }

    boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(m_Context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Blocking convenience wrapper that returns true only when the single permission was granted.
     */
    boolean requestPermission(String permission) throws InterruptedException, ExecutionException {
        Future<Integer> future = promisePermissions(new String[]{permission});

        if (future == null) {
            return false;
        }

        // On the main looper thread it returns false without waiting, because get() blocks until
        // the permission callback runs. The request has still been posted, so the system prompt
        // may still appear.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }

        // Blocks the calling thread until FuturePermission's result is set.
        return future.get() == 0;
    }

    /* Language Preferences */

    String[] enumUserLanguages() {
        // Comma-joined BCP-47 tags split back into an array, in the user's preference order.
        return LocaleList.getAdjustedDefault().toLanguageTags().split(",");
    }

    /**
     * Returns the user's language tags that some manifest language accepts, according to
     * KDUtils.Locale_match, in user preference order and without duplicates. The user's own tag is
     * kept, not the manifest tag.
     */
    String[] enumLanguages() throws Exception {
        String[] userLocales = enumUserLanguages();
        String[] manifestLocales = enumManifestLanguages();
        List<String> locales = new LinkedList<>();

        // The user list is the outer loop, so the result follows user preference. With user tags
        // [fr-CA, en-GB] and manifest tags [en, fr], and assuming Locale_match accepts fr for
        // fr-CA and en for en-GB, the result is [fr-CA, en-GB].
        for (int i = 0; i != userLocales.length; ++i) {
            Locale locale = Locale.forLanguageTag(userLocales[i]);

            for (int j = 0; j != manifestLocales.length; ++j) {
                Locale manifestLocale = Locale.forLanguageTag(manifestLocales[j]);

                if (KDUtils.Locale_match(manifestLocale, locale)) {
                    String selectedTag = locale.toLanguageTag();

                    if (!locales.contains(selectedTag))
                        locales.add(selectedTag);
                }
            }
        }

        // When nothing matches, the first manifest language is used; with no manifest languages at
        // all, en-US is used. The result therefore always has at least one entry.
        if (locales.isEmpty()) {
            locales.add(manifestLocales.length > 0 ? manifestLocales[0] : "en-US");
        }

        return locales.toArray(new String[0]);
    }

    /**
     * Reads the app's supported languages. The xml/locale_config resource wins whenever it exists.
     * Otherwise the comma-separated KD_LOCALE_LIST metadata is used, and with neither source the
     * array is empty.
     */
    String[] enumManifestLanguages() throws Exception {
        String localeList = KDUtils.getMetaDataString(m_Context, "KD_LOCALE_LIST");

        if (localeList != null) Log.w("kdLogMessage", "KD_LOCALE_LIST is deprecated, migrate to locale_config.xml");

        // The resource is found by name at runtime, so a build without locale_config gets id 0
        // instead of a compile error.
        int locale_config_res = m_Context.getResources().getIdentifier("xml/locale_config", null, m_Context.getPackageName());

        if (locale_config_res == 0) {
            return (localeList != null) ? localeList.split(",") : new String[0];
        }

        XmlPullParser xml = m_Context.getResources().getXml(locale_config_res);
        List<String> locales = new LinkedList<>();

        // Walks the whole XML document and collects the android:name attribute of every locale
        // element. Attributes missing that name add null entries.
        while (true) {
            int event = xml.next();

            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (event == XmlPullParser.START_TAG) {
                String element = xml.getName();

                if (element.equals("locale")) {
                    locales.add(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
                }
            }
        }

        return locales.toArray(new String[0]);
    }

    String getPrimaryLanguageOverride() {
        return KDNativeApplication.getLanguageOverride(m_Context);
    }

    void setPrimaryLanguageOverride(String tag) {
        KDNativeApplication.setLanguageOverride(m_Context, tag);
    }

    static String addLikelySubtags(String localeIdentifier) throws Exception {
        return ULocale.addLikelySubtags(ULocale.forLanguageTag(localeIdentifier)).toLanguageTag();
    }

    /**
     * Returns a lowercase two-letter country code from the first valid source: SIM, then network,
     * then the configured locale. It returns null when no source qualifies or when any call
     * throws, for example with no telephony service.
     */
    public String getUserCountry() {
        try {
            TelephonyManager tm = (TelephonyManager)m_Context.getSystemService(Context.TELEPHONY_SERVICE);

            String code = tm.getSimCountryIso();

            if (kdIsValidCountryCode(code)) {
                return code.toLowerCase(Locale.US);
            }

            // The network country is consulted only on non-CDMA phones.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                code = tm.getNetworkCountryIso();

                if (kdIsValidCountryCode(code)) {
                    return code.toLowerCase(Locale.US);
                }
            }

            // Last resort: the country part of the configuration locale, which is empty for
            // language-only locales and so fails the two-letter check.
            code = m_Context.getResources().getConfiguration().locale.getCountry();

            if (kdIsValidCountryCode(code)) {
                return code.toLowerCase(Locale.US);
            }
        } catch (Throwable exception) {
        }

        return null;
    }

    /**
     * Fills the native environment before native init. Sources are applied in this order:
     * application metadata, launching activity metadata, intent extras, then paths and device
     * attributes.
     */
    private void init() throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = applicationInfo.metaData;

        // metaData is null when the manifest declares no meta-data entries.
        if (bundle != null) {
            kdSetenvBundle(bundle);
        }

        Intent intent = null;

        if (m_Context instanceof Activity) {
            intent = ((Activity)m_Context).getIntent();
        }

        // Only an Activity context has a launch intent; other contexts skip the activity metadata
        // and the extras.
        if (intent != null) {
            ActivityInfo activityInfo = m_Context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
            bundle = activityInfo.metaData;

            if (bundle != null) {
                kdSetenvBundle(bundle);
            }

            bundle = intent.getExtras();

            if (bundle != null) {
                kdSetenvBundle(bundle);

                // An OBB path passed in the extras must be readable right away. Otherwise start()
                // fails with an Error instead of letting native code find the missing file later.
                if (bundle.containsKey("KD_OBB_PATH")) {
                    final String path = bundle.get("KD_OBB_PATH").toString();
                    if (!new File(path).canRead()) {
                        throw new Error("can't read " + path);
                    }
                }

                if (bundle.containsKey("KD_OBB_PATCH_PATH")) {
                    final String path = bundle.get("KD_OBB_PATCH_PATH").toString();
                    if (!new File(path).canRead()) {
                        throw new Error("can't read " + path);
                    }
                }
            }
        }

        // Split APK paths are numbered from 0 in array order: KD_APK_SPLIT_PATH0,
        // KD_APK_SPLIT_PATH1, and so on.
        kdSetenvNative("KD_APK_PATH", m_Context.getApplicationInfo().sourceDir);

        String[] splitSourceDirs = m_Context.getApplicationInfo().splitSourceDirs;
        if (splitSourceDirs != null) {
            for (int i = 0; i != splitSourceDirs.length; ++i)
                kdSetenvNative("KD_APK_SPLIT_PATH" + i, splitSourceDirs[i]);
        }

        kdSetenvNative("KD_APP_PATH", m_Context.getApplicationInfo().nativeLibraryDir);
        kdSetenvNative("KD_TMP_PATH", KDUtils.getInternalCachePath(m_Context));
        kdSetenvNative("KD_DATA_PATH", KDUtils.getInternalDataPath(m_Context));
        kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getExternalDataPath(m_Context));
        kdSetenvNative("KD_CACHE_PATH", KDUtils.getExternalCachePath(m_Context));
        kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
        kdSetenvNative("KD_UDID", KDUtils.getUDID(m_Context));

        // The first supported ABI is the device's preferred one. The platform string has the form
        // "Android (manufacturer; model; board; abi) vRELEASE".
        String abi = Build.SUPPORTED_ABIS[0];

        kdSetenvNative("KD_ATTRIB_PLATFORM", "Android ("
            + Build.MANUFACTURER + "; "
            + Build.MODEL + "; "
            + Build.BOARD + "; "
            + abi + ") v"
            + Build.VERSION.RELEASE
        );

        // The device's Bluetooth name, taken from secure settings or else system settings, becomes
        // COMPUTERNAME. Failures are only logged, so a missing name never stops startup.
        try {
            String deviceName = Settings.Secure.getString(m_Context.getContentResolver(), "bluetooth_name");

            if (deviceName == null) {
                deviceName = Settings.System.getString(m_Context.getContentResolver(), "bluetooth_name");
            }

            if (deviceName != null) {
                kdSetenvNative("COMPUTERNAME", deviceName);
            }
        } catch  (Throwable exception) {
            exception.printStackTrace();
        }
    }

        /* dispatch runtime */

    KDNativeDispatchSource dispatchSourceCreate(int _type) {
        // Creates the platform event source for a native dispatch type. It returns null for
        // unknown types and for network status when ACCESS_NETWORK_STATE is not granted, so
        // callers must handle null.
        switch (_type) {
            case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK:
                return new KDDispatchSourceDisplayLink(m_Context);

            case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE:
                return new KDDispatchSourceMemoryPressure(m_Context);

            case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS:
                if (!checkPermission("android.permission.ACCESS_NETWORK_STATE")) {
                    return null;
                }

                return new KDDispatchSourceNetworkStatus(m_Context);
        }

        return null;
    }

        /* assets */

    AssetFileDescriptor openAssetFd(String path) throws IOException {
        // The native call fills descriptors with the start offset and the length of the asset
        // inside the opened file.
        long[] descriptors = new long[2];

        int fd = kdOpenAssetFd(path, descriptors);

        if (-1 == fd) {
            throw new FileNotFoundException("Asset file: " + path);
        }

        // adoptFd hands ownership of the raw descriptor to the ParcelFileDescriptor, so closing
        // the returned AssetFileDescriptor closes it.
        return new AssetFileDescriptor(ParcelFileDescriptor.adoptFd(fd), descriptors[0], descriptors[1]);
    }

    /**
     * Acquires a partial wake lock and returns it as an opaque token. The CPU stays awake until
     * the same token is passed to endOperation.
     */
    Object beginOperation(String name) {
        PowerManager pm = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);

        wakeLock.acquire();

        return wakeLock;
    }

    /**
     * The token must be the object that beginOperation returned; any other object fails the cast.
     */
    void endOperation(Object operationid) {
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock)operationid;
        wakeLock.release();
    }

    /**
     * Opens a content URI and returns the raw descriptor number. openFileDescriptor can return
     * null, in which case detachFd throws NullPointerException.
     */
    int openContentFd(String uri, String mode) throws FileNotFoundException {
        ContentResolver resolver = m_Context.getContentResolver();
        ParcelFileDescriptor fd = resolver.openFileDescriptor(Uri.parse(uri), mode);

        // detachFd transfers ownership to the caller, who must close the descriptor.
        return fd.detachFd();
    }

    int kdQueryAttrib_WIDTH() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);

        return dm.widthPixels;
    }

    int kdQueryAttrib_HEIGHT() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);

        return dm.heightPixels;
    }

    int kdQueryAttrib_DPI() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);

        // The cast binds to the sum, then integer division halves it. With xdpi 400.5 and ydpi
        // 401.5, the sum 802.0 becomes 802, and the result is 401.
        return (int) (dm.xdpi + dm.ydpi) / 2;
    }

    /**
     * Returns the safe area as {x, y, width, height} in pixels. With a 1080x2400 screen and insets
     * of top 80 and bottom 0, the result is {0, 80, 1080, 2320}.
     */
    int[] kdQueryAttrib_SAFEAREA() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);

        int[] safearea = {0, 0, dm.widthPixels, dm.heightPixels};

        try {
            safearea[0] += m_DisplayInsets.left;
            safearea[1] += m_DisplayInsets.top;
            safearea[2] -= m_DisplayInsets.left + m_DisplayInsets.right;
            safearea[3] -= m_DisplayInsets.top + m_DisplayInsets.bottom;
        } catch (Throwable exception) {
            // Fall back to an estimate based on the excess over a 16:9 aspect ratio.
            int numerator = 16;
            int denominator = 9;
            int longMetric = Math.max(dm.widthPixels, dm.heightPixels);
            int shortMetric = Math.min(dm.widthPixels, dm.heightPixels);
            // Excess of the long side over a 16:9 frame. For 1080x2400, 1080*16/9 is 1920, so the
            // difference is 480 and the offset is 120. In portrait that gives y 120 and height
            // 2400-240, which is 2160.
            int difference = Math.max(0, longMetric - shortMetric * numerator / denominator);
            int offset = difference / 4;

            if (dm.widthPixels > dm.heightPixels) {
                // landscape
                safearea[0] += offset;
                safearea[2] -= offset + offset;
            } else {
                // portrait
                safearea[1] += offset;
                safearea[3] -= offset + offset;
            }
        }

        return safearea;
    }


    private native void kdInitNative();
    private native void kdShutdownNative();
    private native int kdSetenvNative(String key, String value);
    private native void kdShowMessageNative(long data0, int button);
    private native int kdOpenAssetFd(String path, long[] descriptors);


    private boolean kdIsValidCountryCode(String country) {
        return country != null && country.length() == 2;
    }

    /**
     * Sends http(s) links to the Play Store or Amazon Appstore through market resolution, and any
     * other URL straight to a generic intent. Any exception during market setup falls back to the
     * generic open, so kdOpenURL_done is still reported.
     */
    void kdOpenURL(final long data0, String url, String market) {
        try {
            if (url.startsWith("http")) {
                if (url.contains("play.google.com")) {
                    kdOpenURL_market(data0, url, "Play Store");
                    return;
                }

                if (url.contains("amazon.com")) {
                    kdOpenURL_market(data0, url, "Amazon Appstore");
                    return;
                }
            }
        } catch (Exception exception) {
        }

        kdOpenURL_generic(data0, url);
    }

    /**
     * Resolves a store link to its final app-details URL by following HTTP redirects by hand. Each
     * 301 or 302 recurses with the Location header until a details URL or a non-redirect answer is
     * reached. Every branch ends in kdOpenURL_generic, which reports completion to native code.
     */
    private void kdOpenURL_market(final long data0, String url, String market) throws IOException {
        // Links already in app-details form open directly, without any network request.
        if (url.startsWith("http://play.google.com/store/apps/details?")
            ||
            url.startsWith("http://www.amazon.com/gp/mas/dl/android?")
            ||
            url.startsWith("https://play.google.com/store/apps/details?")
            ||
            url.startsWith("https://www.amazon.com/gp/mas/dl/android?")) {

            kdOpenURL_generic(data0, url);
            return;
        }

        // Redirects are followed here and not by HttpURLConnection, so that each hop is checked
        // against the details patterns above.
        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

        connection.setInstanceFollowRedirects(false);

        // The "contacting" toast is shown on the UI thread, except on Android 7.1 (N_MR1), where
        // it is skipped. This branch needs an Activity context.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.N_MR1) {
            Activity activity = getActivity();

            activity.runOnUiThread(() -> Toast.makeText(m_Context, String.format(KDUtils.getLocalized("contacting_%s"), market), Toast.LENGTH_SHORT).show());
        }

        // The response is read on a background thread, since network access on the main thread is
        // not allowed. If reading fails, the URL already reached is opened generically.
        AsyncTask.execute(() -> {
            String urlstr = connection.getURL().toString();

            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    urlstr = connection.getHeaderField("Location");
                    kdOpenURL_market(data0, urlstr, market);
                } else {
                    kdOpenURL_generic(data0, urlstr);
                }
            } catch (Throwable exception) {
                try {
                    kdOpenURL_generic(data0, urlstr);
                } catch (Throwable inner) {
                    connection.disconnect();
                    throw inner;
                }
            }

            connection.disconnect();
        });
    }

    /**
     * Starts the activity for the URL and reports 0 to native code on success. On any failure it
     * logs and reports 1, so the caller always gets exactly one result.
     */
    private void kdOpenURL_generic(final long data0, String urlstr) {
        try {
            m_Context.startActivity(KDUtils.intentForURL(m_Context, urlstr));
            kdOpenURL_done(data0, 0);
        } catch (Throwable exception) {
            exception.printStackTrace();
            kdOpenURL_done(data0,1);
        }
    }

    private native void kdOpenURL_done(long data0, int result);

    /**
     * Copies each bundle entry into the native environment as a string, skipping null values. When
     * the same key arrives from more than one bundle in init, each one is passed on in order.
     */
    void kdSetenvBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value == null) continue;

            String valuestr = value.toString();

            if (valuestr == null) continue;

            kdSetenvNative(key, valuestr);
        }
    }

    /**
     * Shows an alert with up to three buttons: buttons[0] is positive, [1] negative and [2]
     * neutral. Native code gets exactly one callback: the button index 0, 1 or 2, or -1 if the
     * dialog is dismissed without a button.
     */
    void kdShowMessage(String title, String message, String[] buttons, final long data0) {
        // The one-element array is a mutable flag shared by both lambdas, so whichever fires first
        // reports and the other does nothing.
        final boolean[] response = new boolean[1];

        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (response[0]) {
                return;
            }

            // Android's button ids are BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2 and BUTTON_NEUTRAL
            // -3, so -(button + 1) maps them to 0, 1 and 2. The flag is set before dismiss(), so
            // the dismiss listener triggered by it does not report -1 as well.
            kdShowMessageNative(data0, -(button + 1));
            response[0] = true;
            dialog.dismiss();
        };

        AlertDialog dialog = new AlertDialog.Builder(m_Context).create();

        dialog.setTitle(title);
        dialog.setMessage(message);
        // Covers closing without a button, such as back or an outside tap, which reports -1.
        dialog.setOnDismissListener(dismissed -> {
            if (response[0]) {
                return;
            }

            kdShowMessageNative(data0, -1);
            response[0] = true;
        });

        if (buttons != null) {
            if (buttons.length > 0) {
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttons[0], listener);
            }

            if (buttons.length > 1) {
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttons[1], listener);
            }

            if (buttons.length > 2) {
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttons[2], listener);
            }
        }

        dialog.show();

        // The window exists only after show(), so the fullscreen UI flags are applied last.
        Window window = Objects.requireNonNull(dialog.getWindow());

        KDUtils.setFullscreenUiVisibility(window, window.getDecorView(), null);
    }

    /**
     * True when the idle timer is active, meaning the keep-screen-on flag is not set.
     */
    boolean kdGetIdleTimerState() {
        return (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    }

    /**
     * disabled true clears the keep-screen-on flag so the screen may sleep; false sets the flag.
     */
    void kdSetIdleTimerState(boolean disabled) {
        if (disabled)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    boolean kdGetVibrateAvailability() {
        Vibrator vibrator = (Vibrator)m_Context.getSystemService(Context.VIBRATOR_SERVICE);

        return vibrator.hasVibrator();
    }

    KDNativeWindow kdCreateWindow(final long data0) {
        return new KDNativeWindow(m_Context, data0);
    }

    String kdQueryWebWindowVersion() throws Exception {
        // Throws NullPointerException when no current WebView package is reported.
        return Objects.requireNonNull(KDNativeWebWindow.Query.getCurrentWebViewPackage(m_Context)).versionName;
    }

    KDNativeWebWindow kdCreateWebWindow(final long data0) {
        return new KDNativeWebWindow(m_Context, data0);
    }

    KDNativeVideoWindow kdCreateVideoWindow(final long data0) {
        return new KDNativeVideoWindow(this, data0);
    }

    /**
     * Chooses the KDStore implementation by checking package-name markers in a fixed order. The
     * first marker found wins, and the class in the final else is used when none match.
     */
    KDNativeStore kdCreateStore(final long data0, String bundleID) throws Exception {
        KDNativeStore store;
        String packageName = m_Context.getPackageName();

        if (packageName.contains(".jinke"))
            store = new KDNativeStore(this, data0, com.g5e.jinke.KDStore.class);
        else if (packageName.contains(".amzn"))
            store = new KDNativeStore(this, data0, com.g5e.amazon.KDStore.class);
        else if (packageName.contains(".onestore"))
            store = new KDNativeStore(this, data0, com.g5e.onestore.KDStore.class);
        else if (packageName.contains(".samsung"))
            store = new KDNativeStore(this, data0, com.g5e.samsung.KDStore.class);
        else if (packageName.contains(".huawei"))
            store = new KDNativeStore(this, data0, com.g5e.huawei.KDStore.class);
        else if (packageName.contains(".rustore"))
            store = new KDNativeStore(this, data0, com.g5e.rustore.KDStore.class);
        else
            store = new KDNativeStore(this, data0, com.g5e.google.KDStore.class);

        return store;
    }

    KDNativeNotification kdCreateNotification(final long data0) {
        return new KDNativeNotification(m_Context, data0);
    }

    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Context);
    }

    String kdQueryNotificationLaunchTag() {
        return KDNativeNotification.queryLaunch(m_Context);
    }

    KDNativeDownload kdCreateDownload(String url, String path, boolean resume) {
        return KDNativeDownload.create(this, url, path, resume);
    }

    KDNativeDownload kdQueryDownload(String tag) {
        return KDNativeDownload.query(this, tag);
    }

    static Class<?> kdGetClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public native static void dispatchInvoke(long data0, long data1);
    public native static void dispatchMainAsync(Runnable runnable);
    public native static void dispatchMainPump();
    public native static void dispatchGlobalAsync(Runnable runnable);
    public native static void dispatchGlobalAfter(long milliseconds, Runnable runnable);
    /**
     * A Future that a permission callback completes. The result is 0 when
     * KDUtils.verifyPermissions accepts the grant results and -1 otherwise; it cannot be
     * cancelled.
     */
    static class FuturePermission implements Future<Integer>, ActivityCompat.OnRequestPermissionsResultCallback {
        private static int lastRequestCode = 0xc0de;
        /**
         * Each instance takes the next code from a shared static counter, so concurrent requests
         * can be told apart by requestCode.
         */
        final int requestCode = ++lastRequestCode;
        /**
         * volatile, so isDone() can read it without holding the monitor.
         */
        private volatile Integer mResult;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode) {
                return;
            }

            synchronized(this) {
                // The result is set under the monitor before notifyAll, so waiters in get() see it
                // when they wake.
                mResult = KDUtils.verifyPermissions(grantResults) ? 0 : -1;
                notifyAll();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation is not supported; it always returns false and the request keeps
            // running.
            return isCancelled();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mResult != null;
        }

        @Override
        public Integer get() throws InterruptedException, ExecutionException {
            // The wait loop handles spurious wakeups and blocks until the callback sets mResult.
            synchronized(this) {
                while (!isDone()) {
                    wait();
                }
            }

            return mResult;
        }

        @Override
        public Integer get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            synchronized(this) {
                while (!isDone()) {
                    // Waits for at most one timeout period. With a positive timeout, a
                    // still-pending result then throws TimeoutException. A timeout of 0 becomes
                    // wait(0), which waits without limit.
                    wait(unit.toMillis(timeout));

                    if (timeout > 0 && !isDone()) {
                        throw new TimeoutException();
                    }
                }
            }

            return mResult;
        }
    }
}
