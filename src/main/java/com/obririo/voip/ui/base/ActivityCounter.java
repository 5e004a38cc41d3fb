/*
 * A process-wide count of resumed activities. The base activity classes raise it from onResume and
 * lower it from onPause, and registered listeners get the new value after each change.
 */
package com.obririo.voip.ui.base;

import java.util.ArrayList;
import java.util.List;

public class ActivityCounter {
	
	public interface IActivityCountListener {
		void onActivityCountChanged(int count);
	}
	
	private static final ActivityCounter instance_ = new ActivityCounter();
	
	public static ActivityCounter getInstance() {
		return instance_;
	}

	private int count_ = 0;
	private final List<IActivityCountListener> listeners_ = new ArrayList<IActivityCountListener>();
	
	private ActivityCounter() {
	}
	
	/**
	 * These are package-private, so only the base classes in this package change the count.
	 */
	void activityResumed() {
		count_++;
		notifyListeners();
	}

	void activityPaused() {
		count_--;
		notifyListeners();
	}
	
	public boolean hasVisibleActivities() {
		return count_ > 0;
	}

	public void addListener(IActivityCountListener listener) {
		synchronized(listeners_) {
			listeners_.add(listener);
		}
	}
	
	public void removeListener(IActivityCountListener listener) {
		synchronized(listeners_) {
			listeners_.remove(listener);
		}
	}
	
	/**
	 * Each listener runs while the list lock is held and receives the updated count.
	 */
	private void notifyListeners() {
		synchronized(listeners_) {
			for (IActivityCountListener listener : listeners_) {
				listener.onActivityCountChanged(count_);
			}
		}
	}
}
