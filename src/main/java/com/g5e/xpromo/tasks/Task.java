/*
 * A thin wrapper over a Play services Task that exposes only listeners, the success check, the
 * result and the exception. Only TaskCompletionSource and Tasks create it, and they reach the
 * wrapped task through the package-private field.
 */
package com.g5e.xpromo.tasks;

/**
 * The outcome of an asynchronous operation, kept by a Play services task. Listeners run on the
 * main thread, in the order they were added, whichever thread completed the task.
 */
public final class Task<T> {

    public interface OnCompleteListener<T> {
        void onComplete(Task<T> task);
    }

    /**
     * Package-private so Tasks can hand the delegate to Play services helpers and wrap what they
     * return.
     */
    final com.google.android.gms.tasks.Task<T> task;

    Task(com.google.android.gms.tasks.Task<T> task) {
        this.task = task;
    }

    /**
     * Returns this task, so further listeners can be chained. A listener added after completion
     * still runs once.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // The listener receives this wrapper rather than the delegate, so callers never handle
        // Play services types.
        task.addOnCompleteListener(completed -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    /**
     * Throws IllegalStateException before completion, and a RuntimeException wrapping the failure
     * when the task failed.
     */
    public T getResult() {
        return task.getResult();
    }

    public Exception getException() {
        return task.getException();
    }
}
