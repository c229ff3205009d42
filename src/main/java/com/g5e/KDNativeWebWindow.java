package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONTokener;

@SuppressWarnings("unused")
public class KDNativeWebWindow extends WebView
{
    /**
     * Opaque value passed to every static native callback; it is zero after destroy, and it stays
     * zero if only the one-argument constructor is used.
     */
    protected long m_NativeHandle;
    /**
     * Set by the first onDraw and cleared by destroy; while it is false, onTouchEvent swallows
     * every touch.
     */
    protected boolean m_IsRealized;
    /**
     * When true, overScrollBy, scrollTo and computeScroll all return early, so content cannot
     * move; only setScrollingEnabled writes it.
     */
    protected boolean m_IsScrollDisabled;

    /**
     * Records that the back press began in this view, so a key-up without a matching down goes to
     * WebView instead of being reported.
     */
    private boolean m_IsBackButtonDown;
    /**
     * Ensures loadUrl adds at most one orientation listener per window.
     */
    private boolean m_HasOrientationListener;

    public KDNativeWebWindow(Context context) {
        super(context);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // A transparent background lets whatever lies beneath the view show through pages that
        // paint no background of their own.
        setBackgroundColor(Color.TRANSPARENT);

        final WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setTextZoom(100);
        // File pages may read other file URLs, but universal access stays off, so they cannot
        // reach other origins.
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Software layers replace hardware rendering only when three things hold: KDUtils reports
        // a Chromebook, the API level is exactly TIRAMISU, and the first supported ABI is x86.
        if(KDUtils.isRunningOnChromebook(context) && Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU
                && Build.SUPPORTED_ABIS[0].startsWith("x86"))
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if(KDUtils.isTabletDisplay(context)) {
            // replaceFirst takes a regex, so the parenthesis is escaped; the extra token is
            // inserted before the first closing parenthesis of the default user agent.
            settings.setUserAgentString(settings.getUserAgentString().replaceFirst("\\)", " like Xoom\\)"));
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Re-run on every page start because each new page gets a fresh window object;
                // bind keeps external as the receiver, so popups reach the native open methods.
                view.evaluateJavascript("window.open = window.external.open.bind(window.external)", null);
                handlePageStarted(m_NativeHandle);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished(m_NativeHandle);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleReceivedError(m_NativeHandle, description);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A crashed renderer is reported as the synthetic URL error:crash; returning true
                // tells the system the crash was handled, so the app process is not killed.
                handleUrlLoad(m_NativeHandle, "error:crash");
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Native code decides the outcome, and true cancels the WebView's own navigation
                // to the URL.
                return handleUrlLoad(m_NativeHandle, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if(!url.startsWith("kdfile://")) {
                    return super.shouldInterceptRequest(view, url);
                }

                final long fileHandle = fopen(url);
                if(0 == fileHandle) {
                    return super.shouldInterceptRequest(view, url);
                }

                final ByteBuffer buffer = fmmap(fileHandle);
                if(null == buffer) {
                    // Mapping failed, so the handle is closed here, since no stream will exist to
                    // own it.
                    fclose(fileHandle);
                    return super.shouldInterceptRequest(view, url);
                }

                // From here the stream owns the handle and the mapping, and close() releases both,
                // so they stay alive until the WebView finishes reading.
                InputStream fileStream = new InputStream() {
                    @Override
                    public void close() {
                        fmunmap(fileHandle, buffer);
                        fclose(fileHandle);
                    }

                    @Override
                    public int available() {
                        return buffer.remaining();
                    }

                    @Override
                    public int read() {
                        if(!buffer.hasRemaining()) {
                            return -1;
                        }
                        else {
                            // Masking to 0..255 makes byte 0xFF read as 255 rather than -1, which
                            // would signal end of stream.
                            return buffer.get() & 0xFF;
                        }
                    }

                    @Override
                    public int read(byte[] b, int off, int len) {
                        if(!buffer.hasRemaining()) {
                            return -1;
                        }
                        else {
                            // Clamps the copy to what is left: with len 4096 and 1000 bytes
                            // remaining, 1000 bytes are copied and returned, and the next call
                            // returns -1.
                            len = Math.min(len, buffer.remaining());
                            buffer.get(b, off, len);
                            return len;
                        }
                    }
                };

                final String mime = guessMimeType(url);
                return new WebResourceResponse(mime, null, fileStream);
            }
        });

        // Exposes this object's @JavascriptInterface methods to pages as window.external, which
        // the window.open rebinding depends on.
        addJavascriptInterface(this, "external");
    }

    public KDNativeWebWindow(Context context, long nativeHandle) {
        this(context);
        // The client callbacks read the field when they fire, so setting it after the base
        // constructor still reaches them.
        m_NativeHandle = nativeHandle;
    }

    public void setOpaque(boolean opaque) {
    }

    /**
     * Throws if the view already has a parent; the context is cast to Activity, so it must be one.
     */
    public void realize() {
        if(getParent() != null) {
            throw new Error("Window already realized");
        }

        KDNativeActivity.addContentView((Activity) getContext(), this);
        requestFocus();
    }

    @Override
    public void destroy() {
        // Cleared first, so callbacks during teardown pass a zero handle to native code, and
        // touches are blocked again.
        m_NativeHandle = 0;
        m_IsRealized = false;

        // Hides the soft keyboard only when this view holds focus, using the window token while
        // the view is still attached.
        if(hasFocus()) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindowToken(), 0, null);
        }

        KDNativeActivity.removeContentView((Activity) getContext(), this);
        super.destroy();
    }

    public boolean setScrollingEnabled(boolean enabled) {
        setHorizontalScrollBarEnabled(enabled);
        setVerticalScrollBarEnabled(enabled);
        setOverScrollMode(enabled ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
        m_IsScrollDisabled = !enabled;
        return enabled;
    }

    public void loadHtml(String html) {
        // Uri.encode percent-escapes the markup because loadData without a base64 encoding expects
        // URL-encoded content, where a raw # or % would break it.
        loadData(Uri.encode(html), "text/html;charset=UTF-8", null);
    }

    @Override
    public void loadUrl(String url) {
        // Force portrait orientation on phones while showing store or payment pages
        if((url.contains("store.studio.example") || url.contains("payment.studio.example")) && !url.contains("/standby?")) {
            final Activity activity = (Activity) getContext();
            // One listener per window: a later one would take the locked portrait for the original.
            if(!KDUtils.isTabletDisplay(activity) && !m_HasOrientationListener) {
                m_HasOrientationListener = true;
                addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                    // Captured when the listener is created, before any lock, so detaching
                    // restores the orientation the activity had before this window.
                    final int originalOrientation = activity.getRequestedOrientation();

                    @Override
                    public void onViewAttachedToWindow(View v) {
                        // Every attach forces sensor portrait; tablets never get this listener.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        activity.setRequestedOrientation(originalOrientation);
                    }
                });
            }
        }

        super.loadUrl(url);
    }

    public void runScript(String code, long callback) throws InterruptedException {
        // A zero callback means no result is wanted, so no ValueCallback is passed.
        evaluateJavascript(code, (callback != 0) ? retValue -> {
            // Web view returns JS strings double-quoted and escaped
            if (retValue != null && retValue.startsWith("\"") && retValue.endsWith("\"")) {
                try {
                    // Decodes the JSON string literal, so a result with escaped quotes and
                    // newlines arrives unescaped; if parsing fails, only the outer quotes are
                    // stripped, and non-string results such as numbers pass through unchanged.
                    retValue = (String) new JSONTokener(retValue).nextValue();
                } catch (JSONException e) {
                    retValue = retValue.substring(1, retValue.length() - 1);
                }
            }

            onScriptResult(callback, retValue);
        } : null);
    }

    @JavascriptInterface
    public native void onScriptResult(long callback, String retVal);

    /**
     * Page script calls it as window.external.notify(event).
     */
    @JavascriptInterface
    public native void notify(String event);

    /**
     * Targets of the rebound window.open; the one- and two-argument forms cover calls without and
     * with a target.
     */
    @JavascriptInterface
    public native void open(String url);

    @JavascriptInterface
    public native void open(String url, String target);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first draw, touches are consumed and dropped.
        if(m_IsRealized) {
            return super.onTouchEvent(event);
        }
        else {
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the down stops WebView from handling back itself; the action is reported
            // on key-up.
            m_IsBackButtonDown = true;
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && m_IsBackButtonDown) {
            m_IsBackButtonDown = false;
            // Back is reported as the URL ui:back, and native code's answer decides whether the
            // key-up counts as consumed.
            return handleUrlLoad(m_NativeHandle, "ui:back");
        }
        else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Touch input is accepted only after the first draw
        m_IsRealized = true;
        super.onDraw(canvas);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // With scrolling disabled, drag overscroll is never applied.
        if(m_IsScrollDisabled) {
            return false;
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Programmatic scrolls are blocked as well, since content can move through this path
        // without a drag.
        if(m_IsScrollDisabled) {
            return;
        }

        super.scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        // Also stops fling animation steps while scrolling is disabled.
        if(m_IsScrollDisabled) {
            return;
        }

        super.computeScroll();
    }

    /**
     * Each callback receives the window's handle, which is zero after destroy.
     */
    static native boolean handleUrlLoad(long nativeHandle, String url);
    static native void handlePageStarted(long nativeHandle);
    static native void handlePageFinished(long nativeHandle);
    static native void handleReceivedError(long nativeHandle, String description);

    static native String guessMimeType(String url);
    /**
     * fopen returns 0 and fmmap returns null on failure; on success, fmunmap and then fclose
     * release what they returned.
     */
    static native long fopen(String path);
    static native ByteBuffer fmmap(long fileHandle);
    static native void fclose(long fileHandle);
    static native void fmunmap(long fileHandle, ByteBuffer buffer);

    static native boolean isDevToolsEnabled();

    static {
        // Runs once when the class loads and switches on remote debugging for all WebViews in the
        // process when native code asks for it.
        if(isDevToolsEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Finds the PackageInfo of the package that provides WebView, returning null when none can be
     * found; reflection and lookup errors propagate to the caller.
     */
    static class Query {
        static PackageInfo getCurrentWebViewPackage(Context context)
                throws ReflectiveOperationException, PackageManager.NameNotFoundException {
            PackageInfo pi;
            // From API 26 the public call is used; older releases reach the loaded package through
            // reflection on WebViewFactory.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pi = WebView.getCurrentWebViewPackage();
            }
            else {
                final Class<?> clazz = Class.forName("android.webkit.WebViewFactory");
                final Method method = clazz.getMethod("getLoadedPackageInfo");
                pi = (PackageInfo) method.invoke(null);
            }

            if(pi != null) {
                return pi;
            }

            // If neither call gives a package, the name from WebViewUpdateService is looked up
            // through PackageManager.
            final Class<?> clazz = Class.forName("android.webkit.WebViewUpdateService");
            final Method method = clazz.getMethod("getCurrentWebViewPackageName");
            String packageName = (String) method.invoke(null);

            if(packageName != null) {
                return context.getPackageManager().getPackageInfo(packageName, 0);
            }

            return null;
        }
    }
}
