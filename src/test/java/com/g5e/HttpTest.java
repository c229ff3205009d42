/*
 * Robolectric tests for KDNativeHttp, sending each request to a local server whose handler records
 * the method, the X-Game header and the body. The server answers /echo with BODY, /hang not at all
 * until released, and any other path with a 404. The engine side is the enginestub Engine: its
 * recorded nativeOnResponseStarted, nativeOnReadCompleted and nativeOnComplete calls are matched
 * to a request by the state value given to buildAndStart. The tests check that a POST and its
 * response arrive whole and in several chunks, and that a 404, a refused connection and a time-out
 * each complete exactly once with their own code.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import enginestub.Engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's HTTP requests through KDNativeHttp, over the Cronet provider. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    volatile String received;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        server = JobHost.localServer(this::serve);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        KDNativeHttp.init(AppStartTest.launch(null).setup().get());
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The whole request body is read here, so the record holds the full POST before any reply.
        received = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Game") + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try (OutputStream out = ex.getResponseBody()) {
            if (path.equals("/echo")) {
                ex.getResponseHeaders().add("X-Reply", "yes");
                ex.sendResponseHeaders(200, DownloadTest.BODY.length);
                out.write(DownloadTest.BODY);
            } else if (path.equals("/hang")) {
                // No headers are sent, so the client waits until the test fires its time-out by
                // hand; the latch only frees this thread at teardown.
                release.await(10, TimeUnit.SECONDS);
            } else {
                ex.sendResponseHeaders(404, 4);
                out.write("nope".getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The completion code the engine got for the request with this state pointer. */
    static int completion(long state) throws InterruptedException {
        // Waits until a completion with this state appears, then requires exactly one, so a second
        // completion fails the test.
        JobHost.await(() -> Engine.calls("nativeOnComplete").stream().anyMatch(c -> c[0].equals(state)));
        List<Object[]> calls = Engine.calls("nativeOnComplete");
        // Completions of other requests are dropped before counting.
        calls.removeIf(c -> !c[0].equals(state));
        assertEquals("completed once", 1, calls.size());
        // The second argument is the completion code; the first test expects 0 for a request that
        // succeeded.
        return (Integer) calls.get(0)[1];
    }

    @Test
    public void postReachesServerAndResponseReachesEngineInChunks() throws Exception {
        KDNativeHttp http = new KDNativeHttp(base + "/echo", "POST");
        http.addRequestHeader("X-Game", "1");
        // A direct buffer, flipped so that position 0 to limit 5 covers exactly "hello".
        ByteBuffer body = ByteBuffer.allocateDirect(5);
        body.put("hello".getBytes(StandardCharsets.UTF_8)).flip();
        http.setPostByteBuffer(body);
        // 7 is the state value the engine gets back in every callback for this request.
        http.buildAndStart(7);

        assertEquals(0, completion(7));
        assertEquals("POST 1 hello", received);
        // Arguments are the state, as the long 7L, and the HTTP status.
        assertArrayEquals(new Object[] {7L, 200}, Engine.calls("nativeOnResponseStarted").get(0));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        List<Object[]> chunks = Engine.calls("nativeOnReadCompleted");
        // Chunks are joined in call order; matching BODY shows none was lost or reordered.
        for (Object[] chunk : chunks)
            got.write((byte[]) chunk[1]);
        assertTrue("several chunks", chunks.size() > 1);
        assertArrayEquals(DownloadTest.BODY, got.toByteArray());
        // The server sent "X-Reply", so the lower-case lookup expects names to match regardless of
        // case.
        assertEquals("yes", http.getResponseHeader("x-reply"));
    }

    @Test
    public void errorStatusFailureAndTimeoutCompleteWithTheirCodes() throws Exception {
        new KDNativeHttp(base + "/missing", "GET").buildAndStart(1);
        assertEquals(24, completion(1));
        assertArrayEquals(new Object[] {1L, 404}, Engine.calls("nativeOnResponseStarted").get(0));

        // A refused connection fails at once: each completion must still carry its own state.
        for (long state = 100; state < 120; state++)
            new KDNativeHttp("http://127.0.0.1:1/", "GET").buildAndStart(state);
        for (long state = 100; state < 120; state++)
            assertEquals(18, completion(state));

        new KDNativeHttp(base + "/hang", "GET").buildAndStart(3);
        // One timer is recorded per request started so far, 1 + 20 before this one, so the /hang
        // request's timer sits at index 21.
        Object[] timeout = Engine.calls("dispatchGlobalAfter").get(21);
        assertEquals("60 s, in milliseconds", 60_000L, timeout[0]);
        ((Runnable) timeout[1]).run();  // the engine runs it when the time is up
        assertEquals(36, completion(3));
        // Only the 404 request ever got a response start; the refused and timed-out requests never
        // did.
        assertEquals(1, Engine.calls("nativeOnResponseStarted").size());
    }
}
