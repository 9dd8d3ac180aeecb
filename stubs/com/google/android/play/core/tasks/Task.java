/*
 * Stand-in for the Play Core in-app update library (com.google.android.play.core), which is no
 * longer served: there is no app store here, so the stand-in always answers that no update is
 * available and starts no update flow. Written from CheckUpdates' calls only.
 */
package com.google.android.play.core.tasks;

/**
 * A task that is already complete with its result when created, so success listeners are called
 * at once, on the caller's thread, and failure listeners never.
 */
public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
