// Stand-in for the Jira host: in-memory long-running tasks.
package com.atlassian.jira.startup;

import com.atlassian.jira.task.ProvidesTaskProgress;
import com.atlassian.jira.task.TaskContext;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the submitted tasks one after another on a daemon thread and keeps their descriptors by task id (numbered
 * from 1). A callable that provides task progress gets a sink that records the last progress on its descriptor.
 */
public class InMemoryTaskManager implements TaskManager {

    private final AtomicLong nextTaskId = new AtomicLong(1);
    private final Map<Long, InMemoryTaskDescriptor<?>> tasks = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "task-manager");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    @SuppressWarnings("unchecked")
    public <V extends Serializable> TaskDescriptor<V> getTask(Long taskId) {
        return taskId == null ? null : (TaskDescriptor<V>) tasks.get(taskId);
    }

    @Override
    public <V extends Serializable> TaskDescriptor<V> submitTask(Callable<V> callable, String taskDescription, TaskContext taskContext) {
        InMemoryTaskDescriptor<V> descriptor = new InMemoryTaskDescriptor<>(nextTaskId.getAndIncrement(), taskDescription, taskContext);
        if (callable instanceof ProvidesTaskProgress) {
            ((ProvidesTaskProgress) callable).setTaskProgressSink((taskProgress, currentSubTask, message) -> {
                descriptor.progress = taskProgress;
                descriptor.message = message;
            });
        }
        tasks.put(descriptor.getTaskId(), descriptor);
        executor.submit(() -> {
            descriptor.started = true;
            try {
                descriptor.result = callable.call();
            } catch (Exception e) {
                descriptor.failure = e;
            } finally {
                descriptor.finished = true;
            }
        });
        return descriptor;
    }

    /**
     * A task's id, description, progress page, last progress, and result or failure.
     */
    static final class InMemoryTaskDescriptor<V extends Serializable> implements TaskDescriptor<V> {

        private final Long taskId;
        private final String description;
        private final TaskContext taskContext;
        volatile boolean started;
        volatile boolean finished;
        volatile long progress;
        volatile String message;
        volatile V result;
        volatile Exception failure;

        InMemoryTaskDescriptor(Long taskId, String description, TaskContext taskContext) {
            this.taskId = taskId;
            this.description = description;
            this.taskContext = taskContext;
        }

        @Override
        public Long getTaskId() {
            return taskId;
        }

        @Override
        public String getProgressURL() {
            return taskContext == null ? null : taskContext.buildProgressURL(taskId);
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public String toString() {
            return "Task " + taskId + " '" + description + "' " + (finished ? (failure == null ? "finished" : "failed: " + failure)
                    : started ? "running, " + progress + "% " + (message == null ? "" : message) : "waiting");
        }
    }
}
