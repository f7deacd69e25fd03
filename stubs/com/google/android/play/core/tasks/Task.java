// Stand-in for Play Core's Task: a task that is already finished successfully with its result.
package com.google.android.play.core.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /** The task is already complete, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }
}
