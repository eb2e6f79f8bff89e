// Stand-in for XUtil's com.xuexiang.xutil.app.ActivityLifecycleHelper (XUtil is not served): the app only constructs it.
package com.xuexiang.xutil.app;

public class ActivityLifecycleHelper {
}
