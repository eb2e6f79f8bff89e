/*
 * Represents one queued request that sends a VideoRecordRequest body through an API call, ordered
 * by priority and creation time inside a priority queue. A task is built, given its request
 * through setRequest, and later turned into that call by createObservable.
 */
package app.taskqueue;

import app.video.VideoRecordRequest;

import app.network.RetrofitClient;

import app.api.CurriculumApi;

import io.reactivex.Observable;

import app.network.ResponseMapper;

public class Task implements Comparable<Task> {
    public static final int PRIORITY_NORMAL = 1;

    public int priority;
    /**
     * Set once in the constructor from the wall clock; compareTo uses it as the tiebreaker.
     */
    public long createTime;
    public VideoRecordRequest request;

    public Task() {
        this(PRIORITY_NORMAL);
    }

    public Task(int priority) {
        this.priority = priority;
        this.createTime = System.currentTimeMillis();
    }

    // Higher priority first; on equal priority the more recently created task comes first.
    @Override
    public int compareTo(Task queueObject) {
        if (this.getPriority() < queueObject.getPriority()) {
            return 1;
        } else if (this.getPriority() > queueObject.getPriority()) {
            return -1;
        } else if (this.getCreateTime() > queueObject.getCreateTime()) {
            return -1;
        } else if (this.getCreateTime() < queueObject.getCreateTime()) {
            return 1;
        } else {
            return 0;
        }
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getPriority() {
        return priority;
    }

    public Observable<Boolean> createObservable() {
        CurriculumApi api = RetrofitClient.createService(CurriculumApi.class);
        // setRequest must run before the task is consumed, or this dereferences null.
        return api.saveLearningRecord(request.toRequestBody())
                .map(ResponseMapper::extract)
                .map(s -> parseResult(s));
    }

    /**
     * Returns true for any input, so a successful call emits true; failures reach subscribers only
     * as errors.
     */
    public static Boolean parseResult(String json) throws Exception {
        return true;
    }

    /**
     * Stores a reference to the given request object rather than a copy of it.
     */
    public void setRequest(VideoRecordRequest request) {
        this.request = request;
    }
}
