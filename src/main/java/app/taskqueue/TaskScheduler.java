/*
 * Keeps one process-wide scheduler that owns the task queue and at most one consumer draining it.
 * Tasks can be added before or after start, and the queue outlives stop, so pending tasks wait for
 * the next start.
 */
package app.taskqueue;

import java.util.concurrent.PriorityBlockingQueue;

public class TaskScheduler {
    public static TaskScheduler instance;

    public static TaskScheduler getInstance() {
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                if (instance == null) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }

    public TaskConsumer consumer;

    public final PriorityBlockingQueue<Task> queue;
    public boolean started;

    public TaskScheduler() {
        started = false;
        queue = new PriorityBlockingQueue<>();
    }

    public int addTask(Task task) {
        // Task does not override equals, so contains compares identity: the same object is never
        // queued twice, but distinct tasks with identical fields are. The queue size after the
        // attempt is returned.
        if (task != null && !queue.contains(task)) {
            queue.add(task);
        }
        return queue.size();
    }

    public void start() {
        if (!started) {
            stop();
            consumer = new TaskConsumer(queue);
            consumer.start();
            started = true;
        }
    }

    public void stop() {
        try {
            if (consumer != null) {
                consumer.stop();
                consumer = null;
            }
            started = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
