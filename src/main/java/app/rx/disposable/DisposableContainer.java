package app.rx.disposable;

/**
 * Abstraction over a collection that holds Disposables.
 */
public interface DisposableContainer {

    boolean add(o6.b d);

    boolean remove(o6.b d);

    boolean delete(o6.b d);
}
