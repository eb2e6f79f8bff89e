/*
 * Process-wide holder of the video-ID sync queue and of the one executor that drains it. addTask
 * and addTasks put tasks into mTasks, skipping any that the queue already contains. start() builds
 * an executor over that same queue, so tasks added before or after starting are both consumed.
 * stop() discards the executor but keeps the pending tasks, while release() also empties them.
 */
package com.brinenix.hf.xpxt.helper.task;

import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class VideoIdSyncQueue {
    /**
     * 队列实例
     */
    private static VideoIdSyncQueue mQueue;

    /**
     * 执行器
     */
    private VideoIdSyncExecutor mTaskExecutor;

    /**
     * 是否已启动
     */
    private boolean mStart = false;
    /**
     * 任务队列
     */
    private final PriorityBlockingQueue<VideoIdSyncTask> mTasks = new PriorityBlockingQueue<>();

    private VideoIdSyncQueue() {

    }


    /**
     * 获取队列实例 单例模式
     *
     * @return 队列实例
     */
    public static VideoIdSyncQueue getInstance() {
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (mQueue == null) {
            synchronized (VideoIdSyncQueue.class) {
                if (mQueue == null) {
                    mQueue = new VideoIdSyncQueue();
                }
            }
        }
        return mQueue;
    }

    /**
     * 启动队列
     */
    public void start() {
        // Repeated calls do nothing until stop() clears mStart. The stop() inside also disposes
        // any executor left from an earlier run.
        if (!mStart) {
            //重启任务
            stop();
            mTaskExecutor = new VideoIdSyncExecutor(mTasks);
            //执行任务
            mTaskExecutor.start();
            mStart = true;
            return;
        }
    }

    /**
     * 添加一个任务到队列中
     *
     * @param videoValidationDownloadTask 任务信息
     * @return 队列中任务的数量
     */
    public int addTask(VideoIdSyncTask videoValidationDownloadTask) {
        if (videoValidationDownloadTask == null) {
            // A null task is ignored and only the current count is returned.
            return mTasks.size();
        }
        //检查是否存在
        if (!mTasks.contains(videoValidationDownloadTask)) {
            mTasks.add(videoValidationDownloadTask);
        }
        return mTasks.size();
    }

    public int addTasks(List<VideoIdSyncTask> videoValidationDownloadTasks) {
        if (videoValidationDownloadTasks == null || videoValidationDownloadTasks.isEmpty()) {
            return mTasks.size();
        }
        for (VideoIdSyncTask videoValidationDownloadTask : videoValidationDownloadTasks) {
            //检查是否存在
            if (!mTasks.contains(videoValidationDownloadTask)) {
                mTasks.add(videoValidationDownloadTask);
            }
        }
        return mTasks.size();
    }


    /**
     * 停止队列
     */
    public void stop() {
        try {
            if (mTaskExecutor != null) {
                mTaskExecutor.stop();
                mTaskExecutor = null;
            }
            // Clearing the flag lets a later start() create a fresh executor.
            mStart = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放任务队列
     */
    public void release() {
        stop();
        mTasks.clear();
    }

}
