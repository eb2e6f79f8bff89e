/*
 * Callback whose doNext receives one long value per notification.
 */
package com.brinenix.hf.xpxt.helper.timer;

/**
 * 通知接口
 */
public interface IRxNext {
    void doNext(long number);
}
