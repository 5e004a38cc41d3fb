/*
 * Turns results of deferred invocations into accessor calls; each result arrives as an Object plus
 * its parameter array. The accessor is captured when the object is built. A failed start is
 * retried on the main thread after 20 seconds.
 */
package com.obririo.voip.pjsip;

import android.os.Handler;
import android.os.Looper;

import com.obririo.voip.utils.logging.PtLog;

class PjsipInvocationCallback {
	private static final String TAG=PjsipInvocationCallback.class.getSimpleName();
	private final IAppAccessor app = AppAccessories.getInstance().getAccessor();

	public void onPjsipStart(Object result, Object[] params) {
		//noinspection RedundantCast
		final boolean success = (Boolean)result;
		final String cm2dmRegistrationId = (String)params[0];

		if (success)
			app.processSipConnectCompleted(cm2dmRegistrationId);
		else {
			// The Handler is bound to the main looper, so restartSipConnect runs on the main
			// thread 20000 ms later, whatever thread called this.
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					app.restartSipConnect(cm2dmRegistrationId);
				}
			}, 20000);
		}
	}

	public void onRegisterSipAccount(Object result, Object[] params) {
		// Stays -1 when result is null or not an Integer, because the exception is caught. The
		// accessor is therefore told of completion in every case.
		int accountId = -1;
		try {
			accountId = (Integer)result;
		} catch (Exception e) {
			PtLog.wtf(TAG,e);
		}
		app.processSipAccountRegistrationCompleted(accountId);
	}

	public void onCallInitiationCompleted(Object result, Object[] params) {
		// Unlike onRegisterSipAccount, these casts are unguarded, so a null or wrongly typed
		// result throws.
		final int callId = (Integer)result;
		final String targetNumber = (String)params[0];
		app.processCallInitiationCompleted(callId, targetNumber);
	}

	public void onFastCallInitiationCompleted(Object result, Object[] params) {
		final int sipCallId = (Integer)result;
		final int emulatedCallId = (Integer)params[0];
		app.processFastCallInitiationCompleted(sipCallId, emulatedCallId);
	}

	public void onRequestCallStatisticsCompleted(Object result) {
	}
}
