/*
 * Takes tasks one at a time from a shared priority queue and runs each task's network call. start
 * sets running and subscribes to a source that blocks on the queue on an I/O thread. It flat-maps
 * the taken task into its call and delivers the result on the main thread. After each success or
 * error the subscription is disposed, and while running stays true start is called again for the
 * next task.
 */
package app.taskqueue;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.concurrent.PriorityBlockingQueue;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.disposables.Disposable;

public class TaskConsumer {
    public boolean running;
    public Disposable disposable;
    public PriorityBlockingQueue<Task> queue;

    @SuppressLint("CheckResult")
    public TaskConsumer(PriorityBlockingQueue<Task> queue) {
        this.queue = queue;
    }

    // Blocks until a task is available, then emits it and completes.
    private void consumeQueue(ObservableEmitter<Task> observableEmitter) throws Exception {
        while (running) {
            try {
                // take blocks the I/O thread until the queue holds a task, then removes the task
                // that Task.compareTo orders first.
                Task task = queue.take();
                if (task == null) continue;
                observableEmitter.onNext(task);
                // Completing after one task limits each subscription to a single task; the next
                // task comes from the restart in onNext or onError.
                observableEmitter.onComplete();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt while still running just retries take; once stopped, the loop
                // disposes and exits.
                if (!running) {
                    disposeTask();
                    return;
                }
            }

        }
    }

    public final Observable<Task> createSource() {
        return Observable.create(emitter -> consumeQueue(emitter));
    }

    public final void disposeTask() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    public void start() {
        running = true;
        createSource().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(Task::createObservable)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean aBoolean) {
                        disposeTask();
                        if (running) {
                            TaskConsumer.this.start();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        disposeTask();
                        if (running) {
                            TaskConsumer.this.start();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that disposeTask and stop can cancel the chain that is in
                        // flight.
                        disposable = d;
                    }
                });
    }

    public void stop() {
        running = false;
        disposeTask();
    }
}
