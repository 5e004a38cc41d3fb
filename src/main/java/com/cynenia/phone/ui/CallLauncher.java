/*
 * Static entry points for placing calls from the UI, either as a direct SIP call through the
 * softphone's call manager or as an LAD call after a balance check. Before dialling SIP, it
 * compares the target with the remote number of any active call and reopens the call screen on a
 * match instead of starting a second call. Rejections and insufficient balance are reported as
 * long toasts rather than thrown.
 */
package com.cynenia.phone.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.CyneniaLADCallManager;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.pjsip.SipCall;

import org.jetbrains.annotations.NotNull;

public class CallLauncher {
	public static final String TAG = CallLauncher.class.getSimpleName();
	/**
	 * Number of trailing digits kept from a long number without a leading plus sign when two
	 * numbers are compared.
	 */
	private static final int GUESS_DIGITS = 10;

	/**
	 * Warns and returns if the activity is null, and shows a toast if the caller number does not
	 * belong to the account. Otherwise it starts a SIP call with no contact id (-1L).
	 */
	public static void tryToCall(final Activity activity, CyneniaAccountManager accountManager,
			String fromCynenia, String toNumber) {
		if (activity == null) {
			PtLog.warn(TAG, "null reference to activity");
		} else if (!accountManager.isCynenia(fromCynenia)) {
			String message = activity.getString(R.string.number_is_not_your_cynenia, fromCynenia);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		} else {
			startSipCallIfPossible(activity, fromCynenia, toNumber, -1L);
		}
	}

	public static void startSipCallIfPossible(@NotNull final Context context, @NotNull String fromNumber,
			@NotNull String toNumber) {
		startSipCallIfPossible(context, fromNumber, toNumber, -1L);
	}

	public static void startSipCallIfPossible(@NotNull final Context context, @NotNull String fromNumber,
			@NotNull String toNumber, long contactId) {
		try {
			SipCall activeCall = Softphone.getSipCallManager().getActiveCall();
			// A match with the active call's remote number brings up the existing call screen.
			if (activeCall != null && guessTheSameNumber(toNumber, activeCall.getRemoteNumber())) {
				CallScreenActivity.startCallScreenActivity(context);
			} else {
				Softphone.getSipCallManager().startOutgoingCall(fromNumber, toNumber, contactId);
			}
		} catch (ISipCallManager.StartCallRejectedException e) {
			// A rejected start is shown as a toast that includes the exception's message.
			String message = context.getString(R.string.err_failed_to_start_call, e.getMessage());
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	public static void startLADCallIfPossible(@NotNull final Activity context, @NotNull String fromCynenia,
			@NotNull String phoneNumber, long contactId) {

		ContentResolver contentResolver = context.getContentResolver();
		// Looks up the contact's PSTN rate. With no rate found, NaN and a null currency are passed
		// to the overload below.
		Pair<Double, String> rate = ContactsDbUtils.getItemCallRatePstn(contentResolver, contactId, phoneNumber);
		double callRate = Double.NaN;
		String currencyCode = null;
		if (rate != null) {
			callRate = rate.first;
			currencyCode = rate.second;
		}

		startLADCallIfPossible(context, fromCynenia, phoneNumber, contactId, callRate, currencyCode);
	}

	public static void startLADCallIfPossible(@NotNull final Activity context, @NotNull String fromCynenia,
			@NotNull String phoneNumber, long contactId, double callRate, String currencyCode) {

		CyneniaLADCallManager ladCallManager = Softphone.getLadCallManager();
		// Only an affordable call goes ahead; otherwise an empty-balance toast is shown. The rate
		// is turned into a localized money string for the call manager.
		boolean canAffordCall = ladCallManager.canAffordCall(callRate);
		if (!canAffordCall) {
			Toast.makeText(context, R.string.empty_balance, Toast.LENGTH_LONG).show();
		} else {
			String callRateLocalized = Utils.getLocalizedMoneyString(callRate, currencyCode);
			ladCallManager.call(context, fromCynenia, contactId, phoneNumber, callRateLocalized);
		}
	}

	/**
	 * Normalizes both numbers. If the second is longer than ten characters and does not start with
	 * "+", only its last ten are kept. The first must end with the result. For example,
	 * 12025550123 is cut to 2025550123, which matches 2025550123 or +12025550123.
	 */
	private static boolean guessTheSameNumber(@NotNull String phoneNumber1, @NotNull String phoneNumber2) {
		String normalizedNumber2 = Utils.normalizePhoneNumber(phoneNumber2);
		if ((normalizedNumber2.length() > GUESS_DIGITS) && !normalizedNumber2.startsWith("+")) {
			normalizedNumber2 = normalizedNumber2.substring(normalizedNumber2.length() - GUESS_DIGITS);
		}
		return Utils.normalizePhoneNumber(phoneNumber1).endsWith(normalizedNumber2);
	}
}
