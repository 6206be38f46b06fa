/*
 * Runs one CommandTask at a time under this object's lock and returns the message the task leaves
 * behind. send wraps the message in a fresh task. cancel takes no lock, so it can reach the
 * running task through currentTask while send is blocked.
 */
package com.zenlavik.net;

import java.util.HashMap;

public class CommandExecutor {
    private final HashMap<Object, CommandMessage> pendingResults = new HashMap<>();
    private CommandTask currentTask;
    private int nestingDepth = 0;
    private boolean cancelled = false;

    private synchronized CommandMessage executeTask(CommandTask task) {
        CommandMessage result = null;
        // A cancel flagged before this task starts yields code -26 without running the task.
        if (cancelled) {
            result = new CommandMessage(-26);
        } else if (task.callbackTarget != null) {
            // A result already stored for this callback target is returned instead of running the
            // task.
            synchronized (pendingResults) { result = pendingResults.remove(task.callbackTarget); }
            if (result == null) {
                currentTask = task;
                task.execute();
                result = task.command;
                currentTask = null;
            }
        } else {
            currentTask = task;
            task.execute();
            result = task.command;
            currentTask = null;
        }
        return result;
    }
    public CommandMessage send(CommandMessage command, int timeoutMillis) {
        // Clears any earlier cancel, so a cancel only affects a send that is already in progress.
        cancelled = false;
        nestingDepth++;
        CommandTask task = new CommandTask().setup(command, timeoutMillis);
        CommandMessage result = executeTask(task);
        nestingDepth--;
        return result;
    }
    public void cancel() {
        cancelled = true;
        if (currentTask != null) {
            currentTask.cancel();
        }
    }
}
