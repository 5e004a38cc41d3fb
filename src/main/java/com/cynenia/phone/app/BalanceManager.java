/*
 * Keeps the account balance and its currency code in memory, mirrored to a dedicated preferences
 * file so they survive restarts. init loads the saved values. Updates come either from the remote
 * service on a new background thread or from callers through setBalance, and each update saves the
 * values and then notifies listeners on the calling thread. requestBalance limits fetches to one
 * per 15 minutes after the last successful one, while requestBalanceNoWait and an account reaching
 * Ready fetch at once.
 */
package com.cynenia.phone.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.Initializable;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.GetBalanceResult;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;

import java.util.Collection;
import java.util.HashSet;

@Singleton
public class BalanceManager implements Initializable, CyneniaAccountManager.IAccountStateChangeListener {

	public interface IBalanceChangeListener {

		void onBalanceChanged();
	}

	private static final String TAG = BalanceManager.class.getSimpleName();

	private static final String PREF_BALANCE = "balance";
	private static final String PREF_CURRENCY_CODE = "currency_code";
	/**
	 * 15 * 60 * 1000 = 900000 ms, i.e. 15 minutes.
	 */
	private static final long REQUEST_BALANCE_MIN_INTERVAL = 15 * 60 * 1000;

	private SharedPreferences mPreferences;

	@Inject
	private ICyneniaSyncRemoteService mRemoteService;

	@Inject
	private Context mContext;

	private double mBalance;
	private String mCurrencyCode;
	/**
	 * Zero means no successful fetch yet, so the first requestBalance fetches.
	 */
	private long mPrevBalanceRequestTimestamp = 0;

	private final Runnable balanceRequest = new Runnable() {
		@Override
		public void run() {
			try {
				GetBalanceResult result = mRemoteService.getBalance();
				setBalance(result.getBalance(), result.getCurrency());
				// Stamped only after a successful fetch; on RemoteServiceException it stays
				// unchanged, so the next requestBalance tries again without waiting.
				mPrevBalanceRequestTimestamp = System.currentTimeMillis();
			} catch (RemoteServiceException e) {
				PtLog.wtf(TAG, e);
			}
		}
	};

	private final Collection<IBalanceChangeListener> mListeners = new HashSet<>();

	@Inject
	BalanceManager(SharedPreferencesHolder factory) {
		mPreferences = factory.get("com.cynenia.phone.BALANCE_MANAGER");
	}

	@Override
	public void init() {
		loadFromPersistent();
	}

	@Override
	public void deinit() {
	}

	public void requestBalanceNoWait() {
		new Thread(balanceRequest).start();
	}

	/**
	 * Clearing the timestamp lets the next requestBalance fetch immediately; the zero balance is
	 * also saved and announced.
	 */
	public void reset() {
		mBalance = 0;
		mCurrencyCode = "USD";
		mPrevBalanceRequestTimestamp = 0;

		saveToPersistent();
		notifyBalanceChanged();
	}

	public void requestBalance() {

		long now = System.currentTimeMillis();

		// Example: if the last success was at 1000000 ms and now is 1800000, the gap of 800000 is
		// under 900000 and no thread starts; at 1900000 the gap equals the interval and a fetch
		// starts.
		if (now - mPrevBalanceRequestTimestamp >= REQUEST_BALANCE_MIN_INTERVAL) {
			new Thread(balanceRequest).start();
		}
	}

	public void setBalance(String balance, String currencyCode) {
		// A null or unparsable balance keeps the current amount, but the currency, save and notify
		// steps still run, so setBalance("abc", code) can still change the currency.
		double value = mBalance;
		if (balance != null) {
			try {
				value = Double.parseDouble(balance);
			} catch (NumberFormatException e) {
				// do nothing, value should remain unchanged
			}
		}

		setBalance(value, currencyCode);
	}

	public void setBalance(double balance, String currencyCode) {

		mBalance = balance;

		// An unsupported code is ignored and the previous currency is kept; a supported but
		// different code is logged as a warning before it replaces the old one.
		if (Utils.isSupportedCurrencyCode(currencyCode)) {

			verifyCurrencyCodeChanged(currencyCode);

			mCurrencyCode = currencyCode;
		}

		saveToPersistent();
		notifyBalanceChanged();
	}


	public boolean isEmpty() {
		// Exact comparison: only a balance of exactly zero counts as empty, so 0.001 does not.
		return mBalance == 0d;
	}

	public String getFormattedBalanceStr() {
		return Utils.getLocalizedMoneyString(mBalance, mCurrencyCode);
	}

	public double getBalance() {
		return mBalance;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public void addListener(IBalanceChangeListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(IBalanceChangeListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private void notifyBalanceChanged() {
		synchronized (mListeners) {
			// Callbacks run on the caller's thread while the set is locked, so addListener and
			// removeListener from other threads wait until every callback returns.
			for (IBalanceChangeListener listener : mListeners) {
				listener.onBalanceChanged();
			}
		}
	}

	private void loadFromPersistent() {
		// The balance is stored as a float, so the double loses precision across a restart; a
		// missing value reads as 0 and a missing currency as USD.
		mBalance = mPreferences.getFloat(PREF_BALANCE, 0f);
		mCurrencyCode = mPreferences.getString(PREF_CURRENCY_CODE, "USD");
	}

	private void saveToPersistent() {
		mPreferences.edit()
				.putFloat(PREF_BALANCE, (float) mBalance)
				.putString(PREF_CURRENCY_CODE, mCurrencyCode).apply();
	}

	private void verifyCurrencyCodeChanged(String currencyCode) {
		if (!mCurrencyCode.equals(currencyCode)) {
			PtLog.warnf(TAG,
					"Currency code changed, might be an error? Old code '%s', new code '%s'",
					mCurrencyCode, currencyCode);
		}
	}

	@Override
	public void onAccountStateChanged(
			CyneniaAccountManager.State fromState, CyneniaAccountManager.State toState,
			String message) {

		if (toState == CyneniaAccountManager.State.Ready) {
			requestBalanceNoWait();
		}
	}
}
