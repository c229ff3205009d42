/*
 * Runs one HTTP request on a shared Cronet engine and streams the response to native code through
 * JNI calls that carry a native state pointer. The caller adds headers and an optional body, then
 * calls buildAndStart(); init() must have built the engine first. Cronet callbacks and upload
 * reads run on KDNativeContext.dispatchGlobalAsync: the response start reports the status, each
 * filled buffer goes to native, and the success, failure or cancel callback ends with
 * nativeOnComplete. A delayed cancel 60 seconds after start bounds the request's life.
 */
package com.g5e;

import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/**
 * HTTP request backed by Cronet. One instance per request.
 * Callbacks are dispatched through KDNativeContext.dispatchGlobalAsync,
 * and response data is delivered to native code as it arrives.
 */
public final class KDNativeHttp extends UrlRequest.Callback {

    /**
     * Shared by every request and null until init(), so buildAndStart() before init() throws a
     * NullPointerException.
     */
    private static CronetEngine sEngine;

    public static void init(Context context) {
        sEngine = new CronetEngine.Builder(context)
                .enableHttp2(true)
                .enableBrotli(true)
                .build();
    }

    private final String mUrl;
    private final String mMethod;
    /**
     * Flat list of name, value pairs: even indexes hold names and odd ones values, which
     * addRequestHeader keeps in step.
     */
    private final List<String> mRequestHeaders = new ArrayList<>();
    private ByteBuffer mPostBuffer;

    private UrlRequest mRequest;
    private UrlResponseInfo mResponseInfo;

    private long mStatePtr; // native state pointer — set in buildAndStart, cleared after nativeOnComplete

    public KDNativeHttp(String url, String method) {
        mUrl    = url;
        mMethod = method;
    }

    public void addRequestHeader(String name, String value) {
        mRequestHeaders.add(name);
        mRequestHeaders.add(value);
    }

    public void setPostByteBuffer(ByteBuffer buf) {
        mPostBuffer = buf;
    }

    public void buildAndStart(long statePtr) {
        UrlRequest.Builder builder = sEngine.newUrlRequestBuilder(
                mUrl, this, KDNativeContext::dispatchGlobalAsync);
        builder.setHttpMethod(mMethod);

        // Steps by 2 to read each name with its value.
        for (int i = 0; i < mRequestHeaders.size(); i += 2)
            builder.addHeader(mRequestHeaders.get(i), mRequestHeaders.get(i + 1));

        // With no body set, the request is sent without an upload provider.
        if (mPostBuffer != null) {
            builder.setUploadDataProvider(
                    new PostUploadProvider(mPostBuffer),
                    KDNativeContext::dispatchGlobalAsync);
        }

        mRequest = builder.build();
        // Stored before start() so every callback sees the pointer.
        mStatePtr = statePtr;
        mRequest.start();

        // 60-second timeout; cancel() on a completed request is a no-op
        KDNativeContext.dispatchGlobalAfter(
                TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS),
                this::cancel);
    }

    private void finishAndClose(int error) {
        nativeOnComplete(mStatePtr, error);
        // Clearing mRequest makes a later cancel(), such as the 60-second timer, do nothing.
        mStatePtr = 0;
        mRequest  = null;
    }

    public void cancel() {
        if (mRequest != null) {
            mRequest.cancel();
            // Cronet then reports onCanceled, which ends the request with error 36.
            mRequest = null;
        }
    }

    public String getResponseHeader(String name) {
        if (mResponseInfo != null) {
            // Header names match case-insensitively and only the first value of the first match is
            // returned; before the response starts, or when the header is absent, the result is
            // null.
            for (Map.Entry<String, List<String>> h : mResponseInfo.getAllHeaders().entrySet()) {
                if (h.getKey().equalsIgnoreCase(name)) {
                    return h.getValue().get(0);
                }
            }
        }
        return null;
    }

    // =========================================================================
    // UrlRequest.Callback — dispatched via KDNativeContext.dispatchGlobalAsync
    // =========================================================================

    @Override
    public void onRedirectReceived(UrlRequest req, UrlResponseInfo info, String newUrl) {
        // Every redirect is followed; this callback applies no limit of its own.
        req.followRedirect();
    }

    @Override
    public void onResponseStarted(UrlRequest req, UrlResponseInfo info) {
        mResponseInfo = info;
        nativeOnResponseStarted(mStatePtr, info.getHttpStatusCode());
        // Asks Cronet to fill a 32 KiB direct buffer; onReadCompleted receives it once data
        // arrives.
        req.read(ByteBuffer.allocateDirect(32768));
    }

    @Override
    public void onReadCompleted(UrlRequest req, UrlResponseInfo info, ByteBuffer buf) {
        ((Buffer) buf).flip();
        int len = buf.remaining();
        if (len > 0) {
            // Data is delivered synchronously within this call.
            nativeOnReadCompleted(mStatePtr, buf, len);
        }
        // Reading continues with a fresh buffer until Cronet reports onSucceeded.
        req.read(ByteBuffer.allocateDirect(32768));
    }

    @Override
    public void onSucceeded(UrlRequest req, UrlResponseInfo info) {
        int status = info.getHttpStatusCode();
        // An HTTP error status still delivers its body but ends with error 24; for example, 404
        // gives 24 and 304 gives 0.
        finishAndClose(status >= 400 ? 24 : 0);
    }

    @Override
    public void onFailed(UrlRequest req, UrlResponseInfo info, CronetException err) {
        finishAndClose(18);
    }

    @Override
    public void onCanceled(UrlRequest req, UrlResponseInfo info) {
        finishAndClose(36);
    }

    // =========================================================================
    // Post body provider
    // =========================================================================

    private static class PostUploadProvider extends UploadDataProvider {
        /**
         * getLength() reports mBody.remaining() at the time of the call.
         */
        private final ByteBuffer mBody;

        PostUploadProvider(ByteBuffer body) { mBody = body; }

        @Override
        public long getLength() { return mBody.remaining(); }

        @Override
        public void read(UploadDataSink sink, ByteBuffer buf) {
            // Copies only what fits: with 100000 bytes left and 32768 free, n is 32768; the limit
            // is narrowed so put() moves exactly n bytes, then restored.
            int n = Math.min(mBody.remaining(), buf.remaining());
            if (n > 0) {
                int saved = mBody.limit();
                ((Buffer) mBody).limit(mBody.position() + n);
                buf.put(mBody);
                ((Buffer) mBody).limit(saved);
            }
            // false, since this is not a final-chunk signal: the body's length is already known
            // through getLength().
            sink.onReadSucceeded(false);
        }

        @Override
        public void rewind(UploadDataSink sink) {
            ((Buffer) mBody).position(0);
            sink.onRewindSucceeded();
        }
    }

    // =========================================================================
    // JNI
    // =========================================================================

    private static native void nativeOnResponseStarted(long statePtr, int status);
    private static native void nativeOnReadCompleted(long statePtr, ByteBuffer buf, int length);
    private static native void nativeOnComplete(long statePtr, int error);
}
