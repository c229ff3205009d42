/*
 * Exercises the three kinds of window a KDNativeContext creates, game surface, web view and video
 * player, on Robolectric shadows, and checks each native callback through the Engine call log.
 * setUp starts MainActivity with window focus, hooks ShadowMediaPlayer so every player created is
 * kept in players and reports a 1000 ms duration after a 100 ms preparation, then clears the log
 * again so startup calls are not counted. The helpers replay Android behaviour that Robolectric
 * does not drive on its own: surface lifecycle callbacks, key dispatch and looper idling. tearDown
 * closes any descriptor that serveAsset opened.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import enginestub.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The engine creates game, web and video windows through the started MainActivity's KDNativeContext. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private KDNativeContext context;
    /**
     * Filled by the create listener in creation order, so players.get(n) is the n-th player the
     * video window made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so tearDown can close it, because the engine answer holds only its numeric descriptor.
     */
    private ParcelFileDescriptor asset;

    @Before
    public void setUp() throws Exception {
        // This reset drops calls left by earlier tests; the last reset in setUp drops the calls
        // made while the activity starts and gains focus.
        Engine.reset();
        controller = AppStartTest.launch(null).setup();
        // The activity has focus before any window exists, so a game window reports focus true as
        // soon as it is realized.
        controller.windowFocusChanged(true);
        activity = controller.get();
        context = JobHost.nativeContext(activity);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        Engine.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (asset != null)
            asset.close();
    }

    private static List<List<Object>> calls(String name) {
        List<List<Object>> result = new ArrayList<>();
        for (Object[] args : Engine.calls(name))
            result.add(Arrays.asList(args));
        return result;
    }

    private static List<Object> call(Object... args) {
        return Arrays.asList(args);
    }

    /** Android's surface callbacks, as SurfaceView sends them to its holder's callbacks. */
    private static void surface(SurfaceView view, boolean created) {
        // Robolectric's SurfaceView keeps a fake holder that does not create a surface by itself,
        // so the callbacks the view registered are called here directly.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created)
                callback.surfaceCreated(holder);
            else
                callback.surfaceDestroyed(holder);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void keys(View view, int action, int... codes) {
        for (int code : codes)
            view.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /** The web engine passes BACK on to the view's own key handling, as View.dispatchKeyEvent does. */
    private void webKeys(WebView view, int action, int... codes) {
        // KeyEvent.dispatch calls the window's onKeyDown and onKeyUp directly and bypasses
        // View.dispatchKeyEvent.
        for (int code : codes)
            new KeyEvent(action, code).dispatch(view, null, view);
    }

    @Test
    public void gameWindowSendsSurfaceInputFocusAndKeyboardWithItsHandle() {
        // The handle 7 is the first argument of every callback below until destroy.
        KDNativeWindow window = context.kdCreateWindow(7);
        window.realize();
        // realize adds the window as the first child of the content frame and reports focus at
        // once, because the activity already has it.
        assertSame(window, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(Arrays.asList(call(7L, true)), calls("nativeOnFocusChanged"));
        surface(window, true);
        assertEquals(7L, Engine.calls("nativeOnSurfaceCreated").get(0)[0]);
        // Runs anything that realize or surface creation posted before input starts.
        idle();

        // A touch sent to the activity reaches the window and is reported as a pointer event with
        // handle 7.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        // A motion event from a joystick source goes to nativeOnJoystickEvent, which receives the
        // MotionEvent object itself.
        window.dispatchGenericMotionEvent(stick);
        assertSame(stick, Engine.calls("nativeOnJoystickEvent").get(0)[1]);
        assertEquals(7L, Engine.calls("nativeOnPointerEvent").get(0)[0]);

        keys(activity.getWindow().getDecorView(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_BUTTON_A);
        keys(window, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
        window.dispatchKeyEvent(new KeyEvent(0, "hé", 0, 0));
        // Keys reach the engine with action 0 for down and 1 for up; a gamepad button is reported
        // as itself and then as a key, BUTTON_A followed by ENTER and BUTTON_B by BACK, with the
        // same action.
        assertEquals(Arrays.asList(call(7L, 0, KeyEvent.KEYCODE_A), call(7L, 0, KeyEvent.KEYCODE_BUTTON_A),
                call(7L, 0, KeyEvent.KEYCODE_ENTER), call(7L, 1, KeyEvent.KEYCODE_BUTTON_B), call(7L, 1, KeyEvent.KEYCODE_BACK)),
                calls("nativeOnKeyEvent"));
        // KEYCODE_A gives 'a' and the text event gives one char per character, h then é; the ENTER
        // added for BUTTON_A sends no character.
        assertEquals(Arrays.asList(call(7L, (int) 'a'), call(7L, (int) 'h'), call(7L, (int) 'é')), calls("nativeOnCharEvent"));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showKeyboard(1) opens the soft input; the window learns the result only from its
        // receiver's answer, which the test sends itself.
        window.showKeyboard(1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // What the input method answers, and the visible frame it leaves (Robolectric's is the display's): 40% covered.
        window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
        // The visible height becomes 3/5 of the window, so 2/5 is covered and isKeyboardShown
        // reports the percentage 40.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(window.getHeight() * 3 / 5);
        idle();
        assertEquals(40, window.isKeyboardShown());
        // Hiding is reported as 0 once RESULT_HIDDEN arrives and the looper has run.
        window.showKeyboard(0);
        window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(0, window.isKeyboardShown());

        // Losing activity focus is forwarded as nativeOnFocusChanged with handle 7 and false.
        controller.windowFocusChanged(false);
        assertEquals(call(7L, false), calls("nativeOnFocusChanged").get(1));
    }

    @Test
    public void gameWindowKeyRulesAndDestroy() {
        KDNativeWindow window = context.kdCreateWindow(7);
        window.realize();
        // DEL and ENTER send their character on key down only (the input connection's delete too).
        window.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        keys(window, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        keys(window, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList(call(7L, 8), call(7L, 10)), calls("nativeOnCharEvent"));
        assertEquals(4, calls("nativeOnKeyEvent").size());
        // With the stub's default answer for nativeOnKeyEvent, no key goes on to
        // nativeOnGamepadEvent.
        assertTrue(calls("nativeOnGamepadEvent").isEmpty());

        // Keys the engine does not capture go on to it as gamepad events.
        Engine.answers.put("nativeOnKeyEvent", false);
        keys(window, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(Arrays.asList(call(7L, 0, KeyEvent.KEYCODE_BUTTON_X)), calls("nativeOnGamepadEvent"));

        window.destroy();
        // After destroy the surface callbacks report handle 0, so window 7 receives nothing more.
        surface(window, false);
        assertEquals(Arrays.asList(call(0L)), calls("nativeOnSurfaceDestroyed"));
    }

    @Test
    public void webWindowPageEventsScriptsFilesBackAndVersion() throws Exception {
        KDNativeWebWindow web = context.kdCreateWebWindow(9);
        web.realize();
        web.loadUrl("https://example.com/news");
        ShadowWebView shadow = shadowOf((WebView) web);
        assertEquals("https://example.com/news", shadow.getLastLoadedUrl());

        // What the web engine reports to the client.
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(web, "https://example.com/news", null);
        // Page start injects a script that sends window.open through the 'external' JavaScript
        // interface, which is the web window itself.
        assertEquals("window.open = window.external.open.bind(window.external)", shadow.getLastEvaluatedJavascript());
        client.onPageFinished(web, "https://example.com/news");
        // The numeric error code is not forwarded, only the handle and the description.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/x");
        // While handleUrlLoad answers true, the window takes over the navigation and
        // shouldOverrideUrlLoading returns true.
        Engine.answers.put("handleUrlLoad", true);
        assertTrue(client.shouldOverrideUrlLoading(web, "game:close"));
        // A renderer crash is reported as the URL error:crash, and returning true tells the
        // WebView the crash was handled, so the app process is not killed.
        assertTrue(client.onRenderProcessGone(web, null));
        assertEquals(Arrays.asList(call(9L)), calls("handlePageStarted"));
        assertEquals(Arrays.asList(call(9L)), calls("handlePageFinished"));
        assertEquals(Arrays.asList(call(9L, "net::ERR_NAME_NOT_RESOLVED")), calls("handleReceivedError"));
        assertEquals(Arrays.asList(call(9L, "game:close"), call(9L, "error:crash")), calls("handleUrlLoad"));
        assertSame(web, shadow.getJavascriptInterface("external"));
        // Pages loaded from file URLs may not reach other origins.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

        web.runScript("document.title", 55);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"say \\\"hi\\\" C:\\\\dir\\n\\u003Cb>\"");
        web.runScript("1 + 1", 56);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Arrays.asList(call(55L, "say \"hi\" C:\\dir\n<b>"), call(56L, "2")), calls("onScriptResult"));
        // An id of 0 asks for no result, so no callback is registered at all.
        web.runScript("void 0", 0);
        assertNull(shadow.getLastEvaluatedJavascriptCallback());

        // kdfile URLs are served from engine files: this .html name gives text/html, and the body
        // is the 9 bytes of the markup, then end of stream.
        Engine.files.put("kdfile://ui/index.html", "<p>hi</p>".getBytes("UTF-8"));
        WebResourceResponse response = client.shouldInterceptRequest(web, "kdfile://ui/index.html");
        assertEquals("text/html", response.getMimeType());
        byte[] body = new byte[32];
        assertEquals(9, response.getData().read(body, 0, body.length));
        assertEquals(-1, response.getData().read());
        response.getData().close();
        // A missing engine file and any non-kdfile URL return null, which leaves the request to
        // the WebView.
        assertNull(client.shouldInterceptRequest(web, "kdfile://ui/missing.html"));
        assertNull(client.shouldInterceptRequest(web, "https://example.com/a.png"));

        Engine.reset();
        webKeys(web, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        webKeys(web, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        // A down followed by two ups sends ui:back only once, so the extra up sends nothing.
        assertEquals(Arrays.asList(call(9L, "ui:back")), calls("handleUrlLoad"));

        // With no current WebView package the query throws; once Robolectric reports a package,
        // its versionName is returned.
        assertThrows(Exception.class, context::kdQueryWebWindowVersion);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "126.0.6478.134";
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertEquals("126.0.6478.134", context.kdQueryWebWindowVersion());
    }

    @Test
    public void webWindowRules() {
        KDNativeWebWindow store = context.kdCreateWebWindow(9);
        // Saved to check that destroy restores the orientation.
        int original = activity.getRequestedOrientation();
        store.loadUrl("https://store.studio.example/offer/1");
        store.realize();
        // Realizing with a store offer page loaded switches the activity to sensor portrait, while
        // the standby page at the end leaves the orientation alone.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // A second realize of the same window throws an Error.
        assertThrows(Error.class, store::realize);
        store.loadUrl("https://store.studio.example/offer/2");

        store.scrollTo(0, 40);
        assertEquals(40, store.getScrollY());
        // setScrollingEnabled returns the state it sets; while scrolling is disabled, scrollTo has
        // no effect and over-scroll is never shown.
        assertFalse(store.setScrollingEnabled(false));
        store.scrollTo(0, 80);
        assertEquals(40, store.getScrollY());
        assertEquals(View.OVER_SCROLL_NEVER, store.getOverScrollMode());
        assertTrue(store.setScrollingEnabled(true));
        assertEquals(View.OVER_SCROLL_IF_CONTENT_SCROLLS, store.getOverScrollMode());

        // destroy restores the requested orientation, detaches the view and destroys the WebView;
        // client callbacks that still arrive carry handle 0.
        store.destroy();
        assertEquals(original, activity.getRequestedOrientation());
        assertNull(store.getParent());
        assertTrue(shadowOf((WebView) store).wasDestroyCalled());
        shadowOf((WebView) store).getWebViewClient().onPageFinished(store, "https://store.studio.example/offer/1");
        assertEquals(Arrays.asList(call(0L)), calls("handlePageFinished"));

        KDNativeWebWindow standby = context.kdCreateWebWindow(10);
        standby.loadUrl("https://payment.studio.example/standby?id=1");
        standby.realize();
        assertEquals(original, activity.getRequestedOrientation());
    }

    /** The engine's kdOpenAssetFd answer: a descriptor of a small file standing in for the packed asset. */
    private void serveAsset(String name) throws Exception {
        // The file's content is never played, since ShadowMediaPlayer takes duration and timing
        // from the media info given in setUp.
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        asset = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        Engine.answers.put("kdOpenAssetFd", asset.getFd());
    }

    @Test
    public void videoWindowPlaysAssetAndUriSources() throws Exception {
        serveAsset("intro.mp4");
        KDNativeVideoWindow video = context.kdCreateVideoWindow(11);
        video.setURL("intro.mp4");
        video.setText("Chapter 1");
        video.play();
        video.realize();
        // play and realize without a surface create no player; the player is made once the surface
        // exists, and the earlier play is kept for it.
        assertTrue(players.isEmpty());
        surface(video, true);
        // A bare name is opened as a packed asset through kdOpenAssetFd, so the player has a
        // descriptor source and no URI.
        assertEquals(Arrays.asList(call("intro.mp4")), calls("kdOpenAssetFd"));
        MediaPlayer player = players.get(0);
        assertNull(shadowOf(player).getSourceUri());
        assertFalse(video.isPlaying());
        // After the 100 ms preparation the pending play starts; 1000 ms later the clip ends and
        // kdHandlePlaybackFinished is sent with handle 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("play before prepare starts once prepared", video.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(video.isPlaying());
        assertEquals(Arrays.asList(call(11L)), calls("kdHandlePlaybackFinished"));

        // The caption is a TextView added after the video view and pinned to the bottom.
        TextView caption = (TextView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals("Chapter 1", caption.getText().toString());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) caption.getLayoutParams()).gravity);

        video.setVolume(0.5f);
        // With a surface present, each setURL creates a new player at once; an http URL becomes
        // its URI, and the volume set earlier carries over to it.
        video.setURL("https://cdn.example.com/clip.mp4");
        player = players.get(1);
        assertEquals("https://cdn.example.com/clip.mp4", shadowOf(player).getSourceUri().toString());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
        video.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(video.isPlaying());
        // pause leaves the player PAUSED; stop ends it and posts a finished event, so after idling
        // there are two kdHandlePlaybackFinished calls.
        video.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        video.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        idle();
        assertEquals(2, calls("kdHandlePlaybackFinished").size());

        // Fit and fill: 1280x720 video measured in a 1080x1080 window.
        video.setURL("outro.mp4");
        player = players.get(2);
        // The size the decoder reports (Robolectric's player has none) and the listener call MediaPlayer makes.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 720);
        idle();
        // Called directly, as MediaPlayer's size listener would be, so the next measure uses
        // 1280x720.
        video.onVideoSizeChanged(player, 1280, 720);
        int square = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY);
        video.measure(square, square);
        assertArrayEquals(new int[] {1080, 607}, new int[] {video.getMeasuredWidth(), video.getMeasuredHeight()});
        video.setScaling(1);
        video.measure(square, square);
        assertArrayEquals(new int[] {1920, 1080}, new int[] {video.getMeasuredWidth(), video.getMeasuredHeight()});
    }

    @Test
    public void videoWindowErrorsAndDestroy() throws Exception {
        KDNativeVideoWindow video = context.kdCreateVideoWindow(11);
        video.realize();
        assertThrows(Error.class, video::realize);
        // An empty caption is stored as none, so getText returns null.
        video.setText("");
        assertNull(video.getText());
        // With nothing answered for kdOpenAssetFd the asset cannot open: creating the surface
        // reports kdHandleError once, and play does nothing.
        video.setURL("missing.mp4");
        surface(video, true);
        assertEquals(Arrays.asList(call(11L)), calls("kdHandleError"));
        video.play();
        assertFalse(video.isPlaying());

        serveAsset("intro.mp4");
        video.setURL("intro.mp4");
        // The newest player belongs to intro.mp4.
        MediaPlayer player = players.get(players.size() - 1);
        idle();
        // A player error after preparation is also reported through kdHandleError.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(2, calls("kdHandleError").size());

        // A stop's posted "finished" is dropped when the window is destroyed before it runs.
        video.stop();
        // destroy drops the finished event that stop posted, and a later surface teardown sends
        // nothing either.
        video.destroy();
        idle();
        assertTrue(calls("kdHandlePlaybackFinished").isEmpty());
        assertNull(video.getParent());
        surface(video, false);
        idle();
        assertTrue(calls("kdHandlePlaybackFinished").isEmpty());
    }
}
