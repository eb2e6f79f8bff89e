/*
 * Gives news channel fragments optional selection and message hooks, both empty by default.
 */
package com.brinenix.hf.xpxt.activity.newsfragment;

public interface INewsChannelBase {

    default void onFragmentSelected(String tag){
        //重写此方法可在此fragment每次被选中时自动调用一次
    }

    default void showMessage(String message) {
    }
}
