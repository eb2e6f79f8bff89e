/*
 * Takes sync tasks one at a time from a shared priority queue and runs each one's upload, then
 * subscribes again for the next task. start() builds a chain that blocks on take() on a new thread
 * and emits a single task. It then flatMaps that task into its run() result. On the main thread it
 * disposes the finished subscription and calls start() again while isRunning is set. stop() clears
 * the flag and disposes the current subscription through interrupt().
 */
package com.brinenix.hf.xpxt.helper.task;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 队列执行器
 */
public class VideoIdSyncExecutor {

    private boolean isRunning;
    private PriorityBlockingQueue<VideoIdSyncTask> tasks;
    private Disposable mDisposable;

    public VideoIdSyncExecutor(PriorityBlockingQueue<VideoIdSyncTask> tasks) {
        this.tasks = tasks;
    }

    private Observable<VideoIdSyncTask> getTask() {
        return Observable.create(emitter -> {
            // Each subscription does one pass: after a task is emitted and completed, the break
            // below exits the loop. An InterruptedException while still running retries the take,
            // and otherwise disposes and exits.
            while (isRunning) {
                try {
                    // take() blocks this worker thread until a task exists. The queue hands out
                    // the task that VideoIdSyncTask.compareTo ranks first.
                    VideoIdSyncTask task = tasks.take();
                    if (task == null) {
                        continue;
                    }
                    emitter.onNext(task);
                    // Completing straight after one emission means each subscription handles
                    // exactly one task.
                    emitter.onComplete();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (isRunning) {
                        continue;
                    }
                    interrupt();
                }
                break;
            }
        });
    }

    public void start() {
        isRunning = true;
        // newThread keeps the blocking take() off the main thread, and the results are then
        // observed on the main thread.
        getTask().subscribeOn(Schedulers.newThread())
                .flatMap(VideoIdSyncTask::run)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // The finished chain is disposed before start() subscribes a new one, so
                        // mDisposable always refers to the live chain.
                        interrupt();
                        if (isRunning) {
                            start();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed upload does not stop processing; the failed task has already
                        // left the queue and is not put back.
                        e.printStackTrace();
                        interrupt();
                        if (isRunning) {
                            start();
                        }
                    }
                });
    }

    public void stop() {
        isRunning = false;
        interrupt();
    }

    private void interrupt() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

}
