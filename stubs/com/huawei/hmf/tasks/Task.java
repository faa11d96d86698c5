/*
 * Stand-in for HMS Core's com.huawei.hmf.tasks.Task: the outcome of an asynchronous HMS call. The
 * stand-in's services complete it on the main looper, which then tells its listeners.
 */
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /** The stand-in's services never cancel a call. */
    public boolean isCanceled() {
        return false;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) listener.onComplete(this);
        else listeners.add(listener);
        return this;
    }

    /** Ends the task with a result or, when e is not null, a failure. */
    public void complete(T result, Exception e) {
        this.result = result;
        this.exception = e;
        complete = true;
        for (OnCompleteListener<T> l : listeners) l.onComplete(this);
        listeners.clear();
    }
}
