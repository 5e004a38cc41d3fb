/*
 * Wraps one SharedPreferences instance with typed getters and setters for audio, ringtone,
 * miscellaneous, SIP connection, display and connection settings, each keyed by a string from the
 * nested key interfaces. Setters write with apply(), so the in-memory value changes at once and a
 * later getter in the same process sees it, while the disk write finishes in the background.
 * Besides storage, the class drives one full wake lock. The activity-count callback reads the
 * keep-awake setting to decide whether to hold the lock, and deinit drops it. Listener
 * registration passes straight through to the preferences under a lock.
 */
package com.cynenia.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.obririo.voip.Initializable;
import com.obririo.voip.account.SipHost;
import com.obririo.voip.ui.base.ActivityCounter;
import com.obririo.voip.utils.SharedPreferencesHolder;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Singleton;

@Singleton
public class CyneniaApplicationSettings implements Initializable, ActivityCounter.IActivityCountListener {

	/**
	 * Filled by Guice field injection after construction, not by either constructor; deinit and
	 * onActivityCountChanged dereference it, so both need an injected instance.
	 */
	@Inject
	private WakeLockWrapper mWakeLock;

	private SharedPreferences mPreferences;
	/**
	 * Held only around listener registration and removal; preference reads and writes never take
	 * it.
	 */
	private final Lock lock = new ReentrantLock();

	public CyneniaApplicationSettings(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The Context parameter is not read here; the preferences come from the holder's default
	 * instance.
	 */
	@Inject
	CyneniaApplicationSettings(Context context, SharedPreferencesHolder prefFactory) {
		mPreferences = prefFactory.getDefaultPreferences();
	}

	@Override
	public void init() {
	}

	@Override
	public void deinit() {
		// Does nothing when the lock is not held, because the wrapper checks isHeld first.
		mWakeLock.release();
	}

	public void addPreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener preferenceListener) {
		lock.lock();
		try {
			mPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		} finally {
			lock.unlock();
		}
	}

	public void removePreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener preferenceListener) {
		lock.lock();
		try {
			mPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onActivityCountChanged(int count) {
		// The count acquires the wake lock only while keep-awake is on. A count of zero always
		// releases it.
		if (shouldKeepAwake() || count <= 0) {
			// Traced: with keep-awake off, a count of 2 skips both branches and leaves the lock as
			// it was; with keep-awake on, a count of 3 acquires; a count of 0 releases whatever
			// the setting.
			if (count > 0) {
				mWakeLock.acquire();
			} else {
				mWakeLock.release();
			}
		}
	}


	//region Audio

	public int getDynVolume() {
		// Returns the stored int with no range check; with no saved value, both volumes read as
		// 50.
		return mPreferences.getInt(Audio.DYN_VOLUME, Audio.DEFAULT_DYN_VOLUME);
	}

	public void setDynVolume(int newValue) {
		mPreferences.edit().putInt(Audio.DYN_VOLUME, newValue).apply();
	}

	public int getMicVolume() {
		return mPreferences.getInt(Audio.MIC_VOLUME, Audio.DEFAULT_MIC_VOLUME);
	}

	public void setMicVolume(int newValue) {
		mPreferences.edit().putInt(Audio.MIC_VOLUME, newValue).apply();
	}

//endregion


	//region Ringtones

	public Uri getCallRingtone() {
		// When the key was never written, the fallback is the system default ringtone URI as text,
		// so a fresh install reports the device ringtone.
		String systemDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
		String ringtone = mPreferences.getString(Ringtones.CALL_RINGTONE, systemDefaultUri);

		// Only an explicitly stored empty string, such as from setCallRingtone(""), returns null
		// instead of a Uri; the message getter follows the same rule with the notification
		// default.
		return TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
	}

	public void setCallRingtone(String ringtoneUri) {
		mPreferences.edit().putString(Ringtones.CALL_RINGTONE, ringtoneUri).apply();
	}

	public boolean shouldPlaySoundOnCall() {
		// Both play flags default to true while unset.
		return mPreferences.getBoolean(Ringtones.PLAY_ON_CALL, true);
	}

	public void setPlaySoundOnCall(boolean value) {
		mPreferences.edit().putBoolean(Ringtones.PLAY_ON_CALL, value).apply();
	}

	public Uri getMessageRingtone() {
		String systemDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		String ringtone = mPreferences.getString(Ringtones.MESSAGE_RINGTONE, systemDefaultUri);

		return TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
	}

	public void setMessageRingtone(String ringtoneUri) {
		mPreferences.edit().putString(Ringtones.MESSAGE_RINGTONE, ringtoneUri).apply();
	}

	public boolean shouldPlaySoundOnMessage() {
		return mPreferences.getBoolean(Ringtones.PLAY_ON_MESSAGE, true);
	}

	public void setPlaySoundOnMessage(boolean value) {
		mPreferences.edit().putBoolean(Ringtones.PLAY_ON_MESSAGE, value).apply();
	}

//endregion

	//region Miscellaneous

	public int getDownloadCacheLength() {
		// Kept as text and parsed on read: setDownloadCacheLength(25) stores "25", which reads
		// back as 25, and an unset key yields 10. Stored text that is not a number makes parseInt
		// throw NumberFormatException.
		String downloadCacheSize = mPreferences.getString(Miscellaneous.DOWNLOAD_CACHE_SIZE, "10");

		return Integer.parseInt(downloadCacheSize);
	}

	public void setDownloadCacheLength(int value) {
		mPreferences.edit().putString(
				Miscellaneous.DOWNLOAD_CACHE_SIZE,
				Integer.toString(value)).apply();
	}

	public boolean shouldKeepAwake() {
		// Defaults to false, so until it is enabled onActivityCountChanged can only release the
		// wake lock.
		return mPreferences.getBoolean(Miscellaneous.KEEP_AWAKE, false);
	}

	public void setKeepAwakeValue(boolean value) {
		mPreferences.edit().putBoolean(Miscellaneous.KEEP_AWAKE, value).apply();
	}

	public boolean shouldIncludePjsipLogs() {
		return mPreferences.getBoolean(Miscellaneous.SHOULD_INCLUDE_PJSIP_LOGS, true);
	}

	public void setIncludePjsipLogs(boolean value) {
		mPreferences.edit().putBoolean(Miscellaneous.SHOULD_INCLUDE_PJSIP_LOGS, value).apply();
	}

	//endregion

	//region SIP Connection Settings

	public void setUseDefaultSipConnectionSettings(boolean value) {
		mPreferences.edit().putBoolean(SipConnection.USE_DEFAULT_SETTINGS, value).apply();
	}

	public boolean shouldUseDefaultConnectionSettings() {
		return mPreferences.getBoolean(SipConnection.USE_DEFAULT_SETTINGS, true);
	}

	public void setSipTransport(SipHost.Transport transport) {
		mPreferences.edit().putString(SipConnection.TRANSPORT, transport.getCode()).apply();
	}

	public SipHost.Transport getSipTransport() {
		// An unset transport reads as "tcp", which is passed to SipHost.Transport.fromString; the
		// setter stores the enum's getCode() text.
		String transportStr = mPreferences.getString(SipConnection.TRANSPORT, "tcp");
		return SipHost.Transport.fromString(transportStr);
	}

	public void setSipHost(String host) {
		mPreferences.edit().putString(SipConnection.HOST, host).apply();
	}

	public String getSipHost() {
		return mPreferences.getString(SipConnection.HOST, "sip.proxy.example");
	}

	public void setSipPort(int port) {
		mPreferences.edit().putString(SipConnection.PORT, Integer.toString(port)).apply();
	}

	public int getSipPort() {
		// Stored as text like the cache size: an unset port parses "5060" to 5060, and text that
		// is not a number throws NumberFormatException.
		String portStr = mPreferences.getString(SipConnection.PORT, "5060");
		return Integer.parseInt(portStr);
	}

	//endregion


	//region Display Settings

	public void setDisplayCallsAndMessagesCurrentNumberOnly(boolean value) {
		mPreferences.edit().putBoolean(Display.CALLS_AND_MESSAGES_CURRENT_NUMBER_ONLY, value).apply();
	}

	public boolean isDisplayCallsAndMessagesCurrentNumberOnly() {
		return mPreferences.getBoolean(Display.CALLS_AND_MESSAGES_CURRENT_NUMBER_ONLY, false);
	}

	public void setRejectIncomingCall(boolean value) {
		mPreferences.edit().putBoolean(GSMCall.REJECT_INCOMING, value).apply();
	}

	public boolean isRejectIncomingCall() {
		return mPreferences.getBoolean(GSMCall.REJECT_INCOMING, false);
	}

	//endregion

	//region internet connection settings
	public void setAllowedConnectionType(String value) {
		mPreferences.edit().putString(Connection.ALLOWED_TYPE, value).apply();
	}

	public String getAllowedConnectionType() {
		// The value is the decimal text of a Connection constant: unset, it returns "0", the text
		// of WIFI_OR_3G, while WIFI_ONLY would be "1".
		return mPreferences.getString(Connection.ALLOWED_TYPE, Integer.toString(Connection.WIFI_OR_3G));
	}
	//endregion

	public interface Debug {
		/**
		 * Keys are built by prefixing the category, so IS_DEBUG_ENABLED is
		 * "debug.is_debug_enabled". Changing any key string leaves previously saved values under
		 * the old key.
		 */
		String CATEGORY = "debug";
		String IS_DEBUG_ENABLED = CATEGORY + ".is_debug_enabled";
	}

	public interface SipConnection {
		/**
		 * Yields keys such as "sip_connection.sip_port".
		 */
		String CATEGORY = "sip_connection";
		String USE_DEFAULT_SETTINGS = CATEGORY + ".use_default_connection_settings";
		String TRANSPORT = CATEGORY + ".sip_transport";
		String HOST = CATEGORY + ".sip_host";
		String PORT = CATEGORY + ".sip_port";
	}

	public interface GSMCall {
		String REJECT_INCOMING = "gsm_call.reject_incoming";
	}

	public interface Display {
		String CALLS_AND_MESSAGES_CURRENT_NUMBER_ONLY = "display" + ".calls_and_messages_current_number_only";
	}

	public interface Account {
		String ACCOUNT_NAME = "account.user_name";
	}

	public interface Common {
		String FAST_SCROLL_KEYS = "settings.common.fast_scroll_keys";
	}

	public interface Connection {
		String ALLOWED_TYPE = "settings.connect.allowed_connection_type";
		public static final int WIFI_OR_3G = 0;
		public static final int WIFI_ONLY = 1;
	}

	public interface Services {
		String SIP_SERVICE = "services.sip_service";
		String XMPP_SERVICE = "services.xmpp_service";
	}

	public interface Ringtones {
		String CALL_RINGTONE = "settings.ringtones.call_ringtone";
		String PLAY_ON_CALL = "settings.ringtones.play_on_call";
		String MESSAGE_RINGTONE = "settings.ringtones.message_ringtone";
		String PLAY_ON_MESSAGE = "settings.ringtones.play_on_message";
	}

	public interface Audio {
		String DYN_VOLUME = "audio.dyn_volume";
		int DEFAULT_DYN_VOLUME = 50;
		String MIC_VOLUME = "audio.mic_volume";
		int DEFAULT_MIC_VOLUME = 50;
	}

	public interface Miscellaneous {
		String DOWNLOAD_CACHE_SIZE = "miscellaneous.download_cache_size";
		String KEEP_AWAKE = "miscellaneous.keep_awake";
		/**
		 * The stored key text differs from the constant name; saved data is found by the string,
		 * not by the name.
		 */
		String SHOULD_INCLUDE_PJSIP_LOGS = "miscellaneous.should_include_sip_logs";
	}

	private static class WakeLockWrapper {

		/**
		 * Android wake locks are reference-counted by default. The isHeld checks in acquire and
		 * release keep at most one acquisition outstanding, so repeated calls have no further
		 * effect.
		 */
		private PowerManager.WakeLock mLock;

		@Inject
		WakeLockWrapper(Context context) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Cynenia global");
		}

		public void acquire() {
			if (!mLock.isHeld()) {
				mLock.acquire();
			}
		}

		public void release() {
			if (mLock.isHeld()) {
				mLock.release();
			}
		}
	}
}
