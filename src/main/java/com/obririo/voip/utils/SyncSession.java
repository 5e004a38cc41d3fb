/*
 * Tracks one synchronization run: start() marks it in progress, resets progress to zero and
 * records the wall-clock start time, while stop() only changes the state.
 */
package com.obririo.voip.utils;

public class SyncSession 
{
	public enum State
	{
		InProgress,
		NotInProgress;
	}
	
	private State mCurrentState;
	
	private long mStartTime;
	
	private double mProgress;
	
	public SyncSession()
	{
		mCurrentState = State.NotInProgress;
	}
	
	public SyncSession start()
	{
		mCurrentState = State.InProgress;
		mProgress = 0;
		mStartTime = System.currentTimeMillis();
		
		return this;
	}
	
	public SyncSession stop()
	{
		mCurrentState = State.NotInProgress;
		
		return this;
	}
	
	public void setProgress(double progress)
	{
		// No range check; any double is stored as given.
		mProgress = progress;
	}

	public State getCurrentState() 
	{
		return mCurrentState;
	}
	
	public double getProgress() 
	{
		return mProgress;
	}
	
	public long getStartTime()
	{
		return mStartTime;
	}
}
