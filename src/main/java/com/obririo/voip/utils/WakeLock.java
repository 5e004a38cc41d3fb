/*
 * Process-wide holder for one screen-waking wake lock. createLock must run first to build the
 * lock; acquire and release then check isHeld, so repeated calls neither stack acquisitions nor
 * over-release. Every failure, including a call made before createLock, is logged rather than
 * thrown.
 */
package com.obririo.voip.utils;

import android.content.Context;
import android.os.PowerManager;

import com.obririo.voip.utils.logging.PtLog;

public class WakeLock
{
    private static final String TAG = WakeLock.class.getSimpleName();

    private PowerManager.WakeLock lock_;
    private static WakeLock INSTANCE = new WakeLock();

    public static WakeLock instance()
    {
        return INSTANCE;
    }

    public void createLock(Context ctx)
    {
        try
        {
            if (lock_ == null)
            {
                PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
                // Keeps the screen on and turns it on at acquire time; later createLock calls keep
                // this first lock and ignore their Context.
                lock_ = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Firetalk");
            }
        }
        catch (Throwable t)
        {
            PtLog.wtf(TAG, t);
        }
    }

    public void acquire()
    {
        try
        {
            if (!lock_.isHeld())
            {
                PtLog.debug(TAG, "acquire wake lock");
                lock_.acquire();
            }
        }
        catch (Throwable t)
        {
            PtLog.wtf(TAG, t);
        }
    }

    public void release()
    {
        try
        {
            if (lock_.isHeld())
            {
                PtLog.debug(TAG, "releasing wake lock");
                lock_.release();
            }
        }
        catch (Throwable t)
        {
            PtLog.wtf(TAG, t);
        }
    }
}
