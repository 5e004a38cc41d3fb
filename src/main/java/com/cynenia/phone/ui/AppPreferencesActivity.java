/*
 * Builds the app's settings screen from an XML preference resource and binds each entry to
 * CyneniaApplicationSettings. Each edit the user makes is written back to that settings object.
 * The fragment fetches the settings, account, XMPP and SIP managers from the RoboGuice injector,
 * then each setup method loads the stored value into its preference and attaches a change or click
 * listener. While resumed, it listens for XMPP and SIP state transitions and shows the destination
 * state on the matching service row. The ringtone rows open the system picker, and the result is
 * handled in onActivityResult. The debug and SIP-connection categories are removed unless debug
 * fields are enabled.
 */
package com.cynenia.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.github.oxo42.stateless4j.transitions.Transition;
import com.obririo.voip.account.SipHost;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.pjsip.CyneniaSipCallManager;
import com.cynenia.phone.ui.ext.ClickableButtonPreference;
import com.cynenia.phone.ui.ext.VolumePreference;
import com.cynenia.phone.xmpp.CyneniaXmpp;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

/**
 * Settings screen: hosts CyneniaPreferencesFragment as its only content.
 */
public class AppPreferencesActivity extends BaseFragmentActivity {

	/**
	 * Starts the settings screen from any caller holding a Context, with no extras on the intent.
	 */
	public static void launchAppPreferencesActivity(Context context) {
		Intent intent = new Intent(context, AppPreferencesActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new preferences fragment is committed into the window's content view on every onCreate
		// call, including re-creation after a configuration change.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new CyneniaPreferencesFragment())
				.commit();
	}

	/**
	 * Preference fragment that writes edits into the application settings and keeps the two
	 * service rows' summaries in step with XMPP and SIP state transitions.
	 */
	public static final class CyneniaPreferencesFragment extends PreferenceFragment implements IXmpp.IXmppStateListener,
			CyneniaSipCallManager.ICallManagerStateListener {

		/** Request code to choose user an incoming call ringtone. */
		private static final int PICK_RINGTONE_CALL = 1;
		/** Request code to choose user a new message ringtone. */
		private static final int PICK_RINGTONE_MESSAGE = 2;

		/**
		 * The service rows are kept as fields because the state-change callbacks update their
		 * summaries after setup has finished.
		 */
		private ClickableButtonPreference mXmppServicePreference;
		private ClickableButtonPreference mSipServicePreference;
		private CyneniaApplicationSettings mApplicationSettings;
		/**
		 * The logout confirmation dialog while it is showing, otherwise null. It is stored so
		 * onStop can dismiss it.
		 */
		private AlertDialog mUnresumableDialog;
		private CyneniaAccountManager mAccount;
		private CyneniaXmpp mXmpp;
		private CyneniaSipCallManager mSip;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Dependencies are fetched from the activity's injector before any setup method runs,
			// since every setup method reads at least one of these fields.
			RoboInjector injector = RoboGuice.getInjector(getActivity());
			mApplicationSettings = injector.getInstance(CyneniaApplicationSettings.class);
			mAccount = injector.getInstance(CyneniaAccountManager.class);
			mXmpp = injector.getInstance(CyneniaXmpp.class);
			mSip = injector.getInstance(CyneniaSipCallManager.class);
			// The XML must be inflated first, because each setup method finds its preference by
			// key and casts it to the expected subclass.
			addPreferencesFromResource(R.xml.application_preferences);

			setupAccountPreference();
			setupConnectionTypePreference();
			setupCallRingtonePreference();
			setupMessageRingtonePreference();
			setupVolumePreference();
			setupServicesPreference();
			setupMiscellaneousCategory();
			setupDebugCategory();
			setupSipConnectionCategory();
			setupDisplayCategory();
			setupGSMCallCategory();
		}

		@Override
		public void onResume() {
			super.onResume();
			// Registration here is paired with removal in onPause, so state callbacks reach this
			// fragment only between resume and pause.
			mXmpp.addXmppStateListener(this);
			mSip.addSipStateListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			mXmpp.removeXmppStateListener(this);
			mSip.removeSipStateListener(this);
		}

		@Override
		public void onStop() {
			super.onStop();
			// A logout dialog still open when the fragment stops is dismissed and the field
			// cleared, so it is not left attached after the screen is hidden.
			if (mUnresumableDialog != null) {
				mUnresumableDialog.dismiss();
				mUnresumableDialog = null;
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Any result other than RESULT_OK, such as a cancelled picker, leaves the stored
			// ringtone and the summary unchanged.
			if (resultCode == Activity.RESULT_OK) {
				Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI means the user chose silent. It is stored as an empty string,
				// while the summary is built from the null URI and shows the silent label.
				String ringtoneString = "";
				if (ringtoneUri != null) {
					ringtoneString = ringtoneUri.toString();
				}
				// The request code that pickRingtone passed to startActivityForResult decides
				// which setting and which row are updated.
				switch (requestCode) {
				case PICK_RINGTONE_CALL:
					Preference call = findPreference("settings.ringtones.call_ringtone");
					mApplicationSettings.setCallRingtone(ringtoneString);
					call.setSummary(getRingtoneTitle(requestCode, ringtoneUri));
					break;
				case PICK_RINGTONE_MESSAGE:
					Preference message = findPreference("settings.ringtones.message_ringtone");
					mApplicationSettings.setMessageRingtone(ringtoneString);
					message.setSummary(getRingtoneTitle(requestCode, ringtoneUri));
					break;
				default:
					break;
				}
			}
		}

		private void setupConnectionTypePreference() {
			// The selected entry value is passed to the settings as a string. Returning true lets
			// the ListPreference accept the new value as well.
			ListPreference connectionType = (ListPreference) findPreference("settings.connect.allowed_connection_type");
			connectionType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					mApplicationSettings.setAllowedConnectionType((String) newValue);
					return true;
				}
			});
		}

		private void setupVolumePreference() {
			// Both volume rows are expected to report their value as an Integer; the casts below
			// depend on it.
			VolumePreference micVolume = (VolumePreference) findPreference("audio.mic_volume");
			micVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					mApplicationSettings.setMicVolume((Integer) newValue);
					return true;
				}
			});
			VolumePreference dynVolume = (VolumePreference) findPreference("audio.dyn_volume");
			dynVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					mApplicationSettings.setDynVolume((Integer) newValue);
					return true;
				}
			});
		}

		/**
		 * Each service row shows the state read once at setup, and later transitions update it
		 * through the listener callbacks. The icon button in each row restarts that service.
		 */
		private void setupServicesPreference() {
			mXmppServicePreference = (ClickableButtonPreference) findPreference("services.xmpp_service");
			mXmppServicePreference.setButtonIconResource(R.drawable.ic_restart);
			mXmppServicePreference.setSummary(mXmpp.stateToString(mXmpp.getCurrentState()));
			mXmppServicePreference.setOnButtonViewClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The restart runs from the button view inside the row, not from a click on
					// the row itself.
					mXmpp.forceRestartXmpp();
				}
			});

			mSipServicePreference = (ClickableButtonPreference) findPreference("services.sip_service");
			mSipServicePreference.setButtonIconResource(R.drawable.ic_restart);
			mSipServicePreference.setSummary(mSip.stateToString(mSip.getCurrentState()));
			mSipServicePreference.setOnButtonViewClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSip.restartPjsip();
				}
			});
		}

		private void setupCallRingtonePreference() {
			// The stored play-on-call flag drives both the checkbox and whether the ringtone
			// picker row is enabled.
			boolean playSound = mApplicationSettings.shouldPlaySoundOnCall();

			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("settings.ringtones.play_on_call");
			checkBoxPreference.setChecked(playSound);

			// SET UP ringtone picker
			Preference preference = findPreference("settings.ringtones.call_ringtone");
			// Set summary and URI
			Uri uri = mApplicationSettings.getCallRingtone();
			// The summary shows the ringtone's title. If the stored URI is null the silent label
			// is shown; if the URI does not resolve, the system default ringtone's title is used.
			preference.setSummary(getRingtoneTitle(PICK_RINGTONE_CALL, uri));
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					pickRingtone(PICK_RINGTONE_CALL);
					return true;
				}
			});

			// The picker row stays disabled while sounds on calls are off. The checkbox listener
			// below toggles it with each change.
			preference.setEnabled(playSound);
			checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isChecked = ((Boolean) newValue).booleanValue();
					mApplicationSettings.setPlaySoundOnCall(isChecked);
					// The row is looked up by key again instead of captured, and gets the same
					// enabled state as the new checkbox value.
					findPreference("settings.ringtones.call_ringtone").setEnabled(isChecked);
					return true;
				}
			});
		}

		private void setupMessageRingtonePreference() {
			// Mirrors the call ringtone setup for messages. The request code makes the picker and
			// the title fallback use the notification type instead of the ringtone type.
			boolean playSound = mApplicationSettings.shouldPlaySoundOnMessage();

			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("settings.ringtones.play_on_message");
			checkBoxPreference.setChecked(playSound);
			// SET UP ringtone picker
			Preference preference = findPreference("settings.ringtones.message_ringtone");
			// Set summary and URI
			Uri uri = mApplicationSettings.getMessageRingtone();
			preference.setSummary(getRingtoneTitle(PICK_RINGTONE_MESSAGE, uri));
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					pickRingtone(PICK_RINGTONE_MESSAGE);
					return true;
				}
			});
			// The message picker row is enabled only while sounds on messages are on, and the
			// listener below keeps it in step.
			preference.setEnabled(playSound);
			checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isChecked = ((Boolean) newValue).booleanValue();
					mApplicationSettings.setPlaySoundOnMessage(isChecked);
					findPreference("settings.ringtones.message_ringtone").setEnabled(isChecked);
					return true;
				}
			});
		}

		private void setupAccountPreference() {
			// The account row shows the current username, and its icon button asks for
			// confirmation before logging out.
			ClickableButtonPreference usernamePreference = (ClickableButtonPreference) findPreference("account.user_name");
			usernamePreference.setButtonIconResource(R.drawable.ic_log_out);
			usernamePreference.setSummary(mAccount.getUsername());
			usernamePreference.setOnButtonViewClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setMessage(R.string.ask_want_to_logout)
							.setCancelable(true)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The settings activity is finished before logout is called,
									// so this screen is closed as the account is signed out.
									getActivity().finish();
									mAccount.logout();
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the cancel path clears the field. Dismissals by other
									// routes are cleared in onStop.
									mUnresumableDialog = null;
								}
							});

					// show() returns the dialog, which is kept so onStop can dismiss it.
					mUnresumableDialog = dialog.show();
				}
			});
		}

		private void setupMiscellaneousCategory() {
			EditTextPreference cacheSize = (EditTextPreference) findPreference("miscellaneous.download_cache_size");
			// Sets only the default value, which a preference uses when it has no persisted value
			// of its own. The stored cache length is given as a decimal string.
			cacheSize.setDefaultValue(Integer.toString(mApplicationSettings.getDownloadCacheLength()));
			cacheSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Input that is not an integer is logged, and the stored cache length is left
					// unchanged.
					try {
						mApplicationSettings.setDownloadCacheLength(Integer.parseInt((String) newValue));
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					return true;
				}
			});

			CheckBoxPreference keepAwake = (CheckBoxPreference) findPreference("miscellaneous.keep_awake");
			keepAwake.setChecked(mApplicationSettings.shouldKeepAwake());
			keepAwake.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The checkbox's Boolean is passed as is. The same pattern is used for the
					// SIP-log, display and GSM checkboxes.
					mApplicationSettings.setKeepAwakeValue((Boolean) newValue);
					return true;
				}
			});

			CheckBoxPreference showSipLogs = (CheckBoxPreference) findPreference("miscellaneous.should_include_sip_logs");
			showSipLogs.setChecked(mApplicationSettings.shouldIncludePjsipLogs());
			showSipLogs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					mApplicationSettings.setIncludePjsipLogs((Boolean) newValue);
					return true;
				}
			});
		}

		private void setupDebugCategory() {
			// When debug fields are hidden, the whole debug category is removed from the screen
			// instead of being disabled.
			if (!CyneniaApp.shouldShowDebugFields()) {
				Preference debugCategory = findPreference("debug");
				getPreferenceScreen().removePreference(debugCategory);
			} else {
				CheckBoxPreference enableDebugChk = (CheckBoxPreference) findPreference("debug.is_debug_enabled");
				enableDebugChk.setChecked(CyneniaApp.isDebug());
				enableDebugChk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object checked) {
						// Debug mode is switched through the app class, which is given the
						// activity.
						CyneniaApp.setIsDebug(getActivity(), (Boolean) checked);
						return true;
					}
				});

			}
		}

		private void setupSipConnectionCategory() {
			if (!CyneniaApp.shouldShowDebugFields()) {
				Preference sipConnectionCategory = findPreference("sip_connection");
				getPreferenceScreen().removePreference(sipConnectionCategory);
			} else {
				// Transport, port and host can be edited only when the default connection settings
				// are off. The checkbox at the end of this branch toggles all three.
				final boolean isSipEditableEnabled = (!mApplicationSettings.shouldUseDefaultConnectionSettings());

				final ListPreference transportPreference = (ListPreference) findPreference("sip_connection.sip_transport");
				SipHost.Transport transport = mApplicationSettings.getSipTransport();
				// The summary is the transport code in upper case; for example, a code of "udp" is
				// shown as "UDP".
				transportPreference.setSummary(transport.getCode().toUpperCase());
				transportPreference.setDefaultValue(transport.getCode().toUpperCase());
				transportPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Maps the list entry's string back to a transport, then stores it and
						// shows its upper-cased code.
						SipHost.Transport selection = SipHost.Transport.fromString((String) newValue);
						mApplicationSettings.setSipTransport(selection);
						transportPreference.setSummary(selection.getCode().toUpperCase());
						return true;
					}
				});
				transportPreference.setEnabled(isSipEditableEnabled);

				final EditTextPreference portPreference = (EditTextPreference) findPreference("sip_connection.sip_port");
				int port = mApplicationSettings.getSipPort();
				portPreference.setSummary(Integer.toString(port));
				portPreference.setDefaultValue(port);
				portPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						int port;
						try {
							// For example, "5060" parses, is stored and becomes the summary.
							// "50a0" throws, is logged, and returning false rejects the change, so
							// the field keeps its previous value.
							port = Integer.parseInt((String) newValue);
							mApplicationSettings.setSipPort(port);

							portPreference.setSummary(Integer.toString(port));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
							return false;
						}
						return true;
					}
				});
				portPreference.setEnabled(isSipEditableEnabled);

				final EditTextPreference hostPreference = (EditTextPreference) findPreference("sip_connection.sip_host");
				String host = mApplicationSettings.getSipHost();
				// The stored host is shown as the summary and used as the default.
				hostPreference.setSummary(host);
				hostPreference.setDefaultValue(host);
				hostPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String host = (String) newValue;
						// The host is stored exactly as typed, with no parsing or format check.
						mApplicationSettings.setSipHost(host);
						hostPreference.setSummary(host);
						return true;
					}
				});
				hostPreference.setEnabled(isSipEditableEnabled);

				// Checked means the default connection settings are used.
				CheckBoxPreference chkPreference = (CheckBoxPreference) findPreference("sip_connection.use_default_connection_settings");
				chkPreference.setChecked(mApplicationSettings.shouldUseDefaultConnectionSettings());
				chkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object checked) {
						mApplicationSettings.setUseDefaultSipConnectionSettings((Boolean) checked);
						// The three editable fields get the opposite of the new checkbox value:
						// checking disables them and unchecking enables them.
						boolean enabled = !((Boolean) checked);
						transportPreference.setEnabled(enabled);
						portPreference.setEnabled(enabled);
						hostPreference.setEnabled(enabled);
						return true;
					}
				});
			}
		}

		private void setupDisplayCategory() {
			// Restricts the call and message lists to the current number; the stored flag is
			// loaded into the checkbox, and changes are written back.
			CheckBoxPreference chkPreference = (CheckBoxPreference) findPreference("display.calls_and_messages_current_number_only");
			chkPreference.setChecked(mApplicationSettings.isDisplayCallsAndMessagesCurrentNumberOnly());
			chkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object checked) {
					mApplicationSettings.setDisplayCallsAndMessagesCurrentNumberOnly((Boolean) checked);
					return true;
				}
			});
		}

		private void setupGSMCallCategory() {
			// Controls whether incoming GSM calls are rejected; the stored flag is loaded into the
			// checkbox, and changes are written back.
			CheckBoxPreference chkPreference = (CheckBoxPreference) findPreference("gsm_call.reject_incoming");
			chkPreference.setChecked(mApplicationSettings.isRejectIncomingCall());
			chkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object checked) {
					mApplicationSettings.setRejectIncomingCall((Boolean) checked);
					return true;
				}
			});
		}

		/**
		 * Returns the silent label for a null URI. Otherwise it returns the ringtone's title, or,
		 * if the URI gives no ringtone, the title of the system default: the ringtone type for
		 * PICK_RINGTONE_CALL, the notification type for any other code. If neither resolves it
		 * returns an empty string.
		 */
		private String getRingtoneTitle(int requestCode, Uri uri) {
			String ringtoneTitle;
			if (uri == null) {
				ringtoneTitle = getString(R.string.sett_ringtone_silent);
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
				if (ringtone == null) {
					ringtone = RingtoneManager.getRingtone(getActivity(), RingtoneManager
							.getDefaultUri(requestCode == PICK_RINGTONE_CALL ? RingtoneManager.TYPE_RINGTONE
									: RingtoneManager.TYPE_NOTIFICATION));
				}
				ringtoneTitle = (ringtone != null ? ringtone.getTitle(getActivity()) : "");
			}
			return ringtoneTitle;
		}

		/**
		 * Opens the system ringtone picker for the given request code, with the currently stored
		 * URI preselected and a default entry offered. The answer comes back through
		 * onActivityResult with the same code.
		 */
		private void pickRingtone(int requestCode) {
			Uri defaultRingtoneUri;
			if (requestCode == PICK_RINGTONE_CALL) {
				defaultRingtoneUri = mApplicationSettings.getCallRingtone();
			} else {
				defaultRingtoneUri = mApplicationSettings.getMessageRingtone();
			}

			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			// Call ringtones are picked from the ringtone type; any other request code uses the
			// notification type.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					requestCode == PICK_RINGTONE_CALL ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.sett_ringtone_title));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultRingtoneUri);
			startActivityForResult(intent, requestCode);
		}

		/**
		 * Transitions may arrive off the main thread, so the summary update is posted to the UI
		 * thread. It shows the state being entered.
		 */
		@Override
		public void onXmppStateChanged(final Transition<IXmpp.State, IXmpp.Trigger> transition) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mXmppServicePreference.setSummary(mXmpp.stateToString(transition.getDestination()));
				}
			});
		}

		/**
		 * Same as the XMPP callback, for the SIP call manager. The extra params are not used here.
		 */
		@Override
		public void onCallManagerStateChanged(
				final Transition<CyneniaSipCallManager.State, CyneniaSipCallManager.Trigger> transition,
				Object... params) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mSipServicePreference.setSummary(mSip.stateToString(transition.getDestination()));
				}
			});
		}

	}

}
