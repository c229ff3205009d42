/*
 * Wraps one image URL: create checks it, start runs a blocking fetch and decode on an executor the
 * caller supplies, and the outcome, a Bitmap or an exception, completes a one-shot task. The task
 * carries the result, so callers attach listeners or a time-out to getTask() and call close to
 * interrupt a fetch they no longer want. The task can complete only once, so each object serves a
 * single start.
 */
package com.g5e.xpromo.messaging.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads one image for a notification and decodes it into a Bitmap.
 */
public class ImageDownload {
    private final URL url;
    private final TaskCompletionSource<Bitmap> result = new TaskCompletionSource<>();
    /**
     * volatile because start writes it on one thread and close may read it on another, such as a
     * main-thread time-out listener.
     */
    private volatile Future<?> future;

    private ImageDownload(URL url) {
        this.url = url;
    }

    /**
     * Null when the URL is missing, empty or malformed.
     */
    public static ImageDownload create(String url) {
        // TextUtils.isEmpty is true for both null and zero-length input.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new ImageDownload(new URL(url));
        } catch (MalformedURLException e) {
            // A string with no scheme, e.g. "image.png", throws here and so yields null as well.
            return null;
        }
    }

    /**
     * Runs the download on the executor; its task fails when the download or decoding fails.
     */
    public void start(ExecutorService executor) {
        // The Future is kept only so close can cancel it; close before start finds it null and
        // does nothing.
        future = executor.submit(() -> {
            try {
                result.setResult(download());
            } catch (Exception e) {
                result.setException(e);
            }
        });
    }

    private Bitmap download() throws IOException {
        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream in = url.openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null instead of throwing when it can't decode the data, so that
            // case becomes a failure here.
            if (bitmap == null) {
                throw new IOException("Failed to decode image: " + url);
            }
            return bitmap;
        }
    }

    public Task<Bitmap> getTask() {
        return result.getTask();
    }

    /**
     * Stops a download still running, e.g. after its time-out.
     */
    public void close() {
        if (future != null) {
            // Cancelling a future that has already finished has no effect, so close after
            // completion is harmless.
            future.cancel(true);
        }
    }
}
