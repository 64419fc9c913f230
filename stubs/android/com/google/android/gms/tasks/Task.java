/*
 * Stand-in for Play services' task: already complete, with a result or a failure; its listeners
 * run on the main thread after the caller returns, as Play services' do.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;
    private final Exception failure;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (failure == null) handler.post(new Runnable() {
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        if (failure != null) handler.post(new Runnable() {
            public void run() {
                listener.onFailure(failure);
            }
        });
        return this;
    }
}
