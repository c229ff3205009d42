/*
 * Drives the KDNativeContext that MainActivity keeps in m_NativeContext, the object the engine
 * calls into. Each test checks both its return values and the callbacks it makes, which the
 * enginestub Engine records by name. setUp resets that record and the static display-metrics
 * cache, fixes the default display at 480×800, and only then launches the activity and reads the
 * context by reflection, so every test starts from the same size. Tests cover languages and
 * country, display size and insets, URL opening, message boxes, permissions, dispatch sources and
 * device services. tearDown restores the process-wide default locales and clears the cache, since
 * both outlive a single test.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.RoundedCorner;
import android.view.RoundedCorners;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import enginestub.Engine;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The engine calls the KDNativeContext of the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NativeContextTest {
    /**
     * Captured when the test instance is built, before any test changes the defaults, so that
     * tearDown can put both back.
     */
    private final Locale savedLocale = Locale.getDefault();
    private final LocaleList savedLocales = LocaleList.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private KDNativeContext context;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Engine.reset();
        // Cleared before the display size is set, so that no size cached by an earlier test
        // survives into this one.
        KDUtils.invalidateDisplayMetrics(app);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(480);
        display.setRealHeight(800);
        controller = AppStartTest.launch(null).setup();
        activity = controller.get();
        // The field is read reflectively because the activity does not expose it.
        context = ReflectionHelpers.getField(activity, "m_NativeContext");
    }

    @After
    public void tearDown() {
        KDUtils.invalidateDisplayMetrics(app); // the cache is static: leave no size of this test's display behind
        LocaleList.setDefault(savedLocales);
        Locale.setDefault(savedLocale);
    }

    @Test
    public void languagesMatchManifestAndOverrideReachesNewActivities() throws Exception {
        // enumLanguages keeps the user's locales that a manifest language matches, in the user's
        // order. Here de-AT and ru have no match, and zh-TW fails because zh-CN implies Hans. With
        // no match at all, the manifest's first language, en-US, is returned.
        LocaleList.setDefault(LocaleList.forLanguageTags("zh-CN,de-AT,ru,fr-FR,zh-TW,en-US"));
        assertArrayEquals(new String[] {"zh-CN", "fr-FR", "en-US"}, context.enumLanguages());
        LocaleList.setDefault(LocaleList.forLanguageTags("ja-JP,de-AT"));
        assertArrayEquals("fallback: manifest's first", new String[] {"en-US"}, context.enumLanguages());
        assertEquals("zh-Hans-CN", KDNativeContext.addLikelySubtags("zh-CN"));

        // The override is stored where a MainActivity launched afterwards picks it up, so its
        // first configured locale is Germany. Passing null clears it.
        context.setPrimaryLanguageOverride("de-DE");
        assertEquals("de-DE", context.getPrimaryLanguageOverride());
        MainActivity next = AppStartTest.launch(null).setup().get();
        assertEquals(Locale.GERMANY, next.getResources().getConfiguration().getLocales().get(0));
        context.setPrimaryLanguageOverride(null);
        assertNull(context.getPrimaryLanguageOverride());

        // The SIM country comes first and is lower-cased. An empty SIM country falls back to the
        // network country. With a CDMA phone type the network country is not used and the answer
        // becomes "us".
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("DE");
        assertEquals("de", context.getUserCountry());
        shadowOf(tm).setSimCountryIso("");
        shadowOf(tm).setNetworkCountryIso("FR");
        assertEquals("fr", context.getUserCountry());
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("CDMA network country is not trusted", "us", context.getUserCountry());
    }

    @Test
    public void languageOverrideIsStoredBeforeAndroid13AndMigratedAfter() {
        // SDK_INT is lowered to 32 to take the pre-Android-13 path, which stores the tag under
        // KD_LOCALE in the default preferences. The finally block restores 35 even if an assertion
        // fails, since the field is static.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            KDNativeApplication.setLanguageOverride(app, "fr-FR");
            assertEquals("fr-FR", PreferenceManager.getDefaultSharedPreferences(app).getString("KD_LOCALE", null));
            assertEquals("fr-FR", KDNativeApplication.getLanguageOverride(app));
            Context french = KDNativeApplication.applyLanguageOverride(app);
            assertEquals(Locale.FRANCE, french.getResources().getConfiguration().getLocales().get(0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Checked before the first read on 35: the LocaleManager is still empty. The following
        // getLanguageOverride finds the preference, moves the value into LocaleManager and removes
        // the key, as the next three assertions show.
        assertTrue(app.getSystemService(android.app.LocaleManager.class).getApplicationLocales().isEmpty());
        assertEquals("fr-FR", KDNativeApplication.getLanguageOverride(app));
        assertFalse("moved out of preferences", PreferenceManager.getDefaultSharedPreferences(app).contains("KD_LOCALE"));
        assertEquals(LocaleList.forLanguageTags("fr-FR"), app.getSystemService(android.app.LocaleManager.class).getApplicationLocales());
    }

    @Test
    public void displaySizeFollowsOrientationAndSafeAreaFollowsInsets() {
        // With xdpi 300 and ydpi 200 the expected DPI is their mean, 250. Requesting landscape
        // swaps 480×800 to 800×480. The invalidation drops the size cached at launch.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(300);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setYdpi(200);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        KDUtils.invalidateDisplayMetrics(activity);
        assertEquals(800, context.kdQueryAttrib_WIDTH());
        assertEquals(480, context.kdQueryAttrib_HEIGHT());
        assertEquals(250, context.kdQueryAttrib_DPI());
        // No invalidation is needed here: the cached size follows the requested orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(480, context.kdQueryAttrib_WIDTH());

        // Reading the width fills the cache, and the number of kdDisplayChanged calls so far
        // becomes the baseline for the rest of the test.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        KDUtils.invalidateDisplayMetrics(activity);
        context.kdQueryAttrib_WIDTH();
        int changes = Engine.calls("kdDisplayChanged").size();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(600);
        // A configuration change with a new real width must report exactly one display change; an
        // identical second change reports none.
        controller.configurationChange(activity.getResources().getConfiguration());
        assertEquals(changes + 1, Engine.calls("kdDisplayChanged").size());
        assertEquals(600, context.kdQueryAttrib_WIDTH());
        controller.configurationChange(activity.getResources().getConfiguration());
        assertEquals("no change, no call", changes + 1, Engine.calls("kdDisplayChanged").size());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(480);
        // Portrait 480×800 with an 80 px cutout on top and a 40 px bottom-left corner gives {0,
        // 80, 480, 680}, read as left, top, width, height: 800 − 80 − 40 = 680. In landscape
        // 1000×480 the same corner narrows the left instead: {40, 80, 960, 400}, where 1000 − 40 =
        // 960 and 480 − 80 = 400.
        WindowInsets insets = new WindowInsets.Builder()
                .setRoundedCorners(new RoundedCorners(RoundedCorners.NO_ROUNDED_CORNERS)) // else the shared empty set is changed
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 80, 0, 0))
                .setRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, new RoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, 40, 40, 760))
                .build();
        View decor = activity.getWindow().getDecorView();
        // The view root's last insets are set to the same object that is then dispatched, so both
        // agree.
        ReflectionHelpers.setField(decor.getViewRootImpl(), "mLastWindowInsets", insets);
        decor.dispatchApplyWindowInsets(insets);
        assertArrayEquals(new int[] {0, 80, 480, 680}, context.kdQueryAttrib_SAFEAREA());
        // New insets report one display change; dispatching the same insets again reports none.
        assertEquals(changes + 2, Engine.calls("kdDisplayChanged").size());
        decor.dispatchApplyWindowInsets(insets);
        assertEquals(changes + 2, Engine.calls("kdDisplayChanged").size());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1000);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(480);
        decor.dispatchApplyWindowInsets(insets);
        assertArrayEquals("landscape: the corner narrows the left", new int[] {40, 80, 960, 400}, context.kdQueryAttrib_SAFEAREA());
    }

    @Test
    public void openURLStartsIntentsAndFollowsStoreLinks() throws Exception {
        // The intent built from the URL is started, and kdOpenURL_done gets the request id as a
        // long with 0 for success.
        context.kdOpenURL(5, "https://example.com/a?intent=android.intent.action.DIAL", null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.DIAL", started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        assertArrayEquals(new Object[] {5L, 0}, Engine.calls("kdOpenURL_done").get(0));

        String target = "https://play.google.com/store/apps/details?id=com.g5e.app";
        // The local server answers every request with a 302 to a Play Store page. A path naming
        // play.google.com makes the context show the "contacting_Play Store" toast and resolve the
        // redirect in the background, so the test waits for the second done call. The activity it
        // then starts carries the redirect target, not the local URL.
        HttpServer server = JobHost.localServer(exchange -> {
            exchange.getResponseHeaders().add("Location", target);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            context.kdOpenURL(6, "http://127.0.0.1:" + server.getAddress().getPort() + "/play.google.com/x", null);
            assertEquals("contacting_Play Store", ShadowToast.getTextOfLatestToast());
            JobHost.await(() -> Engine.calls("kdOpenURL_done").size() == 2);
        } finally {
            // Stopped in finally so the port is released even when a wait or assertion fails.
            server.stop(0);
        }
        assertArrayEquals(new Object[] {6L, 0}, Engine.calls("kdOpenURL_done").get(1));
        assertEquals(target, shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on, an intent that nothing handles fails to start, which
        // kdOpenURL_done reports as 1; checking is turned off again at once.
        shadowOf(app).checkActivities(true);
        context.kdOpenURL(7, "nothing:here", null);
        shadowOf(app).checkActivities(false);
        assertArrayEquals(new Object[] {7L, 1}, Engine.calls("kdOpenURL_done").get(2));
    }

    @Test
    public void messageBoxAnswersOnce() {
        // Buttons A, B and C map to indexes 0 to 2, so the neutral button reports 2. A dialog with
        // no buttons that is dismissed reports −1. Exactly two calls show that each dialog answers
        // once; the idle calls run the posted callbacks.
        context.kdShowMessage("Title", "Text", new String[] {"A", "B", "C"}, 9);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Text", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        context.kdShowMessage("T", "M", null, 10);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.calls("kdShowMessageNative").size());
        assertArrayEquals(new Object[] {9L, 2}, Engine.calls("kdShowMessageNative").get(0));
        assertArrayEquals(new Object[] {10L, -1}, Engine.calls("kdShowMessageNative").get(1));
    }

    /** Android's answer to the last permission request, delivered as ActivityThread delivers it. */
    private ShadowActivity.PermissionsRequest answer(int... grants) {
        // Packs the requested names and the given grants into the extras Android uses. It then
        // calls dispatchActivityResult with the "@android:requestPermissions:" who-string, which
        // Activity routes to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "test"));
        return request;
    }

    @Test
    public void permissionRequestsCompleteFromAndroidsAnswer() throws Exception {
        String camera = android.Manifest.permission.CAMERA;
        // On the main thread requestPermission returns false at once instead of waiting. The
        // request is still made once the looper idles, and here it is denied.
        assertFalse(context.checkPermission(camera));
        assertFalse("never blocks the main thread", context.requestPermission(camera));
        shadowOf(Looper.getMainLooper()).idle();
        int first = answer(PackageManager.PERMISSION_DENIED).requestCode;

        boolean[] granted = new boolean[1];
        // Off the main thread requestPermission blocks until Android answers. The test waits for a
        // new request code, grants and answers it, then joins with a 5 s limit.
        Thread engine = new Thread(() -> {
            try {
                granted[0] = context.requestPermission(camera);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        engine.start();
        JobHost.await(() -> shadowOf(activity).getLastRequestedPermission().requestCode != first);
        shadowOf(app).grantPermissions(camera);
        assertArrayEquals(new String[] {camera}, answer(PackageManager.PERMISSION_GRANTED).requestedPermissions);
        engine.join(5000);
        assertTrue(granted[0]);
        assertTrue(context.checkPermission(camera));

        // One of the two permissions is denied, so the combined future yields −1. Once it is done,
        // its listener is removed after the looper idles.
        Future<Integer> future = context.promisePermissions(new String[] {camera, "android.permission.RECORD_AUDIO"});
        shadowOf(Looper.getMainLooper()).idle();
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(-1, (int) future.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("listeners removed when done", context.onPermissionsResultListeners.isEmpty());
    }

    @Test
    public void futurePermissionIgnoresOtherRequestsAndTimesOut() throws Exception {
        // A result for another request code is ignored and leaves the future pending, so a 10 ms
        // get times out. An answer with empty arrays completes it with −1.
        KDNativeContext.FuturePermission future = new KDNativeContext.FuturePermission();
        future.onRequestPermissionsResult(future.requestCode + 1, new String[] {"p"}, new int[] {0});
        assertFalse(future.isDone());
        try {
            future.get(10, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
        future.onRequestPermissionsResult(future.requestCode, new String[0], new int[0]);
        assertEquals("no answer is not a grant", -1, (int) future.get(10, TimeUnit.MILLISECONDS));
    }

    @Test
    public void dispatchSourcesSignalTheEngineUntilCancelled() {
        ShadowChoreographer.setPaused(true); // frames come as time passes, not at once
        try {
            // One signal per frame: three 20 ms steps give three signals. After cancel and an
            // idle, 100 ms more add none.
            KDNativeDispatchSource link = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK);
            for (int i = 0; i < 3; i++)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertEquals(3, Engine.calls("kdDispatchSourceSignal").size());
            link.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            int frames = Engine.calls("kdDispatchSourceSignal").size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(frames, Engine.calls("kdDispatchSourceSignal").size());
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        // Baseline so that only the signals of the sources below are compared at the end.
        int frames = Engine.calls("kdDispatchSourceSignal").size();

        // The trim level is signalled while the source is live; after cancel, TRIM_MEMORY_COMPLETE
        // is not.
        KDNativeDispatchSource memory = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        memory.cancel();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);

        // Without ACCESS_NETWORK_STATE no source is created and null is returned.
        shadowOf(app).denyPermissions("android.permission.ACCESS_NETWORK_STATE");
        assertNull(context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS));
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        KDNativeDispatchSource network = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // onLost signals 0 and onAvailable 1. Cancelling unregisters the callback.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        network.cancel();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        // The first argument of each new signal, in order. The expected three values also show
        // that exactly one network callback was registered and that cancelled sources sent
        // nothing.
        Object[] signals = Engine.calls("kdDispatchSourceSignal").subList(frames, Engine.calls("kdDispatchSourceSignal").size())
                .stream().map(args -> args[0]).toArray();
        assertArrayEquals(new Object[] {(long) ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, 0L, 1L}, signals);
    }

    @Test
    public void deviceServicesAnswerWhatAndroidReports() throws Exception {
        // Engine.files supplies asset bytes by path: the descriptor's length and content match the
        // five bytes, and an unknown path throws FileNotFoundException, as does an absent file
        // URI.
        Engine.files.put("data/a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        AssetFileDescriptor asset = context.openAssetFd("data/a.txt");
        assertEquals(5, asset.getLength());
        try (InputStream in = asset.createInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            context.openAssetFd("missing");
            fail();
        } catch (FileNotFoundException expected) {
        }

        try {
            context.openContentFd("file:///absent", "r");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // beginOperation returns a held wake lock as its token, which endOperation releases.
        Object operation = context.beginOperation("download");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        context.endOperation(operation);
        assertFalse(((PowerManager.WakeLock) operation).isHeld());

        // Turning the idle timer off sets FLAG_KEEP_SCREEN_ON on the window; turning it on is read
        // back as true.
        context.kdSetIdleTimerState(false);
        assertFalse(context.kdGetIdleTimerState());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        context.kdSetIdleTimerState(true);
        assertTrue(context.kdGetIdleTimerState());

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(context.kdGetVibrateAvailability());
        shadowOf(vibrator).setHasVibrator(true);
        assertTrue(context.kdGetVibrateAvailability());

        // Chromebook detection rests on the org.chromium.arc system feature, and getUDID returns
        // ANDROID_ID as stored.
        assertFalse(KDUtils.isRunningOnChromebook(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature("org.chromium.arc", true);
        assertTrue(KDUtils.isRunningOnChromebook(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", KDUtils.getUDID(activity));
    }
}
