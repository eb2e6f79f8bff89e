package app.rx.disposable;

import java.util.concurrent.atomic.AtomicReferenceArray;

import app.rx.disposable.c_2;

public final class DisposableArray extends AtomicReferenceArray<o6.b> implements o6.b {
    public DisposableArray(int capacity) {
        super(capacity);
    }

    public boolean replace(int index, o6.b newDisposable) {
        o6.b oldDisposable;
        for (;;) {
            oldDisposable = get(index);

            if (oldDisposable == c_2.DISPOSED) {
                newDisposable.dispose();
                return false;
            }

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
        if (get(0) != c_2.DISPOSED) {
            for (int i = 0, n = length(); i < n; i++) {
                o6.b d = get(i);
                if (d != c_2.DISPOSED) {
                    d = getAndSet(i, c_2.DISPOSED);
                    if (d != c_2.DISPOSED && d != null) {
                        d.dispose();
                    }
                }
            }
        }
    }

    @Override
    public boolean isDisposed() {
        return get(0) == c_2.DISPOSED;
    }
}
