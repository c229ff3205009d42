/*
 * Tests the smaller components that connect the engine to Android. Deep links reach handleOpenURL
 * through URLHandler until shutdown. IsolatedHelperService's binder must work across a process
 * boundary, and package removals must become uninstall reports. The data file provider must open
 * only files inside the files directory, and only for reading. An install referrer broadcast must
 * be fanned out to forwarded receivers, and Platform's identifier and time zone getters are
 * checked. Each test starts from a reset engine stub and a cleared Huawei advertising id.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.g5e.JobHost;
import com.g5e.MainActivity;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import enginestub.Engine;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Deep links, the helper service, the data file provider, broadcast fan-out, identifiers. */
@RunWith(RobolectricTestRunner.class)
public class XpromoComponentsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Engine.reset();
        // The stub advertising id is static, so it is cleared before each test; otherwise
        // platformIdentifiers could see an id from an earlier run.
        AdvertisingIdClient.id = null;
    }

    @Test
    public void deepLinksReachHandleOpenURL() throws Exception {
        // The launch link carries a query, which must reach the engine unchanged.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?level=3")).setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The handler is created after the activity is already running, yet the launch link is
        // still expected, so onInitialize reads the current intent.
        URLHandler handler = new URLHandler(JobHost.nativeContext(controller.get()));
        handler.onInitialize(controller.get());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://later")));
        // An intent without data produces no call, and neither does the link after onShutdown, so
        // exactly two URLs are recorded.
        controller.newIntent(new Intent("no.data"));
        handler.onShutdown();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://after-shutdown")));
        List<Object[]> urls = Engine.calls("handleOpenURL");
        assertEquals(2, urls.size());
        assertEquals("game://open?level=3", urls.get(0)[0]);
        assertEquals("game://later", urls.get(1)[0]);
    }

    /** A binder as another process holds it: no local interface, every call goes through transact. */
    private static IBinder remote(IBinder binder) {
        // Returning null from queryLocalInterface makes Stub.asInterface wrap the binder in its
        // Proxy, so calls are parcelled through transact as they would be from another process;
        // all other methods go to the real binder.
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
    }

    @Test
    public void helperServiceBinderAndUninstallReachEngine() throws Exception {
        // The stub engine answers getPlaygroundJson with this JSON; its id, pg-7, must later
        // appear in the uninstall report.
        Engine.answers.put("getPlaygroundJson", "{\"id\":\"pg-7\"}");
        ServiceController<IsolatedHelperService> controller = Robolectric.buildService(IsolatedHelperService.class).create();
        IsolatedHelperService service = controller.get();
        // Creating the service must already start the engine side.
        assertTrue(Engine.names().contains("nativeCreate"));
        IBinder binder = service.onBind(new Intent("com.g5e.xpromo.IHelperService"));
        // Within the same process asInterface returns the binder itself, without a proxy.
        assertSame(binder, IHelperService.Stub.asInterface(binder));
        IHelperService client = IHelperService.Stub.asInterface(remote(binder));
        assertEquals("Proxy", client.getClass().getSimpleName());
        assertEquals("{\"id\":\"pg-7\"}", client.getPlaygroundJson());
        // sendReport returns true and passes both strings to the engine unchanged.
        assertTrue(client.sendReport("cmd", "{}"));
        assertEquals("cmd", Engine.calls("sendReport").get(0)[0]);
        assertEquals("{}", Engine.calls("sendReport").get(0)[1]);

        Intent removed = new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.other.game"));
        // Enqueuing must schedule a job for IsolatedHelperService under JOB_ID; the work itself is
        // then run by calling onHandleWork directly.
        IsolatedHelperService.enqueueWork(app, removed);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(IsolatedHelperService.JOB_ID);
        assertEquals(IsolatedHelperService.class.getName(), job.getService().getClassName());
        service.onHandleWork(removed);
        // Only a full removal produces a report: after the added package there are still just two,
        // the earlier "cmd" and one uninstall report.
        service.onHandleWork(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x")));
        List<Object[]> reports = Engine.calls("sendReport");
        assertEquals(2, reports.size());
        assertEquals("com.g5e.uninstalltracker", reports.get(1)[0]);
        // The report is a bracketed GMT timestamp followed by uninstall_android with the removed
        // package, "com.g5e.app" and the playground id, ending in a newline.
        assertTrue((String) reports.get(1)[1], ((String) reports.get(1)[1]).matches(
                "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d GMT\\] uninstall_android\\('com.other.game', 'com.g5e.app', 'pg-7'\\)\n"));
        try {
            // The assertion after the catch shows that nativeDestroy is recorded before the
            // failing exit step.
            controller.destroy();
        } catch (NoSuchMethodError exitNotAvailable) {
            // System.runFinalizersOnExit, on the way to System.exit, is gone from Java 17.
        }
        assertTrue(Engine.names().contains("nativeDestroy"));
    }

    @Test
    public void dataFileProviderOpensFilesReadOnlyOnly() throws Exception {
        File file = new File(app.getFilesDir(), "saves/slot.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "saved".getBytes(StandardCharsets.UTF_8));
        // This sibling directory's path begins with the same characters as the files directory,
        // yet reaching it through ".." must still be refused.
        File sibling = new File(app.getFilesDir().getParentFile(), "files2/secret.txt");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = app.getContentResolver();
        String base = "content://com.g5e.app.datafiles";
        // Paths after the authority are taken relative to the files directory, and "r" is allowed.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(Uri.parse(base + "/saves/slot.bin"), "r"))) {
            assertEquals("saved", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Both write modes and both paths escaping through ".." must be rejected with
        // IllegalArgumentException.
        for (String[] refused : new String[][] {{"/saves/slot.bin", "rw"}, {"/saves/slot.bin", "w"},
                {"/../shared_prefs/x.xml", "r"}, {"/../files2/secret.txt", "r"}}) {
            try {
                resolver.openFileDescriptor(Uri.parse(base + refused[0]), refused[1]).close();
                fail(refused[0] + " opened with " + refused[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void installReferrerReachesForwardedReceivers() {
        // A new process, as Android's broadcast would start: Adjust not yet started by another test
        ReflectionHelpers.setStaticField(com.adjust.sdk.Adjust.class, "defaultInstance", null);
        // Adjust's preferences singleton is cleared as well, loaded by name through
        // ReflectionHelpers.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.adjust.sdk.SharedPreferencesManager"), "defaultInstance", null);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        // Receivers run on the main looper, so it is idled before the stored preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        // com.adjust.sdk.AdjustReferrerReceiver, named by forward.adjust, stores what it received
        String stored = app.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getString("raw_referrers", "");
        // The stored value must contain the raw referrer as a quoted string.
        assertTrue(stored, stored.contains("\"utm_source=store\""));
    }

    @Test
    public void platformIdentifiers() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Platform.getAndroidID(app));
        // With no "advertising_id" setting the Amazon id is null; once the setting is written it
        // is returned.
        assertNull(Platform.getAmazonAdvertisingID(app));
        Settings.Secure.putString(resolver, "advertising_id", "amzn-ad-id");
        assertEquals("amzn-ad-id", Platform.getAmazonAdvertisingID(app));
        // The Huawei getter returns whatever the stub client holds.
        AdvertisingIdClient.id = "hw-ad-id";
        assertEquals("hw-ad-id", Platform.getHuaweiAdvertisingID(app));
        // Off the main thread, as the call requires; Google Play services is absent here
        FutureTask<String> googleId = new FutureTask<>(() -> Platform.getGoogleAdvertisingID(app));
        new Thread(googleId).start();
        try {
            // The wait is bounded; the failure arrives wrapped in ExecutionException, whose cause
            // is checked by its simple name.
            googleId.get(10, TimeUnit.SECONDS);
            fail("no Play services");
        } catch (ExecutionException expected) {
            assertEquals("GooglePlayServicesNotAvailableException", expected.getCause().getClass().getSimpleName());
        }
        // The default time zone is global, so it is saved and restored in finally to keep other
        // tests unaffected.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata is UTC+5:30, yet the offset comes back as 5, so only whole hours are
            // reported.
            assertEquals(5, Platform.getTimezoneOffset());
            assertEquals("Asia/Kolkata", Platform.getTimezoneName());
        } finally {
            TimeZone.setDefault(saved);
        }
        assertEquals("00000000-0000-0000-0000-000000000000", Platform.getG5TrackerID(app));
    }
}
