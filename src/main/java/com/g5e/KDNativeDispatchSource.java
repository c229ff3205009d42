/*
 * Base for event sources: subclasses hook system callbacks and call signal, which forwards values
 * until cancel sets the flag and lets the subclass detach.
 */
package com.g5e;

/**
 * An event source that KDNativeContext.dispatchSourceCreate hands to the engine. Each event reaches
 * the engine through kdDispatchSourceSignal until the engine cancels the source.
 */
public abstract class KDNativeDispatchSource {
    /**
     * Volatile because callbacks may arrive on a thread other than the one that calls cancel.
     */
    private volatile boolean m_Cancelled;

    native void kdDispatchSourceSignal(long value);

    protected void signal(long value) {
        if (!m_Cancelled) {
            kdDispatchSourceSignal(value);
        }
    }

    public void cancel() {
        m_Cancelled = true;
        onCancel();
    }

    protected abstract void onCancel();
}
