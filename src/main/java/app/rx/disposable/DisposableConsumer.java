package app.rx.disposable;

/**
 * A Consumer-like interface that receives a Disposable.
 */
public interface DisposableConsumer{

    void accept(o6.b d);
}
