/*
 * Stand-in for Google Play services Tasks (working replacement): a task completes once, with a
 * result or a failure; listeners run on the main looper, also those added after completion.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete = false;
    private TResult result = null;
    private Exception exception = null;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete)
            throw new IllegalStateException("Task is not yet complete");
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete)
            post(listener);
        else
            listeners.add(listener);
        return this;
    }

    /**
     * A second setResult or setException here silently replaces the outcome, unlike Play services,
     * where completing an already complete task throws IllegalStateException.
     */
    public synchronized void setResult(TResult result) {
        this.result = result;
        finish();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners)
            post(listener);
        listeners.clear();
    }

    private void post(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
