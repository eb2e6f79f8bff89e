/*
 * Wraps one Disposable in an AtomicReference so it can be swapped or disposed from any thread,
 * delegating each operation to RxJava's DisposableHelper. replace swaps in a new resource without
 * disposing the old one, while update disposes the old one. After dispose, both calls dispose the
 * incoming resource and return false.
 */
package app.rx.disposable;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.disposables.Disposable;

public final class ReferenceDisposable
        extends AtomicReference<Disposable>
        implements Disposable {

    public ReferenceDisposable() {
        super();
    }

    /**
     * Creates the holder with an initial resource.
     * @param initialResource the initial resource
     */
    public ReferenceDisposable(Disposable initialResource) {
        lazySet(initialResource);
    }

    public boolean replace(Disposable newResource) {
        return DisposableHelper.replace(this, newResource);
    }

    public boolean update(Disposable newResource) {
        return DisposableHelper.set(this, newResource);
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return DisposableHelper.isDisposed(get());
    }
}
