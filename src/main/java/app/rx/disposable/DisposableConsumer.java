package app.rx.disposable;

import io.reactivex.disposables.Disposable;

/**
 * A Consumer-like interface that receives a Disposable.
 */
public interface DisposableConsumer{

    void accept(Disposable d);
}
