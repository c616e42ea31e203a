/*
 * Runs Runnables on one shared scheduled pool of twice the processor count, each with an optional
 * delay, tag and group. Tasks of one group run in turn: enqueue holds a task back while a queued
 * task of its group is pending, and each finish removes its task and enqueues the first remaining
 * pending task of the same group. pendingTasks is read and changed under the class lock, which
 * enqueue and finish both hold.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTasks {

    public static final Executor defaultExecutor =
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    public static final Executor executor = defaultExecutor;

    public static final ThreadLocal<String> currentTag = new ThreadLocal<>();
    public static final List<DelayedTask> pendingTasks = new ArrayList<>();

    /**
     * Delay is in milliseconds; a positive delay needs a ScheduledExecutorService, otherwise the
     * task is submitted at once. Null comes back only for a plain Executor.
     */
    public static Future<?> schedule(Runnable task, long delay) {
        if (delay > 0) {
            if (executor instanceof ScheduledExecutorService) {
                return ((ScheduledExecutorService) executor).schedule(task, delay, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else if (executor instanceof ExecutorService) {
            return ((ExecutorService) executor).submit(task);
        } else {
            executor.execute(task);
        }
        return null;
    }

    /**
     * Example: A and B share group g. A is scheduled and stored with queued true; B sees A
     * pending, so it is stored with queued false and no future until A finishes.
     */
    public static synchronized void enqueue(DelayedTask task) {
        Future<?> future = null;
        // Add task to queue unless there are pending tasks with the task group.
        if (task.group == null || !hasPendingTask(task.group)) {
            task.queued = true;
            future = schedule(task, task.delay);
        }

        // Keep the task pending if it has a tag or a group and has not started yet.
        if ((task.tag != null || task.group != null) && !task.started.get()) {
            task.future = future;
            pendingTasks.add(task);
        }
    }

    public static boolean hasPendingTask(String group) {
        for (DelayedTask pending : pendingTasks) {
            if (pending.queued && group.equals(pending.group)) {
                return true;
            }
        }
        return false;
    }

    public static DelayedTask takePendingTask(String group) {
        for (int i = 0, count = pendingTasks.size(); i < count; i++) {
            DelayedTask task = pendingTasks.get(i);
            if (group.equals(task.group)) {
                return pendingTasks.remove(i);
            }
        }
        return null;
    }

    public static abstract class DelayedTask implements Runnable {
        public final AtomicBoolean started = new AtomicBoolean();

        public String tag;
        public long delay;
        public long expiresAt;
        public String group;
        public Future<?> future;
        public boolean queued;

        /**
         * An empty tag or group becomes null, and a delay of 0 or less leaves delay and expiresAt
         * at 0.
         */
        public DelayedTask(String tag, long delay, String group) {
            if (!"".equals(tag)) {
                this.tag = tag;
            }

            if (delay > 0) {
                this.delay = delay;
                expiresAt = System.currentTimeMillis() + delay;
            }

            if (!"".equals(group)) {
                this.group = group;
            }
        }

        @Override
        public void run() {
            // getAndSet lets the body run at most once per task.
            if (started.getAndSet(true)) {
                return;
            }
            try {
                currentTag.set(group);
                doWork();
            } finally {
                finish();
            }
        }

        public abstract void doWork();

        public final void finish() {
            if (tag == null && group == null) {
                return;
            }
            currentTag.set(null);
            synchronized (BackgroundTasks.class) {
                pendingTasks.remove(this);
                if (group != null) {
                    DelayedTask next = takePendingTask(group);
                    if (next != null) {
                        if (next.delay != 0) {
                            // The next task gets what is left of this task's deadline: expiresAt
                            // 10000 and now 9400 give 600 ms, a past deadline gives 0; a next task
                            // with no delay stays immediate.
                            next.delay = Math.max(0, expiresAt - System.currentTimeMillis());
                        }
                        enqueue(next);
                    }
                }
            }
        }
    }
}
