/*
 * Default Presenter whose lifecycle callbacks do nothing and which always asks to be started. It
 * keeps the CompositeDisposable handed over by its host, so subclasses can add subscriptions that
 * the host disposes on destroy. release delegates to the onRelease hook for subclass cleanup.
 */
package com.galmevex.xpxt.mvp;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import presenter.Presenter;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 基础Presenter实现类
 */
public abstract class BasePresenterImpl<V> implements Presenter<V>
{
    public CompositeDisposable disposable;

    @Override
    public void setDisposable(CompositeDisposable disposable)
    {
        // The host owns and disposes this container; the presenter only adds to it.
        this.disposable = disposable;
    }

    @Override
    public boolean shouldStart()
    {
        // Hosts call start immediately after init whenever this returns true.
        return true;
    }

    @Override
    public void release()
    {
        onRelease();
    }

    /**
     * Presenter释放时调用，供子类扩展
     */
    public void onRelease()
    {

    }

    @Override
    public void onLifecycleChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event)
    {
        // do nothing
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner)
    {
        // do nothing
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner)
    {
        // do nothing
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner)
    {
        // do nothing
    }

    @Override
    public void saveState(Bundle bundle)
    {

    }

}
