/*
 * Runs a list of steps one after another on a background thread and waits for each step to signal
 * its own completion before starting the next. A step's execute may start asynchronous work and
 * call markAsCompleted later. That call sets the step's flag and wakes the runner through the
 * mSteps monitor. Listeners are told when each step starts and completes and when the whole run
 * finishes. Steps are inner classes of the processor, so they share its step list as their lock.
 */
package com.obririo.voip.utils;

import com.obririo.voip.utils.logging.PtLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

abstract public class SequentialStepsProcessor {

    public interface IProcessStateListener {
        void notifyStepStarted(IProcessStep step);

        void notifyStepCompleted(IProcessStep step);

        void notifyProcessCompleted();
    }

    /**
     * Each step must eventually call markAsCompleted, or the runner thread keeps waiting on it.
     */
    abstract public class IProcessStep {
        public static final int DEFAULT_STEP_ID = -1;

        private boolean mIsCompleted = false;
        private int mStepId;

        public IProcessStep(int stepId) {
            mStepId = stepId;
        }

        public IProcessStep() {
            this(DEFAULT_STEP_ID);
        }

        abstract public void execute();

        boolean isCompleted() {
            return mIsCompleted;
        }

        public int getStepId() {
            return mStepId;
        }

        /**
         * Returns -1 unless a subclass overrides it.
         */
        public int getStepNotificationResourceId() {
            return -1;
        }

        /**
         * The flag is set before the lock is taken, and the runner checks it before each wait, so
         * a completion that arrives during execute is not missed.
         */
        protected void markAsCompleted() {
            mIsCompleted = true;
            synchronized (mSteps) {
                mSteps.notify();
            }
        }

        /**
         * Clears the flag so the step can be waited on again in a later run.
         */
        protected void reset() {
            mIsCompleted = false;
        }

    }

    public static final String TAG = SequentialStepsProcessor.class.getSimpleName();

    private final Collection<IProcessStateListener> mListeners = new ArrayList<IProcessStateListener>();
    /**
     * Also the monitor that steps notify and the runner waits on.
     */
    private final List<IProcessStep> mSteps = new ArrayList<IProcessStep>();

    private IProcessStep mCurrentStep;
    private boolean isInProgress;

    /**
     * Creates SequentialStepsProcessor object with given steps
     *
     * @param processSteps - steps to add
     */
    public SequentialStepsProcessor(IProcessStep... processSteps) {
        mSteps.addAll(Arrays.asList(processSteps));
    }

    public void addProcessStateListener(IProcessStateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeProcessStateListener(IProcessStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Adds additional step to the steps queue
     *
     * @param processStep - step to execute
     */
    public void addStep(IProcessStep processStep) {
        synchronized (mSteps) {
            mSteps.add(processStep);
        }
    }

    /**
     * Starts processor
     */
    public void start() {
        // Each call starts a new thread; the mSteps lock makes concurrent runs take turns instead
        // of interleaving.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set before the lock is taken, so it is already true while this run waits behind
                // another one.
                isInProgress = true;
                synchronized (mSteps) {

                    // Size is re-read on each pass. addStep can take the lock while the runner
                    // waits, so steps added mid-run are still executed.
                    for (int i = 0; i < mSteps.size(); i++) {
                        IProcessStep step = mSteps.get(i);
                        mCurrentStep = step;

                        notifyStepStarted(step);

                        // Runs with the mSteps lock held, so execute can call markAsCompleted
                        // directly on this thread. Work on other threads can take the lock only
                        // while the runner is waiting below.
                        mCurrentStep.execute();

                        // A loop instead of a single wait, so spurious wake-ups and interrupts
                        // lead back to waiting until the flag is set.
                        while (!mCurrentStep.isCompleted()) {
                            try {
                                mSteps.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        notifyStepCompleted(mCurrentStep);
                    }
                    // Cleared so getCurrentStepId reports DEFAULT_STEP_ID once the run is over.
                    mCurrentStep = null;

                    notifyCompletion();
                }
                isInProgress = false;
            }
        }).start();
    }

    /**
     * Without this, a step left completed by an earlier run is executed again, but the runner does
     * not wait for it.
     */
    public void reset() {
        synchronized (mSteps) {
            for (IProcessStep step : mSteps) {
                step.reset();
            }
            isInProgress = false;
            mCurrentStep = null;
        }
    }

    public boolean isInProgress() {
        return isInProgress;
    }

    public int getCurrentStepId() {
        return mCurrentStep != null ? mCurrentStep.getStepId() : IProcessStep.DEFAULT_STEP_ID;
    }

    private void notifyStepStarted(IProcessStep step) {
        synchronized (mListeners) {
            // Iterates over a copy and catches each listener's exception, so a listener that
            // throws or changes the list does not stop the others.
            for (IProcessStateListener listener : new ArrayList<IProcessStateListener>(mListeners)) {
                try {
                    listener.notifyStepStarted(step);
                } catch (Exception ignore) {
                    PtLog.wtf(TAG, ignore);
                }
            }
        }
    }

    private void notifyStepCompleted(IProcessStep step) {
        synchronized (mListeners) {
            for (IProcessStateListener listener : new ArrayList<IProcessStateListener>(mListeners)) {
                try {
                    listener.notifyStepCompleted(step);
                } catch (Exception ignore) {
                    PtLog.wtf(TAG, ignore);
                }
            }
        }
    }

    private void notifyCompletion() {
        synchronized (mListeners) {
            for (IProcessStateListener listener : new ArrayList<IProcessStateListener>(mListeners)) {
                try {
                    listener.notifyProcessCompleted();
                } catch (Exception ignore) {
                    PtLog.wtf(TAG, ignore);
                }
            }
        }
    }
}
