// Stand-in for the Cronet engine (not served on a JVM): engine builder; options are accepted and
// ignored, since java.net.HttpURLConnection does the requests.
package org.chromium.net.impl;

import java.util.Date;
import java.util.Set;

import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

/**
 * The user agent passed in is dropped along with every other option, while Cronet's Java engine
 * sends it with every request.
 */
final class JavaCronetEngineBuilder extends ICronetEngineBuilder {
    @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean sub, Date expiry) { return this; }
    @Override public ICronetEngineBuilder addQuicHint(String host, int port, int altPort) { return this; }
    @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
    @Override public ICronetEngineBuilder enableHttpCache(int mode, long maxSize) { return this; }
    @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return this; }
    @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
    @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
    @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return this; }
    @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
    @Override public ICronetEngineBuilder setStoragePath(String path) { return this; }
    @Override public ICronetEngineBuilder setUserAgent(String userAgent) { return this; }
    /**
     * Gives null, while Cronet's builder returns its default user-agent string.
     */
    @Override public String getDefaultUserAgent() { return null; }

    @Override
    public ExperimentalCronetEngine build() {
        return new JavaCronetEngine();
    }
}
