// Stand-in for the Cronet engine (not served on a JVM): one request, done over
// java.net.HttpURLConnection on a background thread, with Cronet's callbacks posted to the caller's
// executor: onRedirectReceived, onResponseStarted, onReadCompleted per read(), then exactly one of
// onSucceeded, onFailed or onCanceled.
package org.chromium.net.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;

/**
 * No state checks guard the calls, so a second start, a read before onResponseStarted or a
 * followRedirect without a redirect is not rejected here, while Cronet throws
 * IllegalStateException.
 */
final class JavaUrlRequest extends ExperimentalUrlRequest {
    /** Blocking network work; daemon threads so a finished JVM does not wait on them. */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "JavaCronet");
        t.setDaemon(true);
        return t;
    });

    private interface Step {
        void run() throws Exception;
    }

    private final JavaUrlRequestBuilder mB;
    private String mUrl;
    private String mMethod;
    private String mRedirectUrl;
    /** The upload, read from the provider once so a redirect can send it again. */
    private byte[] mBody;
    private volatile HttpURLConnection mConn;
    private ReadableByteChannel mIn;
    private volatile JavaUrlResponseInfo mInfo;
    /** Set once the final callback is chosen; callbacks still queued after that are dropped. */
    private volatile boolean mDone;

    JavaUrlRequest(JavaUrlRequestBuilder builder) {
        mB = builder;
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
    }

    @Override
    public void start() {
        // The whole upload is read into memory before connecting and sent again after redirects,
        // so the provider is never asked to rewind, while Cronet streams the body and rewinds the
        // provider on a redirect.
        NETWORK.execute(() -> {
            try {
                if (mB.mUpload != null)
                    mBody = readUpload();
            } catch (Exception e) {
                fail(e);
                return;
            }
            connect();
        });
    }

    @Override
    public void followRedirect() {
        int status = mInfo.getHttpStatusCode();
        // As browsers do: 303 turns any method but HEAD into a bodiless GET, 301 and 302 turn POST into one.
        if (status == 303 && !"HEAD".equals(mMethod) || (status == 301 || status == 302) && "POST".equals(mMethod)) {
            mMethod = "GET";
            mBody = null;
        }
        mUrl = mRedirectUrl;
        mConn.disconnect();
        NETWORK.execute(this::connect);
    }

    @Override
    public void read(ByteBuffer buffer) {
        NETWORK.execute(() -> {
            try {
                // A buffer with no room left is not refused here, while Cronet throws
                // IllegalArgumentException for one.
                int n = mIn == null ? -1 : mIn.read(buffer);
                if (n < 0) {
                    if (finish())
                        mB.mExecutor.execute(() -> mB.mCallback.onSucceeded(this, mInfo));
                } else {
                    post(() -> mB.mCallback.onReadCompleted(this, mInfo, buffer));
                }
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    @Override
    public void cancel() {
        if (finish())
            mB.mExecutor.execute(() -> mB.mCallback.onCanceled(this, mInfo));
    }

    @Override
    public boolean isDone() {
        return mDone;
    }

    @Override
    public void getStatus(UrlRequest.StatusListener listener) {
        // Throws here, while Cronet reports the request's load status to the listener.
        throw new UnsupportedOperationException();
    }

    private void connect() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            mConn = conn;
            if (mDone)
                return;
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(mMethod);
            List<String> h = mB.mHeaders;
            for (int i = 0; i < h.size(); i += 2)
                conn.addRequestProperty(h.get(i), h.get(i + 1));
            if (mBody != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(mBody.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(mBody);
                }
            }
            JavaUrlResponseInfo info = new JavaUrlResponseInfo(mUrl, conn);
            mInfo = info;
            int status = info.getHttpStatusCode();
            String location = conn.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                String next = new URL(new URL(mUrl), location).toString();
                mRedirectUrl = next;
                post(() -> mB.mCallback.onRedirectReceived(this, info, next));
                return;
            }
            // Bodies of 4xx/5xx responses come from the error stream, which is null when empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            mIn = in == null ? null : Channels.newChannel(in);
            post(() -> mB.mCallback.onResponseStarted(this, info));
        } catch (Exception e) {
            fail(e);
        }
    }

    /** Asks the provider for chunks on its executor until getLength() bytes, or the final chunk, arrived. */
    private byte[] readUpload() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        UploadDataSink sink = new UploadDataSink() {
            @Override public void onReadSucceeded(boolean finalChunk) { results.add(finalChunk); }
            @Override public void onReadError(Exception e) { results.add(e); }
            @Override public void onRewindSucceeded() { throw new UnsupportedOperationException(); }
            @Override public void onRewindError(Exception e) { throw new UnsupportedOperationException(); }
        };
        long length = mB.mUpload.getLength();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (length < 0 || body.size() < length) {
            ByteBuffer buf = ByteBuffer.allocate(8192);
            mB.mUploadExecutor.execute(() -> {
                try {
                    mB.mUpload.read(sink, buf);
                } catch (Exception e) {
                    sink.onReadError(e);
                }
            });
            Object r = results.take();
            if (r instanceof Exception)
                throw (Exception) r;
            body.write(buf.array(), 0, buf.position());
            if (length < 0 && (Boolean) r)
                break;
        }
        mB.mUpload.close();
        return body.toByteArray();
    }

    /** Runs a non-final callback unless the request ended meanwhile; a callback that throws fails the request. */
    private void post(Step step) {
        mB.mExecutor.execute(() -> {
            if (mDone)
                return;
            try {
                step.run();
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    private void fail(Exception e) {
        if (finish())
            mB.mExecutor.execute(() -> mB.mCallback.onFailed(this, mInfo, new JavaCronetException(String.valueOf(e), e)));
    }

    /** True for the one caller that ends the request; closes the connection. */
    private boolean finish() {
        synchronized (this) {
            if (mDone)
                return false;
            mDone = true;
        }
        HttpURLConnection conn = mConn;
        if (conn != null)
            conn.disconnect();
        return true;
    }
}
