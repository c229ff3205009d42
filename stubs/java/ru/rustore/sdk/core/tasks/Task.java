// Stand-in for the RuStore SDK's task type (not served by any registry): an already finished
// result or error whose listeners run on the main looper, in the order they were added.
package ru.rustore.sdk.core.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    /** Gets null after success, the error after failure. */
    public interface OnCompletionListener {
        void onComplete(Throwable error);
    }

    private static final Handler s_Main = new Handler(Looper.getMainLooper());

    private final T m_Result;
    private final Throwable m_Error;

    private Task(T result, Throwable error) {
        m_Result = result;
        m_Error = error;
    }

    public static <T> Task<T> success(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failure(Throwable error) {
        return new Task<>(null, error);
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<T> listener) {
        if (m_Error == null)
            s_Main.post(() -> listener.onSuccess(m_Result));
        return this;
    }

    public Task<T> addOnCompletionListener(final OnCompletionListener listener) {
        s_Main.post(() -> listener.onComplete(m_Error));
        return this;
    }
}
