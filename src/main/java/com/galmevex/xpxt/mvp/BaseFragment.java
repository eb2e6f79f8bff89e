/*
 * Fragment counterpart of the activity base. The presenter hook runs in onViewCreated with the
 * inflated view. The later onActivityCreated callback attaches the shared CompositeDisposable and
 * initialises the presenter from saved state or, on first creation, from the fragment arguments.
 * onDestroy disposes that container and then runs onExtraDestroy, while state saving, stopping and
 * activity results forward to overridable empty hooks.
 */
package com.galmevex.xpxt.mvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import presenter.Presenter;

import com.galmevex.xpxt.helper.avoid.ActivityResultHelper;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Fragment基础类
 */
public class BaseFragment<V extends Presenter> extends Fragment
{

    public V presenter;
    public CompositeDisposable disposable;

    public ActivityResultHelper avoidHelper;

    public ActivityResultHelper getAvoidHelper()
    {
        // Cached on the first call with the activity the fragment is attached to at that moment.
        if (avoidHelper == null)
            avoidHelper = new ActivityResultHelper(getActivity());
        return avoidHelper;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // 创建配套Presenter类
        createPresenter(view);
    }

    @Nullable
    public V createPresenter(View view)
    {
        return null;
    }

    public boolean hasPresenter()
    {
        return presenter != null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The presenter gets the disposable before init, so subscriptions made during init or
        // start can go into it.
        attachDisposable();

        initPresenter(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets subclasses handle results without overriding the framework method.
        onFragmentResult(requestCode, resultCode, data);
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        releaseDisposable();

        // Runs after the disposable is released, so subscriptions are already cancelled when the
        // hook runs.
        onExtraDestroy();
    }

    private void releaseDisposable()
    {
        if (disposable != null)
            disposable.dispose();
        disposable = null;
    }

    public void onExtraDestroy()
    {

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Subclass state is written first, so a presenter key with the same name overwrites it.
        onExtraSaveState(outState);

        // Presenter保存状态
        if (presenter != null)
            presenter.saveState(outState);
    }

    public void onExtraSaveState(Bundle outState)
    {

    }

    public CompositeDisposable getDisposable()
    {
        if (disposable == null)
            disposable = new CompositeDisposable();
        return disposable;
    }

    public V getPresenter()
    {
        return presenter;
    }

    @MainThread
    @NonNull
    public ViewModel createViewModel(@NonNull Class modelClass)
    {
        return new ViewModelProvider(this).get(modelClass);
    }

    private void attachDisposable()
    {
        if (hasPresenter())
            this.<V>getPresenter().setDisposable(getDisposable());
    }

    private void initPresenter(Bundle savedInstanceState)
    {
        if (presenter != null)
        {
            getLifecycle().addObserver(presenter);

            // 初始化配置
            if (savedInstanceState != null)
                presenter.init(savedInstanceState);
            else
                presenter.init(getArguments());

            if (presenter.shouldStart())
                presenter.start();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        onExtraStop();
    }

    public void onExtraStop()
    {

    }
}
