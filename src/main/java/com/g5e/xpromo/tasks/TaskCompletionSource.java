/*
 * Pairs a Play services completion source with one wrapper Task built at construction, so getTask
 * returns the same instance on every call.
 */
package com.g5e.xpromo.tasks;

/**
 * Completes its Task once, from any thread. A second setResult or setException throws.
 */
public final class TaskCompletionSource<T> {
    private final com.google.android.gms.tasks.TaskCompletionSource<T> source =
            new com.google.android.gms.tasks.TaskCompletionSource<>();
    /**
     * Built once from the source's task, so listeners added through any getTask result all see the
     * same completion.
     */
    private final Task<T> task = new Task<>(source.getTask());

    public void setResult(T result) {
        source.setResult(result);
    }

    public void setException(Exception exception) {
        source.setException(exception);
    }

    public Task<T> getTask() {
        return task;
    }
}
