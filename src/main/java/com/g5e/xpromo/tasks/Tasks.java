/*
 * Static helpers that adapt Play services task combinators to the wrapper type: each argument is
 * unwrapped through its package field and the combined task is wrapped again. Callers therefore
 * never handle Play services tasks directly.
 */
package com.g5e.xpromo.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() {}

    /**
     * The returned task has the given task's outcome, or fails with a TimeoutException when the
     * time runs out first.
     */
    public static <T> Task<T> withTimeout(Task<T> task, long timeout, TimeUnit unit) {
        return new Task<>(com.google.android.gms.tasks.Tasks.withTimeout(task.task, timeout, unit));
    }

    /**
     * Succeeds with the given tasks once every one of them has completed, successfully or not.
     * Runs after the listeners the tasks already had.
     */
    public static Task<List<Task<?>>> whenAllComplete(Collection<? extends Task<?>> tasks) {
        // Copied first, so the result keeps the collection's iteration order and later changes to
        // the collection don't reach it.
        final List<Task<?>> list = new ArrayList<>(tasks);
        List<com.google.android.gms.tasks.Task<?>> delegates = new ArrayList<>();
        for (Task<?> task : list) {
            delegates.add(task.task);
        }
        // continueWith drops the delegate list and yields the wrappers, so callers get back the
        // same objects they passed in.
        return new Task<>(com.google.android.gms.tasks.Tasks.whenAllComplete(delegates)
                .continueWith(completed -> list));
    }
}
