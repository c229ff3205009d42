/*
 * Plays one video from a URL or an app asset on a SurfaceView added over the activity's content,
 * with an optional caption shown along the bottom. Playback is driven by two states. mCurrentState
 * follows the MediaPlayer, and mTargetState records what the caller asked for, so play() before
 * preparation completes takes effect in onPrepared. The surface lifecycle drives the player:
 * surfaceCreated opens the current URL and surfaceDestroyed stops it. Completion, errors, keys and
 * touches are forwarded to native code with m_NativeHandle. destroy() zeroes that handle so later
 * notifications are skipped.
 */
package com.g5e;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class KDNativeVideoWindow extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    protected KDNativeContext m_NativeContext;
    protected long m_NativeHandle;

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private int mVideoWidth;
    private int mVideoHeight;
    protected TextView m_TextView;
    protected int m_ScalingMode;
    protected float m_VideoVolume = 1.0f;
    protected String m_URL = "";
    protected boolean m_WasPlayingWhenFocusLost;

    /**
     * mCurrentState moves through these as the player prepares, plays and ends. mTargetState holds
     * the caller's request, so a request made too early can be applied once the player is ready.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * onMeasure treats any mode other than ASPECT_FIT as ASPECT_FILL.
     */
    private static final int KD_VIDEOWINDOWSCALING_ASPECT_FIT = 0;
    private static final int KD_VIDEOWINDOWSCALING_ASPECT_FILL = 1;

    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    /**
     * Being focusable in touch mode lets realize() take focus, so key presses reach onKeyDown. The
     * media overlay order places this surface above other surface views in the window.
     */
    public KDNativeVideoWindow(KDNativeContext native_context, long native_handle) {
        super(native_context.getActivity());
        setFocusableInTouchMode(true);
        setZOrderMediaOverlay(true);
        m_NativeContext = native_context;
        m_NativeHandle = native_handle;
        getHolder().addCallback(this);
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    /**
     * Valid only once. A second call while attached throws an Error. The caption is added after
     * the video, so it is drawn on top.
     */
    public void realize() {
        if (getParent() != null) {
            throw new Error("Window already realized");
        }
        ((Activity) getContext()).addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        realizeText();
        requestFocus();
    }

    /**
     * Does nothing until realize() has attached the video view. A caption created earlier by
     * setText is added here later.
     */
    private void realizeText() {
        if (getParent() == null) return;
        if (m_TextView != null) {
            ((Activity) getContext()).addContentView(m_TextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void destroy() {
        // The handle is cleared first, so the finish notification that stop() posts sees 0 when it
        // runs and is skipped.
        m_NativeHandle = 0;
        if (getParent() != null) {
            if (m_TextView != null) ((ViewGroup) m_TextView.getParent()).removeView(m_TextView);
            ((ViewGroup) getParent()).removeView(this);
        }
        release(true);
    }

    public int getScaling() {
        return m_ScalingMode;
    }

    public void setScaling(int mode) {
        m_ScalingMode = mode;
    }

    public float getVolume() {
        return m_VideoVolume;
    }

    public void setVolume(float volume) {
        // Stored so openVideo can apply it to each new player.
        m_VideoVolume = volume;
        // Without a player the volume is applied when the next video is opened
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public String getURL() {
        return m_URL;
    }

    public void setURL(String url) {
        // Setting the same URL again does not reopen the video. Without a surface openVideo
        // returns at once, and surfaceCreated opens the stored URL later.
        if (m_URL.equals(url)) return;
        m_URL = url;
        openVideo();
        requestLayout();
        invalidate();
    }

    public String getText() {
        if (m_TextView == null) return null;
        return m_TextView.getText().toString();
    }

    public void setText(String text) {
        // An empty text creates no caption, and getText keeps returning null until a non-empty
        // text is set.
        if (m_TextView == null) {
            if (text.isEmpty()) return;
            m_TextView = new TextView(getContext());
            m_TextView.setGravity(Gravity.CENTER);
            m_TextView.setTextColor(Color.WHITE);
            m_TextView.setTypeface(null, Typeface.BOLD);
            // Larger type on tablet displays: 32 instead of 18.
            m_TextView.setTextSize(KDUtils.isTabletDisplay(getContext()) ? 32 : 18);
            m_TextView.setShadowLayer(2, 0, 0, Color.BLACK);
            realizeText();
        }
        m_TextView.setText(text);
    }

    public int getPlaybackTime() {
        // Position in milliseconds, or 0 while no player is prepared.
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void play() {
        // Before preparation only the target is recorded, and onPrepared then calls play again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void stop() {
        // The player is dropped and the target cleared, then the finish notification is posted to
        // the main thread. The handle is checked when that task runs, not now.
        release(true);
        KDNativeContext.dispatchMainAsync(() -> {if (0 != m_NativeHandle) kdHandlePlaybackFinished(m_NativeHandle);});
    }

    public void pause() {
        // The target is set even when not playing, so a player still preparing does not start on
        // its own.
        if (isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return(isInPlaybackState() && mMediaPlayer.isPlaying());
    }

    private void openVideo() {
        // Needs the surface, so calls made before surfaceCreated do nothing. release(false) keeps
        // mTargetState, so a pending play request carries over to the new player.
        if (mSurfaceHolder == null) return;
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            if (m_URL.contains(":")) {
                // Assume a URL
                mMediaPlayer.setDataSource(getContext(), Uri.parse(m_URL));
            } else {
                // Assume an asset
                // The player keeps its own reference after setDataSource returns, so the
                // descriptor is closed at the end of this block, also when setDataSource throws.
                try (AssetFileDescriptor afd = m_NativeContext.openAssetFd(m_URL)) {
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setVolume(m_VideoVolume, m_VideoVolume);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (Throwable t) {
            Log.w("KDVideoWindow", "Unable to open '" + m_URL + "', " + t);
            // Any failure in setup is reported like a player error: both states become STATE_ERROR
            // and native code is notified.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            // After reset and release the instance cannot be reused, so the field is nulled. With
            // cleartargetstate false, a replacement player still honours the earlier play or pause
            // request.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState  = STATE_IDLE;
            }
        }
    }
    /**
     * True only for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED, the states in which the
     * player may be queried or started.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    // Implements MediaPlayer.OnVideoSizeChangedListener
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Reads the size from the player rather than the arguments. Zero means the size is
        // unknown, and then the surface and layout are left as they are.
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
            requestLayout();
        }
    }

    // Implements MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;
        // Applies a play() request made while the player was still preparing.
        if (mTargetState == STATE_PLAYING) {
            play();
        }
    }

    // Implements MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        // The target also becomes completed, so a later surfaceChanged does not restart the video.
        mTargetState = STATE_PLAYBACK_COMPLETED;
        if (0 != m_NativeHandle) kdHandlePlaybackFinished(m_NativeHandle);
    }

    // Implements MediaPlayer.OnErrorListener
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        if (0 != m_NativeHandle) kdHandleError(m_NativeHandle);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Implements SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Resumes only when play was requested and the surface has already taken the video's fixed
        // size.
        boolean isValidState =  (mTargetState == STATE_PLAYING);
        boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
        if (mMediaPlayer != null && isValidState && hasValidSize) {
            play();
        }
    }

    // Implements SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        openVideo();
    }

    // Implements SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        // Losing the surface ends playback and notifies native code that it finished.
        stop();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact or at-most spec getDefaultSize returns the spec size, and the video size
        // is only the fallback.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            float w = (float) width / mVideoWidth;
            float h = (float) height / mVideoHeight;
            // For a 1080x1920 area and a 1280x720 video, w=0.84375 and h≈2.667. Fit gives 1080x607
            // and fill gives 3413x1920.
            float zoom = (m_ScalingMode == KD_VIDEOWINDOWSCALING_ASPECT_FIT) ? Math.min(w, h) : Math.max(w, h); // ASPECT_FILL
            width = (int)(mVideoWidth * zoom);
            height = (int)(mVideoHeight * zoom);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Pause while unfocused and resume afterwards if the video was playing
        if (!hasFocus) {
            // The assignment records whether the video was playing at the moment focus was lost.
            if (m_WasPlayingWhenFocusLost = isPlaying()) {
                pause();
            }
        } else {
            if (m_WasPlayingWhenFocusLost) {
                play();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Whether the key is consumed is decided by native code.
        return KDNativeWindow.nativeOnKeyEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return KDNativeWindow.nativeOnPointerEvent(m_NativeHandle, event);
    }

    static native void kdHandlePlaybackFinished(long handle);
    static native void kdHandleError(long handle);
}
