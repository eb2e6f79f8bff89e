/*
 * Event object with one public flag, isMeFragmentSend, which stays false unless the one-argument
 * constructor sets it.
 */
package com.brinenix.hf.xpxt.event;

public class UserContentChangeEvent {

    public boolean isMeFragmentSend;

    public UserContentChangeEvent() {
        this.isMeFragmentSend = false;
    }

    public UserContentChangeEvent(boolean isMeFragmentSend) {
        this.isMeFragmentSend = isMeFragmentSend;
    }
}
