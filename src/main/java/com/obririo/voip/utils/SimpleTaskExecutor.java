/*
 * Runs queued tasks one at a time on a single worker thread and reports each start, completion and
 * failure to the registered listeners. addTasks appends under a shared lock and wakes the worker,
 * and processCommandQueue waits on that lock while the queue is empty. Each task executes while
 * the lock is held, so addTasks, stop and start block until the current task returns. stop() sets
 * a flag that ends the loop, and interrupt() interrupts and joins the worker.
 */
package com.obririo.voip.utils;

import com.obririo.voip.utils.logging.PtLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Executes tasks.
 */
public class SimpleTaskExecutor
{
	public static final String TAG = SimpleTaskExecutor.class.getSimpleName();

	// This is the main queue which holds commands sent to thus state machine.
	private final Queue<ITask> mQueue = new LinkedList<ITask>();
	/**
	 * Guards mQueue and isStopped; the worker waits on it and producers notify it.
	 */
	private final Object lock = new Object();

	// This is the worker thread.
	private Thread mWorker;
	private boolean isStopped;
	/**
	 * When true, a task that throws ends the worker loop after its failure has been reported.
	 */
	private boolean stopExecutionOnTaskFailure;

	// Listeners listening to state changes.
	private final Set<ITaskStateListener> mListeners = new HashSet<>();

	public void addListener(ITaskStateListener listener)
	{
		synchronized (mListeners)
		{
			mListeners.add(listener);
		}
	}

	public void removeListener(ITaskStateListener listener)
	{
		synchronized (mListeners)
		{
			mListeners.remove(listener);
		}
	}

	public void notifyTaskExecutionStarted(ITask task)
	{
		synchronized (mListeners)
		{
			for (ITaskStateListener listener : mListeners)
				listener.onTaskExecutionStarted(task);
		}
	}

	public void notifyTaskExecutionCompleted(ITask task)
	{
		synchronized (mListeners)
		{
			for (ITaskStateListener listener : mListeners)
				listener.onTaskExecutionCompleted(task);
		}
	}

	public void notifyTaskExecutionFailed(ITask task, Exception reason)
	{
		synchronized (mListeners)
		{
			for (ITaskStateListener listener : mListeners)
				listener.onTaskExecutionFailed(task, reason);
		}
	}
	
	public void setStopExecutionOnTaskFailure(boolean value)
	{
		this.stopExecutionOnTaskFailure = value;
	}

	public void start()
	{
		synchronized (lock)
		{
			// stop() leaves mWorker set, so only interrupt() lets a later start() create a new
			// worker.
			if (mWorker != null)
			{
				PtLog.debug(TAG, "State machine is already running...");
			}
			else
			{
				PtLog.info(TAG, "Starting state machine...");
				// Create worker thread.
				mWorker = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						processCommandQueue();
					}
				});
				
				// Reset before the thread starts so that an earlier stop() doesn't end the new
				// loop at once.
				isStopped = false;
				mWorker.start();
			}
		}
	}

	public void stop()
	{
		synchronized (lock)
		{
			isStopped = true;
			lock.notifyAll();
		}
	}

	public void interrupt()
	{
		synchronized (lock)
		{
			if (mWorker == null)
			{
				PtLog.debug(TAG, "Already stopped!");
				return;
			}

			PtLog.info(TAG, "Stopping state machine...");
			mWorker.interrupt();
			lock.notifyAll();
		}

		try
		{
			// Joined outside the lock because the worker must reacquire it to leave wait() and
			// finish, so joining while holding it would deadlock.
			mWorker.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		mWorker = null;
	}

	public void addTasks(ITask... tasks)
	{
		synchronized (lock)
		{
			mQueue.addAll(Arrays.asList(tasks));
			// A single worker waits, so notify is enough; it drains every added task before
			// waiting again.
			lock.notify();
		}
	}

	private void processCommandQueue()
	{
		while (!mWorker.isInterrupted() && !isStopped)
		{
			try
			{
				synchronized (lock)
				{
					// Looping rechecks the condition after spurious wake-ups.
					while (mQueue.isEmpty() && !isStopped)
					{
						// Block until there is smth to process.
						lock.wait();
					}
					ITask task = isStopped ? null : mQueue.poll();
					// Woken up by stop(), or stopped while tasks are queued.
					if (task == null)
						continue;
					notifyTaskExecutionStarted(task);
					try
					{
						task.execute();
						notifyTaskExecutionCompleted(task);
					}
					catch (Exception e)
					{
						PtLog.wtf(TAG, e);
						notifyTaskExecutionFailed(task, e);
						// The failed task is already removed from the queue; later tasks stay
						// queued but do not run.
						if (stopExecutionOnTaskFailure)
							isStopped = true;
					}
				}
			}
			catch (InterruptedException e)
			{
				PtLog.warn(TAG, e);
				// Reached when interrupt() hits the worker inside wait(); the status is restored
				// and the loop ends.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	public interface ITask
	{
		public void execute();
	}
	
	public interface ITaskStateListener
	{
		void onTaskExecutionStarted(ITask task);
		void onTaskExecutionCompleted(ITask task);
		void onTaskExecutionFailed(ITask task, Exception reason);
	}
}
