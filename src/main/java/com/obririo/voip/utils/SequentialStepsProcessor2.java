/*
 * Wraps a SimpleTaskExecutor set to stop at the first failing task and turns its per-task events
 * into two listener events. Completion is reported once every task passed to the constructor has
 * completed. Failure is reported with the reason of the failing task. start simply starts the
 * executor.
 */
package com.obririo.voip.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SequentialStepsProcessor2 {

    public interface ITask extends SimpleTaskExecutor.ITask {}

    public interface IExecutionStateListener {
        void onExecutionCompleted();

        void onExecutionFailed(Exception exception);
    }

    private final Set<IExecutionStateListener> mListeners = new HashSet<IExecutionStateListener>();

    private SimpleTaskExecutor mWorker = new SimpleTaskExecutor();

    public SequentialStepsProcessor2(ITask... steps) {
        mWorker.setStopExecutionOnTaskFailure(true);
        mWorker.addTasks(steps);

        // Tracks only the constructor's tasks; because this is a set, a task passed twice counts
        // once.
        final Set<ITask> uncompletedTasks = new HashSet<ITask>(Arrays.asList(steps));

        mWorker.addListener(new SimpleTaskExecutor.ITaskStateListener() {

            @Override
            public void onTaskExecutionStarted(SimpleTaskExecutor.ITask task) {

            }

            @Override
            public void onTaskExecutionCompleted(SimpleTaskExecutor.ITask task) {
                uncompletedTasks.remove(task);

                // Completion is reported only from this callback, when the last tracked task
                // finishes, so at least one task must complete for it to fire.
                if(uncompletedTasks.isEmpty()) {
                    notifyCompletion();
                }
            }

            @Override
            public void onTaskExecutionFailed(SimpleTaskExecutor.ITask task, Exception reason) {
                // Forwards each failure the executor reports to every listener.
                notifyFailure(reason);
            }

        });
    }

    public void addListener(IExecutionStateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IExecutionStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void notifyCompletion() {
        synchronized (mListeners) {
            // Listeners are called while the set's lock is held, in hash-set order.
            for(IExecutionStateListener listener : mListeners) {
                listener.onExecutionCompleted();
            }
        }
    }

    public void notifyFailure(Exception exception) {
        synchronized (mListeners) {
            for(IExecutionStateListener listener : mListeners) {
                listener.onExecutionFailed(exception);
            }
        }
    }

    public void start() {
        mWorker.start();
    }

}
