// Stand-in for the Cronet engine (not served on a JVM): collects what a request needs before
// java.net.HttpURLConnection sends it.
package org.chromium.net.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

final class JavaUrlRequestBuilder extends ExperimentalUrlRequest.Builder {
    final String mUrl;
    final UrlRequest.Callback mCallback;
    final Executor mExecutor;
    String mMethod = "GET";
    /** Names at even indexes, values at odd ones. */
    final List<String> mHeaders = new ArrayList<>();
    UploadDataProvider mUpload;
    Executor mUploadExecutor;

    JavaUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        mUrl = url;
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
        mMethod = method;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder addHeader(String name, String value) {
        mHeaders.add(name);
        mHeaders.add(value);
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
        mUpload = provider;
        mUploadExecutor = executor;
        return this;
    }

    @Override
    public ExperimentalUrlRequest build() {
        return new JavaUrlRequest(this);
    }

    /**
     * These three only return the builder in this stub; Cronet uses them to bypass its cache, set
     * the request priority and permit executors that run callbacks inline.
     */
    @Override public ExperimentalUrlRequest.Builder disableCache() { return this; }
    @Override public ExperimentalUrlRequest.Builder setPriority(int priority) { return this; }
    @Override public ExperimentalUrlRequest.Builder allowDirectExecutor() { return this; }
}
