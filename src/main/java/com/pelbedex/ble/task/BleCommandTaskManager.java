package com.pelbedex.ble.task;

import android.os.Handler;

import java.util.LinkedList;

/**
 * Runs queued commands one at a time on the handler's thread. A command that waits for its reply
 * holds the queue until onNotificationReceived names its type; after its last try times out its
 * type goes to the failure listener and the next command runs.
 */
public class BleCommandTaskManager {

    public interface CommandFailureListener {
        void onCommandFailure(String type);
    }

    private final Handler handler;
    private final CommandFailureListener failureListener;
    private final LinkedList<BleCommandTask> tasks = new LinkedList<>();
    private BleCommandTask currentTask;
    private int tries;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BleCommandTask task = currentTask;
            if (task == null) {
                return;
            }
            if (tries <= task.retries) {
                execute(task);
            } else {
                currentTask = null;
                failureListener.onCommandFailure(task.type);
                next();
            }
        }
    };

    public BleCommandTaskManager(Handler handler, CommandFailureListener failureListener) {
        this.handler = handler;
        this.failureListener = failureListener;
    }

    public void addTask(BleCommandTask task) {
        tasks.add(task);
        if (currentTask == null) {
            next();
        }
    }

    /**
     * A reply for any other type than the waiting command's is ignored.
     */
    public void onNotificationReceived(String type) {
        if (currentTask != null && currentTask.type.equals(type)) {
            handler.removeCallbacks(timeoutRunnable);
            currentTask = null;
            next();
        }
    }

    public void clearTasks() {
        handler.removeCallbacks(timeoutRunnable);
        tasks.clear();
        currentTask = null;
    }

    private void next() {
        while (currentTask == null && !tasks.isEmpty()) {
            BleCommandTask task = tasks.poll();
            tries = 0;
            if (task.retries > 0) {
                currentTask = task;
                execute(task);
            } else {
                task.executeCommand();
            }
        }
    }

    private void execute(BleCommandTask task) {
        tries++;
        // The timeout is armed before the command runs, so a reply that arrives while it runs
        // still finds it.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, task.timeout);
        task.executeCommand();
    }
}
