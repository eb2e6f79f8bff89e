/*
 * Declares a LifecycleView implementation that has no members of its own.
 */
package com.brinenix.hf.xpxt.helper.location;

import com.brinenix.hf.xpxt.mvp.LifecycleView;

public class LocationHelper implements LifecycleView {

}
