package app.rx.disposable;

import l6.s_2;
import l6.v_2;
import t6.c_2;

public enum EmptyDisposable
        implements c_2<Object> {
    INSTANCE,
    NEVER;

    @Override
    public boolean offer(Object value) {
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
        return null;
    }

    @Override
    public int c(int mode) {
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
    public static void complete(l6.c_2 e) {
        e.onSubscribe(INSTANCE);
        e.onComplete();
    }

    /**
     * Signals onSubscribe then onComplete to the given observer.
     * @param e the target observer
     */
    public static void completeMaybe(s_2<?> e) {
        e.onSubscribe(INSTANCE);
        e.onComplete();
    }

    public static void error(Throwable ex, l6.c_2 e) {
        e.onSubscribe(INSTANCE);
        e.onError(ex);
    }

    public static void error(Throwable ex, s_2<?> e) {
        e.onSubscribe(INSTANCE);
        e.onError(ex);
    }

    public static void error(Throwable ex, v_2<?> e) {
        e.onSubscribe(INSTANCE);
        e.onError(ex);
    }
}
