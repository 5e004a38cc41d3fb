/*
 * Reports elapsed whole seconds to listeners on the main looper, once per interval measured from a
 * start time. Each tick posts the next one at the next interval boundary after startTime, so late
 * ticks don't add drift. pause() makes the next pending tick end the chain without rescheduling,
 * and stop() ends it as well. proceed() moves startTime later by the pause length and restarts
 * ticking.
 */
package com.obririo.voip.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Timer extends Handler {

	// Interval between ticks delivered to listeners, in milliseconds.
	private long mInterval;

	private static final long INTERVAL_SECOND = 1000;

	/**
	 * Uptime at which elapsed time is zero; proceed() and seekTo() shift it.
	 */
	private long startTime;

	private long pausedSinceTime;

	private boolean wasPaused;

	private boolean isRunning = false;

	private Lock lock_ = new ReentrantLock();

	public interface OnTickListener {

		public void onTimerTick(long timeInSeconds);
	}

	private final Collection<OnTickListener> listeners = new ArrayList<OnTickListener>();

	private PeriodicTimerCallback timerCallback = new PeriodicTimerCallback();

	public Timer(long interval) {
		super(Looper.getMainLooper());
		this.mInterval = interval;
	}

	public Timer() {
		this(INTERVAL_SECOND);
	}

	public Timer start() {
		// A tick still pending from an earlier run is dropped, and so is a pause that no tick
		// consumed before stop().
		removeCallbacks(timerCallback);
		this.wasPaused = false;
		this.startTime = SystemClock.uptimeMillis();
		this.isRunning = true;

		periodicUpdateTimer();

		return this;
	}

	public void pause() {
		this.pausedSinceTime = SystemClock.uptimeMillis();
		this.wasPaused = true;
	}

	public void proceed() {
		this.isRunning = true;

		// Example: paused at 10000 ms and resumed at 13000 ms, startTime moves 3000 ms later so
		// the pause is excluded from elapsed time.
		long pauseDuration = SystemClock.uptimeMillis() - this.pausedSinceTime;
		this.startTime += pauseDuration;

		periodicUpdateTimer();
	}

	public void stop() {
		this.isRunning = false;
	}

	public void seekTo(long millisec) {
		this.pausedSinceTime = SystemClock.uptimeMillis();
		// Elapsed time becomes millisec, and now is recorded as the pause point, so a following
		// proceed() keeps it at millisec.
		this.startTime = this.pausedSinceTime - millisec;
	}

	private void periodicUpdateTimer() {
		if (!this.isRunning) {
			return;
		}

		if (this.wasPaused) {
			this.wasPaused = false;
			return;
		}

		lock_.lock();
		try {
			long now = SystemClock.uptimeMillis();
			long sinceStart = now - startTime;
			// Schedule the next tick on the next interval boundary after now.
			long nextDuration = roundTo(sinceStart + mInterval, mInterval);
			long nextReport = startTime + nextDuration;
			while (now >= nextReport) {
				nextReport += mInterval;
			}
			// The post happens before listeners run, so a slow or throwing listener does not lose
			// the next scheduled tick.
			postAtTime(timerCallback, nextReport);
			notifyListeners();
		} finally {
			lock_.unlock();
		}
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	public long getElapsedTimeMs() {
		return SystemClock.uptimeMillis() - this.startTime;
	}

	public long getElapsedTimeSec() {
		// Integer division truncates, so 2999 ms reports 1 second.
		return (SystemClock.uptimeMillis() - this.startTime) / 1000;
	}

	public void addListener(OnTickListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnTickListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void notifyListeners() {
		synchronized (listeners) {
			long duration = getElapsedTimeSec();
			for (OnTickListener l : listeners)
				l.onTimerTick(duration);
		}
	}

	private static long roundTo(long value, long granularity) {
		// Integer division truncates toward zero, so roundTo(3350, 1000) is 3000.
		return (value / granularity) * granularity;
	}

	private class PeriodicTimerCallback implements Runnable {

		@Override
		public void run() {
			periodicUpdateTimer();
		}
	}
}
