/*
 * Checks that AdjustBloatware and FirebaseBloatware carry the engine's purchases, reports, ad
 * revenue and deep links out to the two analytics SDKs. Adjust's network traffic never leaves the
 * process: AdjustServer is installed as the SDK's connection provider and records each decoded
 * request body in the shared received list. sent() and assertFields() then search that list.
 * Before each test, setUp resets the engine stub, empties received, starts Firebase and launches
 * the app with a deep link, so that launch link is expected among Adjust's clicks. Firebase events
 * are observed through a measurement event listener that keeps only the app's own events.
 */
package com.g5e.xpromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adjust.sdk.AdjustFactory;
import com.g5e.JobHost;
import com.g5e.KDNativeContext;
import com.g5e.pgpl.UtilTest;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import enginestub.Engine;

import java.io.*;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.*;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's reports, purchases, ad revenue and deep links reach the served Adjust and Firebase Analytics. */
@RunWith(RobolectricTestRunner.class)
public class BloatwareTest {
    /** The packages Adjust's servers received: "path?form". */
    static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /** Adjust's servers, through the SDK's connection provider: each package is kept and answered with an adid. */
    static class AdjustServer extends HttpsURLConnection {
        /**
         * Collects whatever the SDK writes as the request body; nothing reaches received until
         * disconnect() turns it into a record.
         */
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        AdjustServer(URL url) {
            super(url);
        }

        @Override public OutputStream getOutputStream() { return body; }
        @Override public int getResponseCode() { return 200; }
        /**
         * Every request gets the same JSON answer with an adid, which is why "adid-7" is later
         * expected as the engine's setAdID argument.
         */
        @Override public InputStream getInputStream() { return new ByteArrayInputStream("{\"adid\":\"adid-7\"}".getBytes()); }
        /**
         * Form bodies are URL-encoded with '+' for a space, so '+' is replaced before Uri.decode;
         * the record is the path, "?", then the decoded fields, e.g.
         * "/event?...&event_token=reportToken7&...".
         */
        @Override public void disconnect() { received.add(url.getPath() + "?" + Uri.decode(body.toString().replace('+', ' '))); }
        @Override public void connect() {}
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }

    /** The first package sent to this path with this field, or "" for none. */
    private static String sent(String path, String field) {
        // Iterates over a snapshot because SDK threads may append to the synchronized list
        // meanwhile. Each form is wrapped in '&' on both sides so a field matches only as a whole
        // key=value pair, whether it is first, middle or last: "event_token=reportToken7" does not
        // match "event_token=reportToken70".
        for (String form : received.toArray(new String[0]))
            if (form.startsWith(path + "?") && ("&" + form.substring(path.length() + 1) + "&").contains("&" + field + "&"))
                return "&" + form.substring(path.length() + 1) + "&";
        // The await conditions treat "" as not sent yet, and assertFields on "" fails and names
        // the missing field.
        return "";
    }

    /**
     * Expects the '&'-wrapped form returned by sent(), so each field must match a whole decoded
     * pair, JSON values included.
     */
    private static void assertFields(String form, String... fields) {
        for (String field : fields)
            assertTrue(field + " in " + form, form.contains("&" + field + "&"));
    }

    private KDNativeContext context;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        received.clear();
        JobHost.startFirebase();
        // Launched by a deep link.
        context = UtilTest.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("game://promo/1")));
        activity = context.getActivity();
    }

    @Test
    public void adjustGetsPurchasesReportsAndDeepLinks() throws Exception {
        // Set before AdjustBloatware is built, so the SDK's first requests already go to
        // AdjustServer.
        AdjustFactory.setHttpsURLConnectionProvider(AdjustServer::new);
        // The map sends report id "7" to event token "reportToken7"; purchases use
        // "purchaseToken1", and "udid-1" comes back as a callback parameter.
        AdjustBloatware adjust = new AdjustBloatware("abcdefghijkl", true, "udid-1", "purchaseToken1",
                Collections.singletonMap("7", "reportToken7"), context);
        adjust.onInitialize(activity);
        adjust.onResume();
        adjust.getAdIDAsync();
        adjust.onPurchaseEx("order-1", "GPA.1234", "play-token", 1999);
        adjust.trackAdRevenue("applovin_max_sdk", 0.25, "EUR", "AppLovin", "banner", "shop");
        // Report "7" has a token in the map and must appear as an /event; "8" has none, and the
        // await only waits for the mapped one.
        adjust.onReport("7", "any", new String[0]);
        adjust.onReport("8", "any", new String[0]);
        // A deep link that arrives after start must still become an sdk_click, so AdjustBloatware
        // has to be registered as a new-intent listener until onShutdown.
        context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://later")));

        // Polls until the report event, the later click, the ad revenue and the adid from
        // getAdIDAsync have all arrived, since the SDK sends on its own threads.
        JobHost.await(() -> !sent("/event", "event_token=reportToken7").isEmpty() && !sent("/sdk_click", "deeplink=game://later").isEmpty()
                && !sent("/ad_revenue", "source=applovin_max_sdk").isEmpty() && !Engine.calls("setAdID").isEmpty());
        assertEquals("adid-7", Engine.calls("setAdID").get(0)[0]);
        // The 1999 passed to onPurchaseEx arrives as revenue=19.99000 in USD, i.e. divided by 100;
        // "order-1" serves as both order and deduplication id.
        assertFields(sent("/event", "event_token=purchaseToken1"), "revenue=19.99000", "currency=USD",
                "order_id=order-1", "deduplication_id=order-1", "callback_params={\"udid\":\"udid-1\"}",
                "partner_params={\"pp_transaction_id\":\"order-1\",\"pp_purchase_id\":\"GPA.1234\",\"pp_payment_method\":\"play-token\",\"pp_is_webshop\":\"0\"}");
        assertFields(sent("/ad_revenue", "source=applovin_max_sdk"), "revenue=0.25", "currency=EUR",
                "ad_revenue_network=AppLovin", "ad_revenue_unit=banner", "ad_revenue_placement=shop");
        // The launch link from setUp is sent as a click with source=deeplink, not only links
        // arriving later.
        assertFields(sent("/sdk_click", "deeplink=game://promo/1"), "source=deeplink");
        adjust.onShutdown();
        // Shutdown must unregister the listener, or later intents would still reach a stopped
        // instance.
        assertFalse(context.onNewIntentListeners.contains(adjust));
    }

    @Test
    public void firebaseGetsReportsAndLevelUps() throws Exception {
        // Keys are report ids and values are Firebase event names; id "9" is deliberately
        // unmapped.
        Map<String, String> events = new HashMap<>();
        events.put("3", "tutorial_complete");
        events.put("4", "shop_opened");
        FirebaseBloatware firebase = new FirebaseBloatware(events);
        firebase.onInitialize(activity);
        List<String> logged = Collections.synchronizedList(new ArrayList<>());
        // Only the app's events: Firebase's own session and screen events ("auto") come and go with the activity.
        AppMeasurementSdk.getInstance(activity).registerOnMeasurementEventListener((origin, name, params, time) -> {
            // Records the event name, with "=level" appended when the event carries a level, so
            // the level can be compared in the final list.
            if ("app".equals(origin))
                logged.add(name + (params.containsKey("level") ? "=" + params.getLong("level") : ""));
        });

        firebase.onReport("3", "report", new String[0]);
        // A mapped id with "inc_level" logs its mapped event and also level_up, with the second
        // argument as level: this one call yields "shop_opened" and "level_up=5".
        firebase.onReport("4", "inc_level", new String[] {"x", "5"});
        // An unmapped id with no level argument logs nothing; the final list proves no fourth
        // event.
        firebase.onReport("9", "inc_level", new String[] {"x"});
        try {
            // A level that does not parse is not swallowed: NumberFormatException propagates out
            // of onReport.
            firebase.onReport("9", "inc_level", new String[] {"x", "five"});
            fail("a level that is no number reaches the engine as an exception");
        } catch (NumberFormatException expected) {
        }
        // Waits for the three expected events, then sleeps briefly so that any unexpected extra
        // event would also land before the exact comparison.
        JobHost.await(() -> logged.size() >= 3);
        Thread.sleep(200);
        assertEquals(Arrays.asList("tutorial_complete", "shop_opened", "level_up=5"), logged);
    }
}
