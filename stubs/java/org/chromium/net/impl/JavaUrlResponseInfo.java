// Stand-in for the Cronet engine (not served on a JVM): the status line and headers of a response
// that java.net.HttpURLConnection received.
package org.chromium.net.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.chromium.net.UrlResponseInfo;

final class JavaUrlResponseInfo extends UrlResponseInfo {
    private final String mUrl;
    private final int mStatus;
    private final String mStatusText;
    private final List<Map.Entry<String, String>> mHeaders = new ArrayList<>();

    JavaUrlResponseInfo(String url, HttpURLConnection conn) throws IOException {
        mUrl = url;
        mStatus = conn.getResponseCode();
        mStatusText = conn.getResponseMessage();
        // Field 0 is the status line, which has no name; the rest come in the order received.
        for (int i = 1; conn.getHeaderField(i) != null; i++)
            mHeaders.add(new AbstractMap.SimpleImmutableEntry<>(conn.getHeaderFieldKey(i), conn.getHeaderField(i)));
    }

    @Override public String getUrl() { return mUrl; }
    @Override public int getHttpStatusCode() { return mStatus; }
    @Override public String getHttpStatusText() { return mStatusText; }
    @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return mHeaders; }

    /** Names match whatever their case on the wire, e.g. get("Content-Length") finds "content-length". */
    @Override
    public Map<String, List<String>> getAllHeaders() {
        Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> h : mHeaders) {
            if (!map.containsKey(h.getKey()))
                map.put(h.getKey(), new ArrayList<String>());
            map.get(h.getKey()).add(h.getValue());
        }
        return map;
    }

    /**
     * These throw UnsupportedOperationException in this stub, and wasCached is always false;
     * Cronet's UrlResponseInfo reports the redirect chain, negotiated protocol, proxy server,
     * received byte count and whether the response came from its cache.
     */
    @Override public List<String> getUrlChain() { throw new UnsupportedOperationException(); }
    @Override public boolean wasCached() { return false; }
    @Override public String getNegotiatedProtocol() { throw new UnsupportedOperationException(); }
    @Override public String getProxyServer() { throw new UnsupportedOperationException(); }
    @Override public long getReceivedByteCount() { throw new UnsupportedOperationException(); }
}
