/*
 * Static helpers for the Robolectric tests: reading the activity's KDNativeContext by reflection,
 * restarting WorkManager and Firebase through their manifest providers, a polling wait on the main
 * looper, and a loopback HTTP server. Tests call startWorkManager before they launch the activity
 * that schedules work, and use await to wait for work done on other threads.
 */
package com.g5e;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host side shared by the jobs' tests: the engine's KDNativeContext, WorkManager and Firebase started as Android starts them. */
public final class JobHost {
    private JobHost() {}

    public static KDNativeContext nativeContext(Activity activity) throws Exception {
        // The field is read by reflection; field() turns off the access check first.
        return (KDNativeContext) field(KDNativeActivity.class, "m_NativeContext").get(activity);
    }

    /**
     * Android creates the manifest's androidx.startup provider, which initialises WorkManager from its
     * meta-data, in each new process before the app runs; Robolectric 4.18 creates no manifest providers
     * and keeps library singletons from earlier tests. So each test forgets those singletons, as a new
     * process would, and lets Android's provider start WorkManager as the manifest configures it.
     * Android names the app's default process after its package, which WorkManager checks before it runs
     * work; Robolectric leaves ApplicationInfo.processName null.
     */
    static void startWorkManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        // The singletons are cleared before setupContentProvider, whose initialisation would
        // otherwise find the previous test's objects.
        field(AppInitializer.class, "sInstance").set(null, null);
        field(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        // The delegate is static as well, so it is reset along with the instances.
        WorkManagerImpl.setDelegate(null);
        // The authority must match the manifest's provider entry for this package.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.g5e.app.androidx-startup");
    }

    /**
     * Starts Firebase as Android does for this app: the manifest's FirebaseInitProvider (options from
     * strings.xml), with the manifest's install-time permissions granted (Analytics, started once per
     * process, stays off without them). Crashlytics passes crashes on to the default handler Android
     * always has, and ends the process when there is none, as on a bare JVM. Robolectric binds services
     * with a null binder, which Android never does, and Firebase Sessions' SessionLifecycleService then
     * fails on a background thread as a crash that Crashlytics records; so the host refuses that bind,
     * a case Firebase handles.
     */
    public static void startFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SessionLifecycleService.class));
        // Set only when absent, so an existing handler stays; with this one, Crashlytics has a
        // handler to pass to, and the error is printed instead of ending the run.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // Cleared so the provider creates a new default app instead of finding one from an earlier
        // test.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /**
     * Runs the main looper, where WorkManager starts workers and times delayed work, until the condition
     * holds, for at most about 10 s. Robolectric's clock, which the app's instrumented code reads, is moved
     * on as real time passes, since WorkManager reads the real one.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, runs 10 ms of looper time and sleeps 10 ms of real time;
        // the 1000th failed check fails the test, after about 10 s.
        for (int i = 0; !condition.getAsBoolean(); i++, Thread.sleep(10)) {
            if (i == 1000)
                fail("timed out");
            // idleFor moves the Robolectric clock by the same 10 ms as the sleep, keeping it
            // roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** A server on this machine's loopback for the jobs that fetch over HTTP, started with one handler for every path. */
    public static HttpServer localServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the handler does its own routing.
        server.createContext("/", handler);
        // No executor is set, so every exchange runs on the server's single dispatcher thread; a
        // handler that blocks, like /file before release, holds up all other requests.
        server.start();
        return server;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds fields of that exact class only, whatever their access;
        // setAccessible lifts the Java access check.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
