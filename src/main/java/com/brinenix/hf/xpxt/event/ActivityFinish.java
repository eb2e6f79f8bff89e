package com.brinenix.hf.xpxt.event;

/**
 * Activity finish通知
 */
public class ActivityFinish {

}
