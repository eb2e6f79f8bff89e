/*
 * Event value holding a subject string and a long video id; the subject is public, and both have
 * getters and setters.
 */
package com.brinenix.hf.xpxt.event;

public class LastVideoPlayCompleteEvent {

    public String subject;

    private long videoId;

    public LastVideoPlayCompleteEvent(String subject, long videoId) {
        this.subject = subject;
        this.videoId = videoId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }
}
