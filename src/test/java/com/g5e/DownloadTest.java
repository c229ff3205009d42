/*
 * Robolectric tests that drive the engine's download API (kdCreateDownload, kdQueryDownload,
 * Finish and Cancel) against a local HTTP server whose handler scripts each path. /file stalls
 * after 1000 bytes until the release latch opens, /rest answers with a partial 206, /gone with 416
 * and any other path with 404. Each test starts a fresh WorkManager and activity, and network()
 * switches the simulated connection between metered mobile and Wi-Fi. The tests cover progress and
 * request headers, waiting for Wi-Fi, resuming with Range, cancelling, failure codes, and the
 * answer drawn from a leftover file when WorkManager has no record.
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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import enginestub.Engine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The engine's kdCreateDownload runs KDDownloadWorker through the app's own WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 100,000 bytes of a repeating 0–255 ramp, so a dropped or misplaced range fails a
     * byte-for-byte comparison; HttpTest reuses it.
     */
    static final byte[] BODY = new byte[100_000];
    static {
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) i;
    }

    /** Range, X-A and X-B headers of the last request, by path. */
    final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Holds /file open after its first 1000 bytes; tearDown opens it so no handler is left waiting
     * up to 10 s.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    Activity activity;
    KDNativeContext ctx;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        server = JobHost.localServer(this::serve);
        // localServer binds to a free port, so base is read back from the bound address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // WorkManager is reset and started before the activity launches, as the manifest's
        // provider would do at process start.
        JobHost.startWorkManager();
        activity = AppStartTest.launch(null).setup().get();
        ctx = JobHost.nativeContext(activity);
        // Every test starts on metered mobile; downloads created with a last argument of false
        // must not run until network(true).
        network(false);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** The device's validated network: mobile (metered) or Wi-Fi; the change reaches network callbacks. */
    void network(boolean wifi) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Both the legacy active NetworkInfo and the active network's capabilities are replaced,
        // so code that reads either sees the same network type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Headers h = ex.getRequestHeaders();
        // Headers.get returns a list, or null when the header is absent, so "null [1] [a: b]"
        // means no Range, X-A "1" and X-B "a: b".
        seen.put(path, h.get("Range") + " " + h.get("X-A") + " " + h.get("X-B"));
        try (OutputStream out = ex.getResponseBody()) {
            if (path.equals("/file")) {
                // The full length is declared first, so the client knows the total before the body
                // stalls; the first test waits for GetBytesTotal to reach BODY.length while the
                // download is still running.
                ex.sendResponseHeaders(200, BODY.length);
                out.write(BODY, 0, 1000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 1000, BODY.length - 1000);
            } else if (path.equals("/rest")) {
                // 206 with the remaining 99,990 bytes, matching the 10-byte part the second test
                // writes first; the Range header is only recorded, not checked.
                ex.sendResponseHeaders(206, BODY.length - 10);
                out.write(BODY, 10, BODY.length - 10);
            } else {
                // -1 sends headers with no body; 416 is the standard status for a range the server
                // can't satisfy.
                ex.sendResponseHeaders(path.equals("/gone") ? 416 : 404, -1);
            }
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown as IOException, the only checked exception the
            // handler may throw.
            throw new IOException(e);
        }
    }

    @Test
    public void downloadReportsProgressCompletesAndFinishMovesIt() throws Exception {
        // The header string mixes CRLF and LF and holds a blank line, a line without a colon and
        // one with an empty name. Only X-A and X-B, each split at its first colon, must reach the
        // server, as the seen check confirms.
        KDNativeDownload d = ctx.kdCreateDownload(base + "/file", "X-A: 1\r\n\r\nno separator\n: no name\r\nX-B: a: b", true);
        // The download runs in a worker, so the test polls kdQueryDownload until the total is
        // known.
        JobHost.await(() -> ctx.kdQueryDownload(d.m_Uid).GetBytesTotal() == BODY.length);
        KDNativeDownload q = ctx.kdQueryDownload(d.m_Uid);
        assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, q.GetState());
        assertEquals(base + "/file", q.GetURL());
        assertEquals("null [1] [a: b]", seen.get("/file"));

        // Opening the latch lets /file send its remaining 99,000 bytes.
        release.countDown();
        JobHost.await(() -> ctx.kdQueryDownload(d.m_Uid).GetState() == KDNativeDownload.KD_DOWNLOAD_COMPLETED);
        q = ctx.kdQueryDownload(d.m_Uid);
        assertEquals(BODY.length, q.GetBytes());
        assertEquals(BODY.length, q.GetBytesTotal());
        assertNull(q.GetLocalizedError());

        File dst = new File(activity.getFilesDir(), "moved.bin");
        // Finish moves the finished file from its temporary place to the given path: the copy must
        // be intact and the source gone.
        q.Finish(dst.getPath());
        assertArrayEquals(BODY, Files.readAllBytes(dst.toPath()));
        assertFalse(temp(d).exists());
    }

    /**
     * Temporary files are named by the download's uid in the app's external files directory; the
     * tests plant and inspect parts there.
     */
    File temp(KDNativeDownload d) {
        return new File(activity.getExternalFilesDir(null), d.m_Uid);
    }

    int state(KDNativeDownload d) {
        return ctx.kdQueryDownload(d.m_Uid).GetState();
    }

    @Test
    public void waitsForUnmeteredNetworkThenResumesWithRangeOrDropsOn416() throws Exception {
        KDNativeDownload resumed = ctx.kdCreateDownload(base + "/rest", null, false);
        KDNativeDownload gone = ctx.kdCreateDownload(base + "/gone", null, false);
        KDNativeDownload cancelled = ctx.kdCreateDownload(base + "/never", null, false);
        KDNativeDownload whole = ctx.kdCreateDownload(base + "/file", null, false);
        // Port 1 on loopback refuses the connection; this download is created with true, so it
        // runs on mobile and must fail with the generic error.
        KDNativeDownload unreachable = ctx.kdCreateDownload("http://127.0.0.1:1/", null, true);
        // Parts left by an earlier run.
        for (KDNativeDownload d : Arrays.asList(resumed, gone, cancelled, whole))
            Files.write(temp(d).toPath(), Arrays.copyOf(BODY, 10));

        JobHost.await(() -> state(unreachable) == KDNativeDownload.KD_DOWNLOAD_FAILED);
        assertEquals("download_failed", ctx.kdQueryDownload(unreachable.m_Uid).GetLocalizedError());
        assertTrue("no download on a metered network", seen.isEmpty());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, state(resumed));

        // Cancel removes the part at once, before the state turns to failed, which the await then
        // waits for.
        cancelled.Cancel();
        assertFalse(temp(cancelled).exists());
        JobHost.await(() -> state(cancelled) == KDNativeDownload.KD_DOWNLOAD_FAILED);

        // The latch opens before Wi-Fi arrives because the server handles one exchange at a time;
        // a stalled /file would hold up the other requests.
        release.countDown();
        network(true);
        JobHost.await(() -> state(resumed) == KDNativeDownload.KD_DOWNLOAD_COMPLETED && state(gone) == KDNativeDownload.KD_DOWNLOAD_FAILED
                && state(whole) == KDNativeDownload.KD_DOWNLOAD_COMPLETED);
        // "bytes=10-" comes from the 10-byte part's length.
        assertEquals("[bytes=10-] null null", seen.get("/rest"));
        assertArrayEquals(BODY, Files.readAllBytes(temp(resumed).toPath()));
        assertEquals(BODY.length, ctx.kdQueryDownload(resumed.m_Uid).GetBytes());
        // A 200 to the range request: the whole body replaces the part.
        assertArrayEquals(BODY, Files.readAllBytes(temp(whole).toPath()));
        // A 416 deletes the part and reports a fetch error instead of the generic download_failed.
        assertEquals("download_failed_fetching_url", ctx.kdQueryDownload(gone.m_Uid).GetLocalizedError());
        assertFalse(temp(gone).exists());
        // The cancelled download never sent a request.
        assertFalse(seen.containsKey("/never"));
    }

    @Test
    public void withoutWorkInfoTheFileAloneAnswers() throws Exception {
        // A random uid has neither a WorkManager record nor a file.
        String uid = UUID.randomUUID().toString();
        try {
            ctx.kdQueryDownload(uid);
            fail("unknown download");
        } catch (KDNativeError e) {
            // The assertion fixes the error code for a uid with neither a record nor a file.
            assertEquals(24, e.getCode());
        }
        // A seven-byte file under that uid is enough: with no work info, the file's length serves
        // as both bytes and total, and the state reads as completed.
        Files.write(new File(activity.getExternalFilesDir(null), uid).toPath(), new byte[7]);
        KDNativeDownload d = ctx.kdQueryDownload(uid);
        assertEquals(KDNativeDownload.KD_DOWNLOAD_COMPLETED, d.GetState());
        assertEquals(7, d.GetBytes());
        assertEquals(7, d.GetBytesTotal());
        assertNull(d.GetURL());
        assertNull(d.GetLocalizedError());
    }
}
