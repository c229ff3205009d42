/*
 * Exercises the static KDUtils helpers under Robolectric against the real application: turning
 * URLs into launch intents, splitting mailto links into send intents, matching locales, reading
 * meta-data and round-tripping a parcelable through bytes. Each test builds its input, calls a
 * helper once per case and checks the intent fields or values that come back. Only the meta-data
 * test needs a launched MainActivity, whose package-manager entry it edits before any lookup.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that languages and URL opening rest on: URLs to intents, mailto parsing, locale matching, meta-data, parcels. */
@RunWith(RobolectricTestRunner.class)
public class KDUtilsTest {
    /**
     * Passed as the Context to every helper; in the meta-data test it stands for a context that is
     * not an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void intentForURLHonoursIntentParameterAndEmptyURL() {
        // The intent parameter sets the action and is cut out of the data URI while the other
        // parameters keep their order, whether it comes last or first. The helper must add
        // FLAG_ACTIVITY_NEW_TASK, since it is given a non-activity context.
        Intent intent = KDUtils.intentForURL(app, "https://a.example/p?x=1&intent=android.intent.action.DIAL");
        assertEquals("android.intent.action.DIAL", intent.getAction());
        assertEquals(Uri.parse("https://a.example/p?x=1"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        intent = KDUtils.intentForURL(app, "https://example.org/patch?intent=com.example.SHOW&id=13&lang=de");
        assertEquals("com.example.SHOW", intent.getAction());
        assertEquals(Uri.parse("https://example.org/patch?id=13&lang=de"), intent.getData());

        // An empty URL still yields a VIEW intent, but with no data.
        intent = KDUtils.intentForURL(app, "");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(intent.getData());
    }

    @Test
    public void mailtoBecomesSendWithHeadersAndRenderedHtml() {
        // The mailto address and the to parameter are joined with ", " into one EXTRA_EMAIL entry,
        // cc gets its own array, and the percent-encoded subject arrives decoded.
        Intent intent = KDUtils.intentForURL(app, "mailto:a@x.com?to=b@y.com&cc=c@z.com&subject=Hi%20there&body=Plain");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertArrayEquals(new String[] {"a@x.com, b@y.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@z.com"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi there", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Plain", intent.getStringExtra(Intent.EXTRA_TEXT));

        String html = "<html><b>Bold</b></html>";
        // An HTML body switches the type to text/html: the markup goes unchanged into
        // EXTRA_HTML_TEXT and its rendered text into EXTRA_TEXT, which is trimmed because
        // rendering may add whitespace.
        intent = KDUtils.intentForURL(app, "mailto:a@x.com?body=" + Uri.encode(html));
        assertEquals("text/html", intent.getType());
        assertEquals(html, intent.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertEquals("Bold", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // Without a body nothing is sent, so the link stays a VIEW of itself with no extras at
        // all.
        intent = KDUtils.intentForURL(app, "mailto:a@x.com?subject=S");
        assertEquals("no body: stays a VIEW of the mailto", Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("mailto:a@x.com?subject=S"), intent.getData());
        assertNull(intent.getExtras());
    }

    @Test
    public void localeMatchNeedsSameLanguageAndTheMatchsScriptAndCountry() {
        // Script is compared even where one side omits it: zh-CN matches zh-Hans-CN but not
        // zh-Hant-CN. A first locale with no country accepts any country of its language (en with
        // en-GB), while one with a country must match it (en-US against en-GB fails).
        assertTrue(KDUtils.Locale_match(Locale.forLanguageTag("zh-Hans-CN"), Locale.forLanguageTag("zh-CN")));
        assertFalse(KDUtils.Locale_match(Locale.forLanguageTag("zh-Hans-CN"), Locale.forLanguageTag("zh-Hant-CN")));
        assertFalse("zh implies Hans", KDUtils.Locale_match(Locale.forLanguageTag("zh"), Locale.forLanguageTag("zh-TW")));
        assertTrue(KDUtils.Locale_match(Locale.forLanguageTag("en"), Locale.forLanguageTag("en-GB")));
        assertFalse(KDUtils.Locale_match(Locale.forLanguageTag("en-US"), Locale.forLanguageTag("en-GB")));
        assertFalse(KDUtils.Locale_match(Locale.forLanguageTag("de"), Locale.forLanguageTag("fr")));
    }

    @Test
    public void metaDataComesFromActivityBeforeApplicationAndRawResources() throws Exception {
        // An activity is launched so that its ActivityInfo can be edited; addOrUpdateActivity
        // makes later meta-data lookups see the edited copy.
        MainActivity activity = AppStartTest.launch(null).setup().get();
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        info.metaData.putString("submod", "activity");
        // An int under KD_RAW names a raw resource; the last assertion shows that reading it as a
        // string returns that resource's text.
        info.metaData.putInt("KD_RAW", com.g5e.app.R.raw.keep_cronet_api);
        shadowOf(pm).addOrUpdateActivity(info);

        assertEquals("activity", KDUtils.getMetaDataString(activity, "submod"));
        // From the application context only application meta-data is read, where submod is
        // "google"; android.app.lib_name exists only on the activity, so it comes back null.
        assertEquals("google", KDUtils.getMetaDataString(app, "submod"));
        assertNull("activity meta-data needs an activity", KDUtils.getMetaDataString(app, "android.app.lib_name"));
        assertNull(KDUtils.getMetaDataString(activity, "absent"));
        assertTrue(KDUtils.getMetaDataString(activity, "KD_RAW").contains("tools:keep"));
    }

    @Test
    public void marshallRoundTrips() {
        // marshall writes the Rect into a byte array; unmarshall rebuilds an equal one through
        // Rect.CREATOR.
        byte[] bytes = KDUtils.marshall(new Rect(1, 2, 3, 4));
        assertEquals(new Rect(1, 2, 3, 4), KDUtils.unmarshall(bytes, Rect.CREATOR));
    }
}
