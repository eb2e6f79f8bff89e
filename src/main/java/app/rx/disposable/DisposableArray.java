/*
 * Holds a fixed number of Disposable slots in an atomic array and disposes them as one unit.
 * replace swaps a slot without locking and disposes the slot's previous occupant. Once dispose has
 * marked the slots with DisposableHelper.DISPOSED, any later replacement is disposed immediately
 * and rejected.
 */
package app.rx.disposable;

import java.util.concurrent.atomic.AtomicReferenceArray;

import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.disposables.Disposable;

public final class DisposableArray extends AtomicReferenceArray<Disposable> implements Disposable {
    public DisposableArray(int capacity) {
        super(capacity);
    }

    public boolean replace(int index, Disposable newDisposable) {
        Disposable oldDisposable;
        for (;;) {
            oldDisposable = get(index);

            if (oldDisposable == DisposableHelper.DISPOSED) {
                newDisposable.dispose();
                return false;
            }

            // The loop retries when another thread changes the slot between get and compareAndSet.
            // The old value is disposed only after this swap wins.
            if (compareAndSet(index, oldDisposable, newDisposable)) {
                break;
            }
        }

        if (oldDisposable != null) {
            oldDisposable.dispose();
        }

        return true;
    }

    @Override
    public void dispose() {
        if (get(0) != DisposableHelper.DISPOSED) {
            for (int i = 0, n = length(); i < n; i++) {
                Disposable d = get(i);
                if (d != DisposableHelper.DISPOSED) {
                    // getAndSet lets exactly one racing caller receive each previous resource, so
                    // no resource is disposed twice. isDisposed looks only at slot 0.
                    d = getAndSet(i, DisposableHelper.DISPOSED);
                    if (d != DisposableHelper.DISPOSED && d != null) {
                        d.dispose();
                    }
                }
            }
        }
    }

    @Override
    public boolean isDisposed() {
        return get(0) == DisposableHelper.DISPOSED;
    }
}
