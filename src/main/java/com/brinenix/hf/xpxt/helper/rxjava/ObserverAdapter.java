/*
 * Serves as a do-nothing RxJava Observer base whose only behavior is optional error reporting
 * through ExceptionProcess. That reporting depends on an Activity reference, which is dropped once
 * the stream emits, completes or fails.
 */
package com.brinenix.hf.xpxt.helper.rxjava;

import android.app.Activity;

import com.brinenix.hf.xpxt.net.exception.ExceptionProcess;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Ignores items. When built with an Activity and showToast true, an error is passed to ExceptionProcess.processError.
 */
public class ObserverAdapter<T> implements Observer<T> {

    Activity activity;
    /**
     * Defaults to true, but matters only when an Activity was supplied.
     */
    boolean showToast = true;

    /**
     * 不显示错误信息，需要自己处理
     */
    public ObserverAdapter(){

    }

    /**
     * 自动显示错误的toast信息
     * @param activity
     */
    public ObserverAdapter(Activity activity) {
        this.activity = activity;
        this.showToast = true;
    }

    /**
     *
     * @param activity
     * @param showToast
     */
    public ObserverAdapter(Activity activity, boolean showToast) {
        this.activity = activity;
        this.showToast = showToast;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        // Clearing the Activity on the first item means an error after any emission is only
        // printed and not passed to ExceptionProcess.
        activity = null;
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (activity != null) {
            if (showToast) {
                ExceptionProcess.processError(activity, e);
            }
            this.activity = null;
        }
    }

    @Override
    public void onComplete() {
        activity = null;
    }
}
