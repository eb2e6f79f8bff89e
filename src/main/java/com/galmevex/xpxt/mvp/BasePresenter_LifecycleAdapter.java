/*
 * Routes lifecycle events from an observed owner to a Presenter. An onAny pass goes only to
 * onLifecycleChanged. ON_DESTROY maps to release, and ON_RESUME, ON_PAUSE and ON_STOP map to the
 * matching callbacks; ON_CREATE and ON_START call nothing. Each call is gated by the optional
 * MethodCallsLogger.
 */
package com.galmevex.xpxt.mvp;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

import presenter.Presenter;

public class BasePresenter_LifecycleAdapter implements GeneratedAdapter
{

    public final Presenter presenter;
    
    public BasePresenter_LifecycleAdapter(Presenter presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger)
    {
        // Without a logger every matching call runs; with one, a call runs only when approveCall
        // allows it for that method name.
        boolean hasLogger = (logger != null);
        if (onAny)
        {
            if (!hasLogger || logger.approveCall("onLifecycleChanged", 4))
            {
                presenter.onLifecycleChanged(owner, event);
            }
            // The onAny pass returns here, so it never also triggers the event-specific methods;
            // those come from a separate call with onAny false.
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY)
        {
            // Destruction is where the presenter's release, and so its onRelease hook, runs.
            if (!hasLogger || logger.approveCall("release", 1))
            {
                presenter.release();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME)
        {
            if (!hasLogger || logger.approveCall("onResume", 2))
            {
                presenter.onResume(owner);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE)
        {
            if (!hasLogger || logger.approveCall("onPause", 2))
            {
                presenter.onPause(owner);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP)
        {
            if (!hasLogger || logger.approveCall("onStop", 2))
            {
                presenter.onStop(owner);
            }
        }
    }
}
