/*
 * Shows the recent-calls log from the app's call-log provider as a list, loaded asynchronously
 * through an AsyncQueryHandler and optionally filtered to the active caller number and a search
 * string. The adapter folds repeated rows per normalized number and call category and shows a
 * repeat count. A low-priority worker thread resolves caller names and photos into caches shared
 * with the host activity, writes resolved names back to the call log and asks for a redraw through
 * UpdateCallsHandler. onResume registers listeners and starts the query, onPause unregisters them,
 * and onDestroyView stops the worker and cancels pending provider operations. Deletions go to the
 * remote service first; local rows are removed only after it reports success.
 */
package com.cynenia.phone.ui.recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.account.CyneniaAccountData;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.contacts.ContactUtils;
import com.cynenia.phone.data.ContactDetails;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.ui.CallLauncher;
import com.cynenia.phone.ui.LoosingListAdapter;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.PlayAudioActivity;
import com.cynenia.phone.ui.ext.Searchable;
import com.cynenia.phone.ui.ext.XmlClickable;
import com.cynenia.phone.ui.recentdetails.RecentCallDetailsActivity;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import roboguice.fragment.RoboListFragment;

public class CallListFragment extends RoboListFragment implements SwipeRefreshLayout.OnRefreshListener, CyneniaCallHistorySync.ICallHistorySyncEventListener, CyneniaAccountData.IAccountDataChangeListener, XmlClickable, Searchable {

	private static final String TAG = CallListFragment.class.getSimpleName();

	/**
	 * Column order here must match the *_COLUMN_INDEX constants below, which read cursor columns
	 * by position.
	 */
	static final String[] CALL_LOG_PROJECTION = new String[] {
		"_id", 					// 0
		"call_id", 				// 1
		"start_time", 			// 2
		"billed_minutes", 		// 3
		"public_number", 		// 4
		"cached_remote_number", // 5
		"cached_category", 		// 6
		"cached_display_name", 	// 7
	};

	static final int ROW_ID_COLUMN_INDEX = 0;
	static final int CAlL_ID_COLUMN_INDEX = 1;
	static final int START_TIME_COLUMN_INDEX = 2;
	static final int BULLED_MINUTES_COLUMN_INDEX = 3;
	static final int PUBLIC_NUMBER_COLUMN_INDEX = 4;
	static final int REMOTE_NUMBER_COLUMN_INDEX = 5;
	static final int CALL_CATEGORY_COLUMN_INDEX = 6;
	static final int CALLER_NAME_COLUMN_INDEX = 7;

	/**
	 * One pending contact lookup: the remote number plus the name the call-log row showed when it
	 * was bound.
	 */
	static final class CallerInfoQuery {
		String number;
		int position;
		String name;

		/**
		 * Falls back to the number when the row had no cached name, so the result can be compared
		 * directly with a resolved contact name.
		 */
		public String getDisplayName() {
			return Strings.hasContent(name) ? name : number;
		}
	}

	/**
	 * View holder stored as each row's tag; besides the child views it keeps the bound row's data
	 * so click and context-menu handlers can read it without the cursor.
	 */
	public static final class CallListItemViews {
		ImageView callTypeView;
		ImageView callerPhotoView;
		TextView callerNameView;
		TextView callDateView;
		ImageButton callInfoButtonView;

		int category;
		long dbRowId;
		String localNumber;
		String remoteNumber;
	}

	/**
	 * Positions within CONTACT_BY_PHONE_PROJECTION; keep both in the same order.
	 */
	static final int CONTACT_ID_COLUMN_INDEX = 0;
	static final int CONTACT_PHONE_NUMBER_COLUMN_INDEX = 1;
	static final int CONTACT_DISPLAY_NAME_COLUMN_INDEX = 2;
	static final int CONTACT_PHOTO_ID_COLUMN_INDEX = 3;

	private final static String[] CONTACT_BY_PHONE_PROJECTION = new String[] {
		"contacts._id", 			// 0
		"contact_items.value",		// 1
		"contacts.display_name", 	// 2
		"contacts.photo_id",		// 3
	};

	/**
	 * Two placeholders, so callers must pass the search pattern twice.
	 */
	private final static String SEARCH_WHERE = String.format("%s like ? OR %s like ?", "cached_display_name", "cached_remote_number");

	// New missed calls (category 2)
	private final static String RESET_FLAG = String.format(Locale.US, "%s = %s AND %s = 1", "cached_category", 2, "is_new");

	/**
	 * Tokens identify the pending query and update so each can be cancelled separately.
	 */
	private static final int QUERY_TOKEN = 53;

	private static final int UPDATE_TOKEN = 54;

	private final static int OPTIONS_MENU_ITEM_DELETE_ALL = 224;

	private final static int CONTEXT_MENU_CALL_CONTACT = 240;
	private final static int CONTEXT_MENU_SMS_CONTACT = 241;
	private final static int CONTEXT_MENU_ITEM_DELETE = 242;
	private final static int CONTEXT_MENU_ITEM_PLAY_AUDIO = 243;
	private final static int CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT = 244;

	@Inject private Context mAppContext;

	@Inject private ICyneniaAsyncRemoteService mServer;

	@Inject private CyneniaApplicationSettings mSettings;

	@Inject private CyneniaAccountManager mAccountManager;

	@Inject private ISipCallManager mCallManager;

	@Inject private CyneniaCallHistorySync mHistorySync;

	private AlertDialog mAskCyneniaDialog;

	private QueryHandler mQueryHandler;

	private RecentCallsAdapter mAdapter;

	private UpdateCallsHandler mHandler;

	private String mSearchStr;

	/**
	 * Work queue shared by the UI thread, which adds lookups, and the worker thread, which removes
	 * them; every access is guarded by the list's own monitor.
	 */
	private final LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();

	private boolean mScrollToTop;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new RecentCallsAdapter();

		setListAdapter(mAdapter);

		mQueryHandler = new QueryHandler(getActivity());

		mHandler = new UpdateCallsHandler(mAdapter);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mAdapter != null) {
			// The repeat counters are rebuilt by looseCursor when the fresh cursor from startQuery
			// arrives.
			mAdapter.clearCache();
		}

		mAccountManager.addAccountDataChangeListener(this);

		startQuery();
		resetNewCallsFlag();

		mHistorySync.addSyncEventListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops sync callbacks from reaching a paused fragment; onResume adds the listener back.
		mHistorySync.removeSyncEventListener(this);

		if (mAskCyneniaDialog != null) {
			mAskCyneniaDialog.dismiss();
			mAskCyneniaDialog = null;
		}

		mAccountManager.removeAccountDataChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.swipable_list_fragment, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresher);

		mSwipeRefreshLayout.setColorSchemeResources(
				R.color.top_bar_color,
				R.color.holo_green_light,
				R.color.holo_orange_light,
				R.color.holo_red_light);

		mSwipeRefreshLayout.setOnRefreshListener(this);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Stops the contact-lookup worker and cancels pending provider work so no result arrives
		// for a destroyed view.
		mAdapter.stopRequestProcessing();
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.cancelOperation(UPDATE_TOKEN);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Without an active account a dialog is shown instead of placing a call.
		if (!mAccountManager.hasActiveCynenia()) {
			askToAddCynenia();
		} else {
			CallListItemViews views = (CallListItemViews) v.getTag();
			CallLauncher.startSipCallIfPossible(getActivity(), views.localNumber, views.remoteNumber, -1L);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// Only adapter-backed lists supply AdapterContextMenuInfo; any other info is logged
			// and no menu is built.
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			PtLog.wtf(TAG, e);
			return;
		}

		Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
		// Columns 5 and 7 of CALL_LOG_PROJECTION are the cached remote number and display name;
		// column 6 is the category.
		final String number = cursor.getString(5);
		String displayName = cursor.getString(7);

		menu.setHeaderTitle(displayName);

		// Voice mail records can be played back
		if (cursor.getInt(6) == 3)
			menu.add(0, CONTEXT_MENU_ITEM_PLAY_AUDIO, 0, getResources().getString(R.string.rc_play));

		menu.add(0, CONTEXT_MENU_CALL_CONTACT, 0, getResources().getString(R.string.rc_call_number, number));

		menu.add(0, CONTEXT_MENU_SMS_CONTACT, 0, getResources().getString(R.string.rc_sms_number));

		// This contact lookup runs synchronously on the UI thread while the menu is being built.
		ContactDetails details = ContactsDbUtils.findContactDetailsByPhoneNumber(mAppContext.getContentResolver(), number);

		// Exactly one contact entry is added: view an existing contact, or insert/edit one with
		// the number prefilled. Both use the same id and carry an intent; since
		// onContextItemSelected does not handle that id, super returns false and the system starts
		// the attached intent.
		if (details != null) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + details.contactId));
			menu.add(0, CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT, 0, R.string.menu_view_contact).setIntent(intent);
		}

		if (details == null) {
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);

			menu.add(0, CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT, 0, R.string.desc_btn_add_contact).setIntent(intent);
		}

		menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Activity theActivity = getActivity();
		// Context-item events are passed to every fragment of the activity; an invisible or
		// detached fragment returns false so another one can handle the event.
		if (theActivity == null || theActivity.isFinishing() || !getUserVisibleHint())
			return false;

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			PtLog.wtf(TAG, e);
			return false;
		}

		// The row's holder carries the numbers and row id copied in bindView.
		final CallListItemViews views = (CallListItemViews) info.targetView.getTag();

		switch (item.getItemId()) {
		case CONTEXT_MENU_CALL_CONTACT:
			CallLauncher.tryToCall(theActivity, mAccountManager, views.localNumber, views.remoteNumber);
			return true;

		case CONTEXT_MENU_SMS_CONTACT:
			MessageListActivity.startMessageListActivity(theActivity,
					new String [] { views.remoteNumber });
			return true;

		case CONTEXT_MENU_ITEM_PLAY_AUDIO:
			// Playback is keyed by the local row id, not by the remote call id.
			PlayAudioActivity.startPlayingAudio(theActivity, views.dbRowId);
			return true;

		case CONTEXT_MENU_ITEM_DELETE:
			// The dialog captures a copy of this row's data, so it deletes the row that was
			// long-pressed even if the list rebinds meanwhile.
			final CallListItemViews selected = new CallListItemViews();
			selected.category = views.category;
			selected.remoteNumber = views.remoteNumber;
			new AlertDialog.Builder(theActivity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.delete_call_confirmation)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteRecentActivityItem(selected);
				}
			})
			.setCancelable(false)
			.create()
			.show();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, OPTIONS_MENU_ITEM_DELETE_ALL, 0, R.string.recent_calls_clear_call_log)
		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_MENU_ITEM_DELETE_ALL:
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.clear_call_log_confirmation_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.clear_call_log_confirmation_text)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The remote log is cleared first, and the local provider rows are deleted
					// only when the server reports success; on failure a toast is shown and local
					// rows are kept.
					mServer.deleteAllRecentActivity("VOICE", new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
						@Override
						public void onRequestCompleted(EmptyResult result) {
							mAppContext
							.getContentResolver()
							.delete(CyneniaCallLog.Calls.CONTENT_URI, null, null);
						}

						@Override
						public void onRemoteServiceException(RemoteServiceException exception) {
							Const.showToast(getActivity(), String.format("Failed to delete calls: '%s'", exception.getResultMessage()));
							PtLog.error(TAG, exception);
						}

						@Override
						public void onThrowable(Throwable t) {
							Const.showToast(getActivity(), String.format("Failed to delete calls: '%s'", t.getMessage()));
							PtLog.error(TAG, t);
						}
					});
				}
			})
			.setCancelable(false)
			.create()
			.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAccountDataChanged() {
		startQuery();
		resetNewCallsFlag();
	}

	/**
	 * The dialog is stored so onPause can dismiss it; the OK button clears the reference.
	 */
	private void askToAddCynenia() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.nvd_no_cynenia_title)
		.setMessage(R.string.nvd_no_cynenia_message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAskCyneniaDialog = null;
			}
		});

		mAskCyneniaDialog = dialog.show();
	}

	/**
	 * Marks the adapter as loading so isEmpty stays false until onQueryComplete delivers a cursor,
	 * then cancels any query still pending so only the latest result is applied.
	 */
	private void startQuery() {
		mAdapter.setLoading(true);
		mQueryHandler.cancelOperation(QUERY_TOKEN);

		String selection = null;

		String[] selectionArgs = null;

		// The leading % makes this a suffix match on the call's public number.
		if (mSettings.isDisplayCallsAndMessagesCurrentNumberOnly()) {
			selection = "public_number like ?";
			selectionArgs = new String [] { "%" + mAccountManager.getActiveCallerNumber() };
		}

		// A null search string means no search filter. Example with the number filter on, active
		// number "123" and search "ann": selection becomes "public_number like ? AND
		// (cached_display_name like ? OR cached_remote_number like ?)" with args {"%123", "%ann%",
		// "%ann%"}.
		if (mSearchStr != null) {
			String searchStr = "%" + mSearchStr + "%";

			if (selection == null) {
				selection = SEARCH_WHERE;
				selectionArgs = new String [] { searchStr, searchStr };
			} else {
				selection = selection + " AND (" + SEARCH_WHERE + ")";
				selectionArgs = new String [] { selectionArgs[0], searchStr, searchStr };
			}
		}

		mQueryHandler.startQuery(
				QUERY_TOKEN,
				null,
				CyneniaCallLog.Calls.CONTENT_URI,
				CALL_LOG_PROJECTION,
				selection,
				selectionArgs,
				CyneniaCallLog.Calls.DEFAULT_SORT_ORDER);
	}

	/**
	 * Writes the looked-up contact's name (the number when no contact matched) to every call-log
	 * row for this number, only when the row shows another name. SQLite storage errors are logged
	 * and the update is skipped.
	 */
	private void updateCallLog(CallerInfoQuery ciq, RecentCallsListActivity.ContactInfo ci) {
		String displayName = ciq.getDisplayName();
		// Writes only when the resolved name differs from what the row showed; a row already
		// showing "Ann" for a contact named "Ann" is left alone.
		if (!TextUtils.equals(displayName, ci.displayName)) {
			ContentValues values = new ContentValues(1);
			values.put("cached_display_name", ci.displayName != null ? ci.displayName : ciq.number);

			try {
				mAppContext
				.getContentResolver()
				.update(CyneniaCallLog.Calls.CONTENT_URI, values, "cached_remote_number=?", new String [] { ciq.number });

			} catch (SQLiteDiskIOException e) {
				PtLog.error(TAG, "Exception while updating call info", e);

			} catch (SQLiteFullException e) {
				PtLog.error(TAG, "Exception while updating call info", e);

			} catch (SQLiteDatabaseCorruptException e) {
				PtLog.error(TAG, "Exception while updating call info", e);
			}
		}
	}

	/**
	 * Clears is_new on new missed calls (RESET_FLAG is "cached_category = 2 AND is_new = 1")
	 * asynchronously under UPDATE_TOKEN, limited to the active number when the same filter as
	 * startQuery is on.
	 */
	private void resetNewCallsFlag() {
		ContentValues values = new ContentValues(1);
		values.put("is_new", "0");
		String resetFlag = RESET_FLAG;
		String[] resetArgs = null;

		if (mSettings.isDisplayCallsAndMessagesCurrentNumberOnly()) {
			resetFlag = resetFlag + " AND public_number like ?";
			resetArgs = new String [] { "%" + mAccountManager.getActiveCallerNumber() };
		}

		mQueryHandler.startUpdate(
				UPDATE_TOKEN,
				null,
				CyneniaCallLog.Calls.CONTENT_URI,
				values,
				resetFlag,
				resetArgs);
	}

	@Override
	public void onRefresh() {
		mHistorySync.launchHistoryUpdate();
	}

	@Override
	public void onHistorySyncEvent(final CyneniaCallHistorySync.SyncEvent event) {
		// Sync events may arrive off the UI thread, so the spinner is updated on the UI thread;
		// completion, failure and interruption all end the refresh, other events are ignored.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (event) {
				case UpdateCompleted:
				case UpdateFailed:
				case UpdateInterrupted:
					if (mSwipeRefreshLayout != null)
						mSwipeRefreshLayout.setRefreshing(false);
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Click handler routed by view id; only the call-info button is handled.
		switch (id) {
		case R.id.show_call_info_button:
			onCallInfoButtonClick(view);
			break;
		}
	}

	public void onCallInfoButtonClick(View view) {
		Activity theActivity = getActivity();
		if (theActivity == null || theActivity.isFinishing())
			return;

		// The tag is the CallDetailsInfo that bindView attached to the button.
		CallDetailsInfo info = (CallDetailsInfo) view.getTag();
		RecentCallDetailsActivity.launchRecentCallDetailsActivity(theActivity, info.number, info.category);
	}

	static final class CallDetailsInfo {
		String number;
		int category;
	}

	/**
	 * Binds call-log rows, counts repeats per number and category, and runs the contact-lookup
	 * worker via run(); worker results are kept in the host activity's maps.
	 */
	final class RecentCallsAdapter extends LoosingListAdapter implements ViewTreeObserver.OnPreDrawListener, Runnable {

		/**
		 * These values must equal UpdateCallsHandler's REDRAW and START_THREAD, which interpret
		 * the messages sent from this class.
		 */
		private final static int REDRAW = 1;

		private final static int START_THREAD = 2;

		/**
		 * Volatile because it is written on the UI thread and polled by the worker loop.
		 */
		private volatile boolean mDone;

		private boolean mLoading = true;

		/**
		 * Also used as the lock for the repeat counters in clearCache; a value of
		 * ContactInfo.EMPTY means a lookup is queued but unresolved.
		 */
		private final HashMap<String, RecentCallsListActivity.ContactInfo> mContactInfos;

		private Thread mRetrieveCallerDataThread;

		private Map<String, Integer> mCallRepeatCounter = new HashMap<String, Integer>();
		private Map<String, Integer> mMissedCallRepeatCounter = new HashMap<String, Integer>();
		private Map<String, Integer> mVoiceMailRepeatCounter = new HashMap<String, Integer>();
		private boolean mFirst = true;

		private HashMap<String, SoftReference<Bitmap>> mBitmapCache;

		ViewTreeObserver.OnPreDrawListener mPreDrawListener;

		private Drawable mDrawableIncoming;
		private Drawable mDrawableOutgoing;
		private Drawable mDrawableMissed;
		private Drawable mDrawableVoiceMail;
		private Drawable mDrawableNoPhoto;

		public RecentCallsAdapter() {
			super(getActivity());

			// The cast requires the fragment to be hosted by RecentCallsListActivity, which owns
			// the contact and photo caches.
			RecentCallsListActivity theActivity = (RecentCallsListActivity) getActivity();

			mContactInfos = theActivity.getContactInfos();
			mBitmapCache = theActivity.getBitmapCache();
			mPreDrawListener = null;

			mDrawableIncoming = getResources().getDrawable(R.drawable.ic_call_received_colored_24dp);
			mDrawableOutgoing = getResources().getDrawable(R.drawable.ic_call_made_colored_24dp);
			mDrawableMissed = getResources().getDrawable(R.drawable.ic_call_missed_colored_24dp);
			mDrawableVoiceMail = getResources().getDrawable(R.drawable.ic_voicemail_colored_24dp);
			mDrawableNoPhoto = getResources().getDrawable(R.drawable.user_face_no_photo_72);
		}

		@Override
		public boolean onPreDraw() {
			if (mFirst) {
				mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
				mFirst = false;
			}
			return true;
		}

		public void startRequestProcessing() {
			mDone = false;
			mRetrieveCallerDataThread = new Thread(this);
			mRetrieveCallerDataThread.setPriority(Thread.MIN_PRIORITY);
			mRetrieveCallerDataThread.start();
		}

		/**
		 * Interrupt wakes the worker from its timed wait so it sees mDone sooner.
		 */
		public void stopRequestProcessing() {
			mDone = true;
			if (mRetrieveCallerDataThread != null)
				mRetrieveCallerDataThread.interrupt();
			// Lets the next bound view register the pre-draw hook again to restart the thread.
			mPreDrawListener = null;
		}

		public void clearCache() {
			synchronized (mContactInfos) {
				mCallRepeatCounter.clear();
				mMissedCallRepeatCounter.clear();
				mVoiceMailRepeatCounter.clear();
			}
		}

		@Override
		protected void onContentChanged() {
			startQuery();
		}

		void setLoading(boolean loading) {
			mLoading = loading;
		}

		@Override
		public boolean isEmpty() {
			return !mLoading && super.isEmpty();
		}

		public int getCallRepeatCount(String number, int category) {
			// The number is normalized the same way looseCursor builds its keys; an unknown number
			// yields 0.
			number = Utils.normalizePhoneNumber(number);

			switch (category) {
			case 2: // missed
				return mMissedCallRepeatCounter.containsKey(number) ? mMissedCallRepeatCounter.get(number) : 0;

			case 3: // voice mail
				return mVoiceMailRepeatCounter.containsKey(number) ? mVoiceMailRepeatCounter.get(number) : 0;
			}

			return mCallRepeatCounter.containsKey(number) ? mCallRepeatCounter.get(number) : 0;
		}

		@Override
		protected void looseCursor(Cursor cursor) {
			mCallRepeatCounter.clear();
			mMissedCallRepeatCounter.clear();
			mVoiceMailRepeatCounter.clear();

			int count = cursor.getCount();

			if (count == 0)
				return;

			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				String currentValue = Utils.normalizePhoneNumber(cursor.getString(REMOTE_NUMBER_COLUMN_INDEX));
				int currentCallCategory = cursor.getInt(CALL_CATEGORY_COLUMN_INDEX);
				Map<String, Integer> repeatCounter;

				// Incoming, outgoing and any other category share one counter, so they fold
				// together; missed (2) and voice mail (3) are counted separately.
				switch (currentCallCategory) {
				case 2: // missed
					repeatCounter = mMissedCallRepeatCounter;
					break;

				case 3: // voice mail
					repeatCounter = mVoiceMailRepeatCounter;
					break;

				default:
					repeatCounter = mCallRepeatCounter;
					break;
				}

				if (!repeatCounter.containsKey(currentValue)) {
					collateCursorPosition(cursor.getPosition());
					repeatCounter.put(currentValue, 1);
				} else {
					int prev = repeatCounter.get(currentValue);
					repeatCounter.put(currentValue, prev + 1);
				}
			}
		}

		@Override
		protected View newStandAloneView(Context context, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.rc_recent_calls_list_item, parent, false);

			// The holder is attached once at inflation; bindView only refills it.
			findAndCacheViews(view);

			return view;
		}

		@Override
		protected void bindStandAloneView(View view, Context context, Cursor cursor) {
			bindView(context, view, cursor);
		}

		private void findAndCacheViews(View view) {
			// Get the views associated with the list item.
			CallListItemViews views = new CallListItemViews();
			views.callTypeView = (ImageView) view.findViewById(R.id.rc_icon_call_type);
			views.callerPhotoView = (ImageView) view.findViewById(R.id.rc_caller_photo);
			views.callerNameView = (TextView) view.findViewById(R.id.caller_name);
			views.callDateView = (TextView) view.findViewById(R.id.call_date);
			views.callInfoButtonView = (ImageButton) view.findViewById(R.id.show_call_info_button);

			view.setTag(views);
		}

		// Fill the cached views of a list item from the current cursor row
		public void bindView(Context context, final View view, final Cursor c) {
			CallListItemViews cache = (CallListItemViews) view.getTag();

			cache.dbRowId = c.getLong(ROW_ID_COLUMN_INDEX);
			cache.localNumber = c.getString(PUBLIC_NUMBER_COLUMN_INDEX);
			String remoteNumber = c.getString(REMOTE_NUMBER_COLUMN_INDEX);
			String callerName = c.getString(CALLER_NAME_COLUMN_INDEX);
			int category = c.getInt(CALL_CATEGORY_COLUMN_INDEX);
			long date = c.getLong(START_TIME_COLUMN_INDEX);

			// A focusable child in a ListView row would block item clicks, so the button is made
			// non-focusable.
			cache.callInfoButtonView.setFocusable(false);
			cache.category = category;

			RecentCallsListActivity.ContactInfo cached;
			// Putting the EMPTY placeholder under the lock makes the first bind of a number the
			// only one that queues a lookup; later binds before resolution see EMPTY and queue
			// nothing.
			synchronized (mContactInfos) {
				cached = mContactInfos.get(remoteNumber);
				if (cached == null)
					mContactInfos.put(remoteNumber, RecentCallsListActivity.ContactInfo.EMPTY);
			}
			if (cached == null) {
				cached = RecentCallsListActivity.ContactInfo.EMPTY;
				enqueueRequest(remoteNumber, c.getPosition(), callerName);

			} else if (cached != RecentCallsListActivity.ContactInfo.EMPTY) {
				// Check if the name changed.
				if (!TextUtils.equals(cached.displayName, callerName)) {
					// When dequeued, a resolved entry writes its name to the call log again.
					enqueueRequest(remoteNumber, c.getPosition(), callerName);
				}
			}

			CallDetailsInfo details = new CallDetailsInfo();
			details.category = category;

			cache.callInfoButtonView.setTag(details);

			cache.callerNameView.setText(callerName);

			details.number = remoteNumber;
			cache.remoteNumber = remoteNumber;

			SoftReference<Bitmap> userPhoto;
			synchronized (mBitmapCache) {
				userPhoto = mBitmapCache.get(remoteNumber);
			}
			if (userPhoto != null) {
				cache.callerPhotoView.setImageBitmap(userPhoto.get());
			} else {
				cache.callerPhotoView.setImageDrawable(mDrawableNoPhoto);
			}

			// Repeat counts come from looseCursor; for example count 3 shows "3 times, last: "
			// followed by the relative date, while 0 or 1 shows the date alone.
			int count = mAdapter.getCallRepeatCount(remoteNumber, category);
			if (count <= 1) {
				cache.callDateView.setText(Utils.getRelativeDateString(date));
			} else {
				cache.callDateView.setText(String.format("%d times, last: %s", count, Utils.getRelativeDateString(date)));
			}

			if (cache.callTypeView != null) {
				// Categories outside 0 to 3 leave whatever icon the recycled view already showed.
				switch (category) {
				case 0: // incoming
					cache.callTypeView.setImageDrawable(mDrawableIncoming);
					break;

				case 1: // outgoing
					cache.callTypeView.setImageDrawable(mDrawableOutgoing);
					break;

				case 2: // missed
					cache.callTypeView.setImageDrawable(mDrawableMissed);
					break;

				case 3: // voice mail
					cache.callTypeView.setImageDrawable(mDrawableVoiceMail);
					break;
				}
			}

			// Registers the pre-draw hook once until request processing stops. It schedules the
			// worker thread's start.
			if (mPreDrawListener == null) {
				mFirst = true;
				mPreDrawListener = this;
				view.getViewTreeObserver().addOnPreDrawListener(this);
			}

			view.setTag(cache);

			view.setBackgroundColor(getResources().getColor(android.R.color.white));
		}

		private void enqueueRequest(String number, int position, String name) {
			// notifyAll wakes the worker if it is waiting on the queue.
			CallerInfoQuery ciq = new CallerInfoQuery();
			ciq.number = number;
			ciq.position = position;
			ciq.name = name;
			synchronized (mRequests) {
				mRequests.add(ciq);
				mRequests.notifyAll();
			}
		}

		@Override
		public void run() {
			boolean needNotify = false;
			while (!mDone) {
				CallerInfoQuery ciq = null;
				synchronized (mRequests) {
					if (!mRequests.isEmpty()) {
						ciq = mRequests.removeFirst();

					} else {
						if (needNotify) {
							needNotify = false;
							mHandler.sendEmptyMessage(REDRAW);
						}

						try {
							mRequests.wait(1000);
						} catch (InterruptedException ie) {
							// Ignore
						}
					}
				}
				if (ciq != null) {
					if (queryContactInfo(ciq)) {
						needNotify = true;
					}
				}
			}
		}

		/**
		 * Returns true when a contact name is available, either already cached or found now, so
		 * the caller knows a redraw is useful.
		 */
		private boolean queryContactInfo(CallerInfoQuery ciq) {
			Activity activity = getActivity();
			// Lookups need a live activity's resolver; once it is gone the request is dropped.
			if (activity == null || activity.isFinishing())
				return false;

			RecentCallsListActivity.ContactInfo info;
			synchronized (mContactInfos) {
				info = mContactInfos.get(ciq.number);
			}

			// Another request already resolved this number. A row written since then still gets
			// the resolved name.
			if (info != null && info != RecentCallsListActivity.ContactInfo.EMPTY) {
				updateCallLog(ciq, info);
				return true;
			}

			boolean infoUpdated = false;

			Cursor phonesCursor = activity
					.getContentResolver()
					.query(
							Uri.withAppendedPath(
									CyneniaContactsProvider.CONTACT_BY_PHONE_NUMBER_EXACT_URI,
									Uri.encode(ciq.number)),
									CONTACT_BY_PHONE_PROJECTION, null, null, null);

			if (phonesCursor != null) {
				try {
					if (phonesCursor.moveToFirst()) {
						info = new RecentCallsListActivity.ContactInfo();
						info.contactId = phonesCursor.getLong(CONTACT_ID_COLUMN_INDEX);
						info.displayName = phonesCursor.getString(CONTACT_DISPLAY_NAME_COLUMN_INDEX);
						info.number = phonesCursor.getString(CONTACT_PHONE_NUMBER_COLUMN_INDEX);

						// Published before the photo loads so bindView can show the name even if
						// photo loading is slow.
						synchronized (mContactInfos) {
							mContactInfos.put(ciq.number, info);
						}

						// A null photo id means the contact has no photo; the placeholder drawable
						// stays.
						if (!phonesCursor.isNull(CONTACT_PHOTO_ID_COLUMN_INDEX)) {
							long photoId = phonesCursor.getLong(CONTACT_PHOTO_ID_COLUMN_INDEX);
							Bitmap bitmap = ContactUtils.loadContactPhoto(activity, photoId, null);
							if (bitmap != null) {
								synchronized (mBitmapCache) {
									mBitmapCache.put(ciq.number, new SoftReference<Bitmap>(bitmap));
								}
							}
						}

						infoUpdated = true;
					}
				} finally {
					phonesCursor.close();
				}
			}

			// When no contact matched, info is whatever the map held, normally the EMPTY
			// placeholder bindView stored, and it is still passed to updateCallLog; only a missing
			// map entry skips the write.
			if (info != null) {
				updateCallLog(ciq, info);
			}

			return infoUpdated;
		}
	}

	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected Handler createHandler(Looper looper) {
			return new CatchingWorkerHandler(looper);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			Activity theActivity = getActivity();
			// With no live activity the cursor is closed here because no adapter will take it.
			if (theActivity == null || theActivity.isFinishing()) {
				cursor.close();
				return;
			}

			mAdapter.setLoading(false);
			// The adapter takes over the new cursor, and looseCursor recomputes the repeat counts
			// from it.
			mAdapter.changeCursor(cursor);
			if (mScrollToTop) {
				mScrollToTop = false;
			}
		}

		protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {

			public CatchingWorkerHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);

				} catch (SQLiteDiskIOException e) {
					PtLog.error(TAG, "Exception on background worker thread", e);

				} catch (SQLiteFullException e) {
					PtLog.error(TAG, "Exception on background worker thread", e);

				} catch (SQLiteDatabaseCorruptException e) {
					PtLog.error(TAG, "Exception on background worker thread", e);
				}
			}
		}
	};

	/**
	 * Created in onCreate on the main thread, so REDRAW and START_THREAD run there; the adapter is
	 * held weakly and messages are dropped once it is collected.
	 */
	private static class UpdateCallsHandler extends Handler {
		private final WeakReference<RecentCallsAdapter> mAdapter;

		private static final int REDRAW = 1;

		private static final int START_THREAD = 2;

		private UpdateCallsHandler(@NotNull RecentCallsAdapter adapter) {
			mAdapter = new WeakReference<RecentCallsAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			final RecentCallsAdapter adapter = mAdapter.get();

			if (adapter == null)
				return;

			switch (msg.what) {
			case REDRAW:
				adapter.notifyDataSetChanged();
				break;

			case START_THREAD:
				adapter.startRequestProcessing();
				break;
			}
		}
	};

	/**
	 * Looks up every local row for the number, asks the server to delete the matching call ids,
	 * and removes those rows locally only after success.
	 */
	private void deleteRecentActivityItem(final CallListItemViews item) {
		int itemCategory = item.category;
		int otherCategory = -1;

		// Incoming (0) and outgoing (1) calls are removed together
		if (itemCategory == 0) {
			otherCategory = 1;
		} else if (itemCategory == 1) {
			otherCategory = 0;
		}

		final String number = item.remoteNumber;

		Cursor c = mAppContext
				.getContentResolver()
				.query(
					Uri.withAppendedPath(CyneniaCallLog.Calls.FROM_NUMBER_URI, Uri.encode(number)),
					new String [] {
						"call_id",
						"cached_category"
					},
					null,
					null,
					null);

		final ArrayList<Long> callIds;

		try {
			callIds = new ArrayList<Long>();
			while (c.moveToNext()) {
				int category = c.getInt(1);
				if (category == itemCategory || category == otherCategory) {
					callIds.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}

		// Server format is a comma-separated id list, for example "17,18".
		String callIdsToRemove = TextUtils.join(",", callIds);

		mServer.deleteRecentActivity("VOICE", callIdsToRemove, new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
			@Override
			public void onRequestCompleted(EmptyResult result) {
				// Builds one placeholder per id, for example "call_id IN (?,?)" with args {"17",
				// "18"}, so ids are passed as arguments rather than spliced into the SQL.
				final String [] values = new String[callIds.size()];
				final StringBuilder inList = new StringBuilder(values.length * 2);

				for (int i = 0; i < callIds.size(); ++i) {
					if (i > 0) {
						inList.append(",");
					}

					inList.append("?");
					values[i] = Long.toString(callIds.get(i));
				}

				mAppContext
				.getContentResolver()
				.delete(CyneniaCallLog.Calls.CONTENT_URI, String.format(Locale.US, "%s IN (%s)", "call_id", inList.toString()), values);
			}

			@Override
			public void onRemoteServiceException(RemoteServiceException exception) {
				// On failure the local rows stay and only a toast is shown.
				Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, exception.getResultMessage()));
			}

			@Override
			public void onThrowable(Throwable t) {
				Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, t.getMessage()));
			}
		});
	}

	@Override
	public void onSearchRequested(String text) {
		if (isAdded() && mAdapter != null) {
			mSearchStr = text;
			mAdapter.onContentChanged();
		}
	}
}
