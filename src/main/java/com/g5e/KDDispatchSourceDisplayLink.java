/*
 * Keeps a Choreographer frame callback posted on the main thread and signals each frame's time:
 * the constructor schedules the first callback, each doFrame signals and reschedules, and cancel
 * removes the pending one.
 */
package com.g5e;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Signals the frame time in nanoseconds on every display frame.
 */
class KDDispatchSourceDisplayLink extends KDNativeDispatchSource implements Choreographer.FrameCallback {
    private final Handler m_Handler = new Handler(Looper.getMainLooper());

    KDDispatchSourceDisplayLink(Context context) {
        // The choreographer belongs to the main thread, where the frame callbacks are posted.
        m_Handler.post(() -> Choreographer.getInstance().postFrameCallback(this));
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        signal(frameTimeNanos);
        // A frame callback fires only once, so each frame re-posts itself; the removal posted by
        // onCancel ends this chain.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onCancel() {
        m_Handler.post(() -> Choreographer.getInstance().removeFrameCallback(this));
    }
}
