/*
 * Starts MainActivity under Robolectric with a chosen intent and checks the static Util calls the
 * engine makes: launch URL, orientation, custom tabs, sharing, clipboard, push data, install
 * referrer and dynamic shortcuts. startApp is shared with the other pgpl tests and returns the
 * native context that JobHost gives the engine. Results that go back to the engine are read from
 * Engine.calls, which setUp clears before each test. The referrer case installs a fake Play Store
 * package and binds ReferrerService in place of its service.
 */
package com.g5e.pgpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import androidx.browser.customtabs.CustomTabsIntent;

import com.g5e.JobHost;
import com.g5e.KDNativeContext;
import com.g5e.MainActivity;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import enginestub.Engine;

import java.util.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** The engine's pgpl.Util calls reach Android and the served install referrer and custom tabs libraries. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    /** Starts MainActivity as Android does with this intent; returns the KDNativeContext the engine is handed. */
    public static KDNativeContext startApp(Intent intent) throws Exception {
        // setClassName sends the intent to MainActivity explicitly, so its action and data arrive
        // as if the system had launched the app with it.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent.setClassName("com.g5e.app", MainActivity.class.getName())).setup().get();
        return JobHost.nativeContext(activity);
    }

    @Test
    public void engineCallsReachAndroid() throws Exception {
        KDNativeContext context = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/7")));
        Activity activity = context.getActivity();
        assertEquals("game://open/7", Util.GetLaunchURL(context));
        // Display rotation ROTATION_90 reads as DEVICE_ORIENTATION_LANDSCAPE_RIGHT.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Util.DEVICE_ORIENTATION_LANDSCAPE_RIGHT, Util.GetDeviceOrientation(context));

        Util.OpenURLInCustomTabs(context, "https://example.com/news");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/news", tab.getDataString());
        // The session extra shows that the intent was built as a custom tab, not as a plain view
        // intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        Util.ShareText(context, "join me", "Share via");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the ACTION_SEND intent that carries the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT));

        // Clipboard reads reply through ClipboardCallbak; the read before any set replies "".
        Util.GetClipboardText(context);
        Util.SetClipboardText(context, "code-123");
        Util.GetClipboardText(context);
        assertEquals("", Engine.calls("ClipboardCallbak").get(0)[0]);
        assertEquals("code-123", Engine.calls("ClipboardCallbak").get(1)[0]);

        // A push whose onStart is false is not forwarded; only the onStart push reaches
        // OnPushReceived, and its "u" value is kept as the last custom push data.
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"promo://late\",\"onStart\":false}"));
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"promo://7\",\"onStart\":true}"));
        assertEquals(1, Engine.calls("OnPushReceived").size());
        assertEquals("promo://7", Engine.calls("OnPushReceived").get(0)[0]);
        assertEquals("promo://7", Util.GetLastCustomPushData());
    }

    /** Play Store's install referrer service, as the served client binds it. */
    static class ReferrerService extends IGetInstallReferrerService.Stub {
        /**
         * How many referrer requests were answered; staying at 1 proves that the later retrieve
         * did not fetch again.
         */
        int calls;

        @Override
        public Bundle c(Bundle request) {
            ++calls;
            Bundle answer = new Bundle();
            // pgplReferrerId sits between other parameters and is percent-encoded, so reading it
            // needs both decoding and cutting at the next '&'.
            answer.putString("install_referrer", "utm_source=ads&pgplReferrerId=abc%2D42&utm_medium=cpc");
            return answer;
        }
    }

    @Test
    public void installReferrerFetchedOnceAndDecoded() throws Exception {
        KDNativeContext context = startApp(new Intent(Intent.ACTION_MAIN));
        Application app = context.getActivity().getApplication();
        SharedPreferences prefs = app.getSharedPreferences(Util.PGPL_PREFS, Context.MODE_PRIVATE);

        // No Play Store: nothing stored, so a later call tries again; no referrer reads as "".
        Util.RetrieveInstallReferrer(context);
        assertFalse(prefs.contains(Util.KEY_REFERRER));
        assertEquals("", Util.GetInstallReferrer(context));

        // The installed package, its service component and the bind action's intent filter
        // together let the referrer client find the Play Store service and bind to it.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName component = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        ReferrerService service = new ReferrerService();
        // Binding to that component hands back the stub, whose answer is then read by the client.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);

        Util.RetrieveInstallReferrer(context);
        // Idling delivers the connection, and the loop then waits up to 5 seconds for the
        // background write to the preferences.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !prefs.contains(Util.KEY_REFERRER); ++i)
            Thread.sleep(50);
        // Decoded, cut at the next parameter; the stored copy is blanked and not fetched again.
        assertEquals("abc-42", Util.GetInstallReferrer(context));
        assertEquals("", prefs.getString(Util.KEY_REFERRER, null));
        Util.RetrieveInstallReferrer(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.calls);
    }

    @Test
    public void shortcutsSkipWhatCannotOpen() throws Exception {
        KDNativeContext context = startApp(new Intent(Intent.ACTION_MAIN));
        Util.AddShortcuts(context, "[{'url':'https://a.com/news','title':'News','subtitle':'Today'},"
                + "{'url':'mailto:help@a.com','title':'Mail'},"
                + "{'url':'mailto:help@a.com','fallbackUrl':'https://a.com/help','title':'Help'},"
                + "{'url':'ftp://a.com/file','title':'Ftp'},"
                + "{'fallbackUrl':'http://a.com/shop','title':'Shop'},"
                + "{'url':'https://a.com/untitled'}]");
        ShortcutManager manager = context.getActivity().getSystemService(ShortcutManager.class);
        Set<String> shortcuts = new TreeSet<>();
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts())
            shortcuts.add(shortcut.getId() + " " + shortcut.getShortLabel() + " " + shortcut.getIntent().getDataString());
        // The TreeSet gives a fixed order; ids keep the entry's index in the array, so dropped
        // entries leave gaps, and a subtitle is joined to the title with a newline. Kept are
        // entries with a web URL, or with a web fallbackUrl when the url is mailto or missing; an
        // ftp url, a mailto url with no fallback and an entry with no title are dropped.
        assertEquals("[shortcut_0 News\nToday https://a.com/news, shortcut_2 Help https://a.com/help, shortcut_4 Shop http://a.com/shop]",
                shortcuts.toString());

        // Nothing usable, or no JSON array: the shortcuts stay as they were.
        Util.AddShortcuts(context, "[{'url':'ftp://a.com','title':'Ftp'}]");
        Util.AddShortcuts(context, "not json");
        assertEquals(3, manager.getDynamicShortcuts().size());
    }
}
