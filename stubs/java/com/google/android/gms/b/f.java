// Stand-in for the Play services Tasks Task, under the names the code uses: a task that holds its result
// or its failure; a(listener) calls the listener on the main thread, d() gives the result or throws.
package com.google.android.gms.b;

import android.os.Handler;
import android.os.Looper;

public class f<T> {
    private final T mResult;
    private final Exception mException;

    public f(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public f<T> a(final b_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(f.this);
            }
        });
        return this;
    }

    public T d() {
        if (mException != null) {
            throw new IllegalStateException(mException);
        }
        return mResult;
    }
}
