// Stand-in for the Cronet engine (not served on a JVM): makes URL requests that java.net.HttpURLConnection
// performs; nothing else of the engine is available.
package org.chromium.net.impl;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.Executor;

import org.chromium.net.ApiVersion;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UrlRequest;

/**
 * openConnection throws here, while Cronet's own Java engine opens the URL through java.net
 * instead.
 */
final class JavaCronetEngine extends ExperimentalCronetEngine {
    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new JavaUrlRequestBuilder(url, callback, executor);
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + ApiVersion.getCronetVersion();
    }

    @Override public void shutdown() {}
    @Override public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) { throw new UnsupportedOperationException(); }
    @Override public void startNetLogToFile(String fileName, boolean logAll) { throw new UnsupportedOperationException(); }
    @Override public void stopNetLog() { throw new UnsupportedOperationException(); }
    @Override public byte[] getGlobalMetricsDeltas() { throw new UnsupportedOperationException(); }
    @Override public URLConnection openConnection(URL url) { throw new UnsupportedOperationException(); }
    @Override public URLStreamHandlerFactory createURLStreamHandlerFactory() { throw new UnsupportedOperationException(); }
}
