/*
 * Parses a mailto: string into a map of lowercase header names and decoded values, and writes the
 * map back out as a mailto query. KDUtils.intentForURL calls parse, copies the to, cc, subject and
 * body headers into intent extras, and may replace the body with putBody before rebuilding the URI
 * through toString.
 */
package com.g5e;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MailTo {
    public static final String MAILTO_SCHEME = "mailto:";
    private static final String TO = "to";
    private static final String BODY = "body";
    private static final String CC = "cc";
    private static final String SUBJECT = "subject";

    /**
     * A repeated header name keeps only its last value.
     */
    private final HashMap<String, String> mHeaders = new HashMap<String, String>();

    public static boolean isMailTo(String uri) {
        return (uri != null) && uri.startsWith(MAILTO_SCHEME);
    }

    public static MailTo parse(String url) throws ParseException {
        if (url == null) {
            throw new java.lang.NullPointerException();
        }

        if (!isMailTo(url)) {
            throw new ParseException("Not a mailto scheme");
        }

        // Parsing the remainder as a URI puts the addresses in its path and the headers in its
        // query.
        String emailPath = url.substring(MAILTO_SCHEME.length());
        Uri email = Uri.parse(emailPath);
        MailTo m = new MailTo();
        String query = email.getEncodedQuery();
        if (query != null) {
            String[] queries = query.split("&");
            for (String q : queries) {
                // A part with no '=' stores a null value. With "a=b=c" only "b" is kept. A bare
                // "=" splits to an empty array and is skipped.
                String[] nameval = q.split("=");
                if (nameval.length == 0) {
                    continue;
                }

                m.mHeaders.put(Uri.decode(nameval[0]).toLowerCase(Locale.ROOT),
                        nameval.length > 1 ? Uri.decode(nameval[1]) : null);
            }
        }

        String path = email.getPath();
        if (path != null) {
            String oldTo = m.getTo();
            // Path addresses come first, so "mailto:a@x?to=b@y" gives "a@x, b@y".
            String to = (oldTo != null) ? path + ", " + oldTo : path;
            m.mHeaders.put(TO, to);
        }
        return m;
    }

    public String getTo() {
        return mHeaders.get(TO);
    }

    public String getCc() {
        return mHeaders.get(CC);
    }

    public String getSubject() {
        return mHeaders.get(SUBJECT);
    }

    public String getBody() {
        return mHeaders.get(BODY);
    }

    public void putBody(String body) {
    	mHeaders.put(BODY, body);
    }
    
    /**
     * Returns the live map, so changes made through it alter this object.
     */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String toString() {
        // Every header, addresses included, goes into the query in HashMap order, and each one
        // ends with '&'.
        StringBuilder sb = new StringBuilder("mailto:?");

        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            sb.append(Uri.encode(header.getKey()));
            if (header.getValue() != null) {
                sb.append('=');
                sb.append(Uri.encode(header.getValue()));
            }
            sb.append('&');
        }

        return sb.toString();
    }

    private MailTo() {
    }
}
