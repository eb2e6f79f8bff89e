package app.rx.disposable;

import io.reactivex.disposables.Disposable;

/**
 * Abstraction over a collection that holds Disposables.
 */
public interface DisposableContainer {

    boolean add(Disposable d);

    boolean remove(Disposable d);

    boolean delete(Disposable d);
}
