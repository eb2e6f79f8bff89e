/*
 * One queued learning-record upload, made of a VideoHistoryId, a priority and a creation time.
 * compareTo gives the order in which the executor's PriorityBlockingQueue hands tasks out. run()
 * posts the entity's params through saveLearningRecord and turns any successful response into
 * true.
 */
package com.brinenix.hf.xpxt.helper.task;

import com.brinenix.hf.xpxt.model.video.VideoHistoryId;
import com.brinenix.hf.xpxt.net.RetrofitManager;
import com.brinenix.hf.xpxt.net.api.VideoLearningApi;
import com.brinenix.hf.xpxt.net.json.MResponse;

import io.reactivex.Observable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VideoIdSyncTask implements Comparable<VideoIdSyncTask> {

    private static final String TAG = "DbTask";

    /**
     * Source-only constants for annotating priority ints; a larger value is taken from the queue
     * sooner.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {
        /**
         * 优先级 高
         */
        int HIGH = 2;
        /**
         * 优先级 一般
         */
        int DEF = 1;
        /**
         * 优先级 低
         */
        int LOW = 0;
    }


    /**
     * 任务优先级
     */
    private int priority;
    private long addTimeMill;
    private VideoHistoryId entity;

    public VideoIdSyncTask() {
        this(Priority.DEF);
    }

    public VideoIdSyncTask(@Priority int priority) {
        super();
        this.priority = priority;
        // The creation time is the tiebreak between tasks of equal priority.
        this.addTimeMill = System.currentTimeMillis();
    }

    /**
     * An entity task always starts at the default priority.
     */
    public VideoIdSyncTask(VideoHistoryId entity) {
        this(Priority.DEF);
        this.entity = entity;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getAddTimeMill() {
        return addTimeMill;
    }

    public void setAddTimeMill(long addTimeMill) {
        this.addTimeMill = addTimeMill;
    }

    public VideoHistoryId getEntity() {
        return entity;
    }

    public void setEntity(VideoHistoryId entity) {
        this.entity = entity;
    }

    @Override
    public int compareTo(VideoIdSyncTask another) {
        // A higher priority returns -1, so it comes first. Within the same priority the later
        // addTimeMill comes first: a task made at 2000 ms is taken before one made at 1000 ms.
        int ret = 0;
        if (this.getPriority() < another.getPriority()) {
            ret = 1;
        } else if (this.getPriority() > another.getPriority()) {
            ret = -1;
        } else {
            if (this.getAddTimeMill() > another.getAddTimeMill()) {
                ret = -1;
            } else if (this.getAddTimeMill() < another.getAddTimeMill()) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Needs entity to be set, since the no-entity constructors leave it null. Request errors reach
     * the executor's onError, and a null from getRawData also fails the stream under RxJava's map.
     */
    public Observable<Boolean> run() {
        return RetrofitManager.getApi(VideoLearningApi.class)
                .saveLearningRecord(entity.getParams())
                .map(MResponse::getRawData)
                .map(j -> true);
    }


}
