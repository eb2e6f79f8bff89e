package app.rx.disposable;

import java.util.concurrent.atomic.AtomicReference;

import app.rx.disposable.c_2;

public final class ReferenceDisposable
        extends AtomicReference<o6.b>
        implements o6.b {

    public ReferenceDisposable() {
        super();
    }

    /**
     * Creates the holder with an initial resource.
     * @param initialResource the initial resource
     */
    public ReferenceDisposable(o6.b initialResource) {
        lazySet(initialResource);
    }

    public boolean replace(o6.b newResource) {
        return c_2.c(this, newResource);
    }

    public boolean set(o6.b newResource) {
        return c_2.e(this, newResource);
    }

    @Override
    public void dispose() {
        c_2.a(this);
    }

    @Override
    public boolean isDisposed() {
        return c_2.b(get());
    }
}
