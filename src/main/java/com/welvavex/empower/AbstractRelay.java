/*
 * Binds a listener to the Handler that delivers work for it, leaving subclasses to supply the
 * binder stub through getStub. The handler can be swapped at runtime, so reads and writes of it go
 * through a private lock, while the listener stays fixed for the relay's life.
 */
package com.welvavex.empower;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

abstract class AbstractRelay<S extends IInterface, L> {
    private final L mListener;
    private final Object mHandlerLock = new Object();
    private Handler mHandler;

    private AbstractRelay() { throw new UnsupportedOperationException(); }

    AbstractRelay(L listener, Handler handler) {
        Util.requireNonNull(listener, "listener is null!");
        mListener = listener;

        // With no handler given, the calling thread's looper is used, so constructing on a thread
        // without a looper fails.
        if (handler == null) {
            Looper l = Looper.myLooper();

            if (l == null) {
                throw new IllegalArgumentException(
                        "No handler given, and current thread has no looper!");
            } else {
                handler = new Handler(l);
            }
        }

        mHandler = handler;
    }

    abstract S getStub();

    L getListener() {
        return mListener;
    }

    Handler getHandler() {
        synchronized (this.mHandlerLock) {
            return this.mHandler;
        }
    }

    void replaceHandler(Handler newHandler) {
        synchronized (this.mHandlerLock) {
            if (newHandler == null) {
                Handler toSet;

                if (mHandler.getLooper() == Looper.myLooper()) {
                    toSet = mHandler;
                } else {
                    toSet = new Handler(Looper.myLooper());
                }

                this.mHandler = toSet;
            } else {
                this.mHandler = newHandler;
            }
        }
    }

    /**
     * Posts to whichever handler is current at call time; false means the post was refused.
     */
    boolean postToHandler(Runnable runnable) {
        return getHandler().post(runnable);
    }
}
