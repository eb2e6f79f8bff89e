/*
 * Provides a shared do-nothing Disposable that also acts as a permanently empty fused queue, plus
 * helpers that end an observer at once. INSTANCE reports itself as disposed and NEVER does not;
 * dispose changes neither. Each static helper hands INSTANCE to onSubscribe first and only then
 * sends onComplete or onError, which is the order observers expect.
 */
package app.rx.disposable;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.CompletableObserver;

public enum EmptyDisposable
        implements QueueDisposable<Object> {
    INSTANCE,
    NEVER;

    @Override
    public boolean offer(Object value) {
        // The queue never holds items, so both offer overloads reject input by throwing.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean offer(Object v1, Object v2) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean isDisposed() {
        return this == INSTANCE;
    }

    @Override
    public void dispose() {
        // deliberately no op
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Object poll() throws Exception {
        // Returning null matches isEmpty always being true.
        return null;
    }

    @Override
    public int requestFusion(int mode) {
        // Grants only bit 2 of the requested mode: a request of 3 returns 2, and a request of 1
        // returns 0.
        return mode & 2;
    }

    @Override
    public void clear() {
        // nothing to do
    }

    /**
     * Signals onSubscribe then onComplete to the given observer.
     * @param e the observer to complete
     */
    public static void complete(CompletableObserver e) {
        e.onSubscribe(INSTANCE);
        e.onComplete();
    }

    /**
     * Signals onSubscribe then onComplete to the given observer.
     * @param e the target observer
     */
    public static void completeMaybe(Observer<?> e) {
        e.onSubscribe(INSTANCE);
        e.onComplete();
    }

    public static void error(Throwable ex, CompletableObserver e) {
        e.onSubscribe(INSTANCE);
        e.onError(ex);
    }

    public static void error(Throwable ex, Observer<?> e) {
        e.onSubscribe(INSTANCE);
        e.onError(ex);
    }

    public static void error(Throwable ex, SingleObserver<?> e) {
        e.onSubscribe(INSTANCE);
        e.onError(ex);
    }
}
