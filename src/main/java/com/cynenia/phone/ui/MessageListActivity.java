/*
 * Shows one thread of text messages, lets the user write and send to the target numbers, and lets
 * them copy or delete single messages. Messages come from a content provider through a cursor
 * loader that fetches only the newest rows, up to a limit that grows as the user scrolls up. Each
 * load reaches onLoadFinished, where the adapter reverses the rows to oldest first and inserts
 * time separators; a stored scroll action then decides where the list lands. Most refresh paths
 * (resume, XMPP events, deletion, scrolling near the top) set that action before restarting the
 * loader, while swipe-to-refresh reuses the last one. The thread id found in onStart must be set
 * before the first load, because the loader query binds it.
 */
package com.cynenia.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.IXmpp;
import com.obririo.voip.xmpp.IXmppMessage;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.data.MessagingContentProvider;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.utils.CompUtils;
import com.cynenia.phone.xmpp.MessagingDbAdapter;
import com.cynenia.phone.xmpp.MessagingNotifier;
import com.cynenia.phone.xmpp.CyneniaMessageSender;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Registered as an XMPP event listener only between onResume and onPause, so delivery and receipt
 * callbacks refresh the list only while the screen is in the foreground.
 */
public class MessageListActivity extends BaseFragmentActivity implements IXmpp.IXmppEventListener, LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG                      = MessageListActivity.class.getSimpleName();
	/**
	 * Carries a String[] of target numbers; onStart closes the screen when this extra is missing
	 * or empty.
	 */
	public static final String EXTRA_TARGET_NUMBERS     = "com.cynenia.phone.TARGETS";

	/**
	 * onCreateLoader builds a query only for this id and returns null for any other.
	 */
	private static final int    LOADER_ID                   = 160;

	/**
	 * Column order matters: the *_COLUMN constants below read cursor values by position, so any
	 * change here must be matched there.
	 */
	private static final String[] MESSAGES_PROJECTION = {
			"_id",
			"external_id",
			"direction",
			"local_timestamp",
			"text",
			"send_status"
	};

	// Context menu item IDs
	private static final int COPY_ITEM_ID               = 0;
	private static final int DELETE_ITEM_ID             = 1;

	// the maximum number of items to be loading at one time from the database
	private static int LIST_LENGTH_LIMIT_STEP          = 20;
	private static int LIST_LOADING_THRESHOLD          = 5;   // listView's item position from max limit of items set to start new backward step of loading items
	private int mCurrentListLengthLimit;          // current limit of item in list cursor to present on the screen (can be more than is presented)
	private int mTotalListLength;                 // total number of message in current thread on device

	/**
	 * Indexes into MESSAGES_PROJECTION; for example TEXT_COLUMN 4 picks "text".
	 */
	private static final int ID_COLUMN                  = 0;
	private static final int SERVER_ID_COLUMN           = 1;
	private static final int DIRECTION_COLUMN           = 2;
	private static final int LOCAL_TIMESTAMP_COLUMN     = 3;
	private static final int TEXT_COLUMN                = 4;
	private static final int SEND_STATUS_COLUMN         = 5;

	@Inject
	private InputMethodManager imm;

	@Inject
	private CyneniaAccountManager mAccountManager;

	@Inject
	private MessagingDbAdapter mDbAdapter;

	@Inject
	private MessagingNotifier mMessagingNotifier;

	@Inject
	private ICyneniaAsyncRemoteService mServer;

	@Inject
	private CyneniaApplicationSettings mSettings;

	@Inject
	private ISipCallManager mSipCallManager;

	@Inject
	private IXmpp mXmpp;

	/**
	 * -1 while no thread exists for the target; onPause then skips marking messages read, and the
	 * delivery callbacks look the thread up again.
	 */
	private long mThreadId;

	/**
	 * Caller id number used as the sender of outgoing messages; it starts as the thread's last
	 * used one, falls back to the account's active caller number, and changes through the switch
	 * dialog.
	 */
	private String mActiveCynenia;

	@InjectView(R.id.compose_message_screen)
	private LinearLayout mRootLayout;

	@InjectView(android.R.id.list)
	private ListView mListView;

	@InjectView(R.id.message_edit)
	private EditText mMessageEdit;

	@InjectView(R.id.bar_view)
	private TopBarWidget mTopBarView;

	@InjectView(R.id.symbols_counter)
	private TextView mSymbolsCounter;

	@InjectView(R.id.refresher)
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private MessagesListAdapter mListViewAdapter;

	/**
	 * Only the first number picks the thread, the title and the call target; sending passes the
	 * whole array.
	 */
	private String[] mTargetNumbers; // Just one for now

	// message id of the first visible item, saved when the screen is paused
	private long mSavedListSelectionId;

	/**
	 * The open sender-selection dialog; onPause dismisses and clears it.
	 */
	private AlertDialog mUnresumableDialog;
	/**
	 * Height in pixels given to the message editor while the wide composer is shown.
	 */
	private int mEditTextLargeHeight;

	/**
	 * The numbers are normalized before they go into the extra, so onStart's thread lookup sees
	 * the normalized form.
	 */
	public static Intent getStartMessageListActivityIntent(Context context, String[] targetsNumbers){
		targetsNumbers = Utils.normalizePhoneNumbers(targetsNumbers);
		return new Intent(context, MessageListActivity.class)
				.putExtra(EXTRA_TARGET_NUMBERS, targetsNumbers);
	}
	public static void startMessageListActivity(Context context,String[] targetsNumbers){
		context.startActivity(getStartMessageListActivityIntent(context, targetsNumbers));
	}

	/**
	 * Reads the load step and threshold from resources into the static fields before the first
	 * limit is taken from them, so all instances share the last values read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (UncaughtExceptionManager.getInstance().hasLog()) {
			EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
		}
		Softphone.kickUpStateMachine();
		setContentView(R.layout.message_list_page);
		LIST_LENGTH_LIMIT_STEP = getResources().getInteger(R.integer.list_load_step_size);
		LIST_LOADING_THRESHOLD = getResources().getInteger(R.integer.list_load_threshold);
		registerForContextMenu(mListView);
		mCurrentListLengthLimit = LIST_LENGTH_LIMIT_STEP;
		mListView.setOnScrollListener(scrollListener);
		mListViewAdapter = new MessagesListAdapter(this);
		mListView.setAdapter(mListViewAdapter);

		// The counter's width is fixed to the measured width of a sample string, so it keeps one
		// width as the count changes.
		int width = (int) mSymbolsCounter.getPaint().measureText("1000/1601");
		ViewGroup.LayoutParams params = mSymbolsCounter.getLayoutParams();
		params.width = width;
		mSymbolsCounter.setLayoutParams(params);
		// The cast applies to getTextSize() before the multiplication, so a text size of 16.5 px
		// gives 16 * 5 = 80 px.
		mEditTextLargeHeight = (int) mMessageEdit.getPaint().getTextSize() * 5;
		mMessageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter text is refreshed only while the counter is visible, which happens
				// only in the wide composer.
				if(mSymbolsCounter.getVisibility() == View.VISIBLE) {
					mSymbolsCounter.setText(
							getString(R.string.symbols_counter_text,
									s.length()
							)
					);
				}
			}
		});
		// Removed again in onDestroy.
		mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(ON_GLOBAL_LAYOUT_CHANGE_LISTENER);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.top_bar_color,
				R.color.holo_green_light,
				R.color.holo_orange_light,
				R.color.holo_red_light);
		// Restarts the loader without setting a scroll action, so the previous refresh's action is
		// applied again; onLoadFinished stops the spinner.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getSupportLoaderManager().restartLoader(
						LOADER_ID,
						null,
						MessageListActivity.this);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		mTargetNumbers = intent.getStringArrayExtra(EXTRA_TARGET_NUMBERS);
		// Without a target there is no thread to show, so the screen closes before any lookup or
		// loader starts.
		if (mTargetNumbers == null || mTargetNumbers.length == 0) {
			PtLog.error(TAG, "No appropriate target received in extras");
			finish();
			return;
		}
		// Must run before initLoader, because the loader query binds mThreadId.
		setupForSingleTarget(mTargetNumbers[0]);
		mActiveCynenia = mDbAdapter.getLastThreadCynenia(mThreadId);
		if (mActiveCynenia == null) {
			mActiveCynenia = mAccountManager.getActiveCallerNumber();
		}
		// initLoader reuses an existing loader with this id rather than rebuilding it; onResume
		// restarts it with the current thread id.
		getSupportLoaderManager().initLoader(LOADER_ID,null,this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the notifier this thread is on screen; onPause clears this with null.
		mMessagingNotifier.notifyMessageThreadVisible(mTargetNumbers[0]);
		mXmpp.addXmppEventListener(this);
		// The total is read before the load so that the scroll listener can compare the limit
		// against it.
		mTotalListLength = mDbAdapter.getThreadLength(mThreadId);
		// Stops scroll events from starting another load until updateMessageCursor has applied the
		// position of the load below.
		isDynamicLoadBlocked = true;
		// Selects the message that was first visible at pause; when no row has that id,
		// updateMessageCursor falls back to the last row.
		refreshMessageList(mSavedListSelectionId);
		setupSmallComposer();
	}

	/**
	 * Set while a load is pending and the list is being repositioned, so scroll events during that
	 * time do not grow the limit again.
	 */
	private boolean isDynamicLoadBlocked;

	@Override
	protected void onPause() {
		super.onPause();
		// Messages that arrived while the thread was visible are marked read when the screen is
		// left.
		if (mThreadId != -1) mDbAdapter.markThreadMessagesAsRead(mThreadId);
		mMessagingNotifier.notifyMessageThreadVisible(null);
		mXmpp.removeXmppEventListener(this);
		// Remembers the message at the top of the list; a timestamp row maps to the message after
		// it.
		int currentPos  = mListView.getFirstVisiblePosition();
		if(mListViewAdapter != null) {
			mSavedListSelectionId = mListViewAdapter.getMessageIdInThePosition(currentPos);
		}
		if (mUnresumableDialog != null) {
			mUnresumableDialog.dismiss();
			mUnresumableDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(ON_GLOBAL_LAYOUT_CHANGE_LISTENER);
	}

	// switches the composer size depending on whether the soft keyboard takes up the screen
	private ViewTreeObserver.OnGlobalLayoutListener ON_GLOBAL_LAYOUT_CHANGE_LISTENER = new ViewTreeObserver.OnGlobalLayoutListener() {

		// Starts at -1 so the first layout pass applies a composer size.
		private int mPreviousDiff = -1;

		@Override
		public void onGlobalLayout() {
			// The height taken from the window by things other than this layout, such as the
			// status bar or a soft keyboard.
			int diff = mRootLayout.getRootView().getHeight() - mRootLayout.getHeight();
			// Acting only on a change also avoids a loop, since setLayoutParams in the composer
			// methods requests another layout pass.
			if (diff != mPreviousDiff) {
				final View contentView = getWindow().findViewById(android.R.id.content);
				int contentViewTop = contentView.getTop();
				// A difference no larger than the content view's top offset means only window
				// decoration takes the space; for example, with a top of 75 px a diff of 75 gives
				// the small composer and a diff of 900 gives the wide one.
				if (diff <= contentViewTop) {
					setupSmallComposer();
				} else {
					setupWideComposer();
				}
				mPreviousDiff = diff;
			}
		}
	};

	private void setupForSingleTarget(String number) {
		// -1 when no thread exists for this number; the display name is still looked up with that
		// id, and the raw number is shown when none comes back.
		mThreadId = mDbAdapter.findThreadIdByRecipientNumber(number);
		if (mThreadId != -1L) {
			mDbAdapter.markThreadMessagesAsRead(mThreadId);
		}
		String displayName = mDbAdapter.getDisplayNameByThreadId(mThreadId);
		mTopBarView.setCaption(displayName != null ? displayName : number);
	}

	/**
	 * The editor fills the space available and the counter is hidden.
	 */
	private void setupSmallComposer() {
		mSymbolsCounter.setVisibility(View.GONE);
		ViewGroup.LayoutParams params = mMessageEdit.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mMessageEdit.setLayoutParams(params);
	}

	/**
	 * Shows the counter and sets the editor to mEditTextLargeHeight.
	 */
	private void setupWideComposer() {
		mSymbolsCounter.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params = mMessageEdit.getLayoutParams();
		params.height = mEditTextLargeHeight;
		mMessageEdit.setLayoutParams(params);
	}


	/**
	 * Calls from the account's active caller number, not from mActiveCynenia.
	 */
	public void onCallButtonClicked(View v) {
		CallLauncher.startSipCallIfPossible(this, mAccountManager.getActiveCallerNumber(), mTargetNumbers[0], -1L);
	}

	public void onSwitchCyneniaClicked(View v) {
		// The list is copied so that the click handler indexes the same entries the dialog was
		// built from.
		final List<CyneniaInfo> vumbers = new ArrayList<CyneniaInfo>(mAccountManager.getSmsCapableVumbers());
		if (vumbers.isEmpty()) {
			CyneniaMessageSender.showNoVumbersMessage(this);
			return;
		}
		mUnresumableDialog = CyneniaMessageSender
				.createSelectCyneniaDialog(this, vumbers, mActiveCynenia,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The dialog list's checked row picks the entry by its index in
								// vumbers.
								int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
								CyneniaInfo cynenia = vumbers.get(position);
								mActiveCynenia = cynenia.getCallerIdNumber();
								mUnresumableDialog.dismiss();
								mUnresumableDialog = null;
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mUnresumableDialog.dismiss();
								mUnresumableDialog = null;
							}
						}
				).create();
		mUnresumableDialog.show();
	}

	/**
	 * Nothing is sent for empty text. The list is not refreshed here; the delivery callbacks
	 * restart the loader once the message is delivered or fails.
	 */
	public void onSendButtonClicked(View v) {
		String msgText = mMessageEdit.getText().toString();
		if (!Strings.isEmpty(msgText)) {
			CyneniaMessageSender.sendMessage(mXmpp, msgText, mActiveCynenia, mTargetNumbers);
			mMessageEdit.setText("");
		}
	}

	//! Message list context menu

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu resource is inflated first, and the copy and delete items are added in code
		// with their fixed ids.
		getMenuInflater().inflate(R.menu.empty_menu_stab, menu);
		menu.setHeaderTitle(getString(R.string.message_menu_header_title));
		menu.add(Menu.NONE, COPY_ITEM_ID, Menu.NONE, R.string.copy);
		menu.add(Menu.NONE, DELETE_ITEM_ID, Menu.NONE, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// Both the id and the holder come from the long-pressed row's tag; a tag that is not a
		// message holder gives -1 and a null holder.
		int messageId = mListViewAdapter.extractMessageId(menuInfo.targetView.getTag());

		final MessagesListAdapter.MessageItemViews itemViews = (menuInfo.targetView.getTag() instanceof MessagesListAdapter.MessageItemViews)
				? (MessagesListAdapter.MessageItemViews) menuInfo.targetView.getTag() : null;

		switch (menuItem.getItemId()) {
			case COPY_ITEM_ID:
				String text = mDbAdapter.getMessageText(messageId);
				// Returning false when the row is gone lets the menu event go on to other
				// handlers.
				if (text == null) {
					return false;
				}
				Utils.copyTextToClipboard(this, "XmppMessage text", text);
				return true;
			case DELETE_ITEM_ID:
				// Deletion waits for confirmation; OK deletes on the server first and deletes
				// locally only on success.
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.delete_message_confirmation)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteRecentActivityItem(itemViews);
							}
						})
						.setCancelable(true)
						.create()
						.show();
				return true;
		}
		return true;
	}

	/**
	 * Does nothing for a null holder; otherwise it uses the holder's server id for the remote call
	 * and its local id for the database row.
	 */
	private void deleteRecentActivityItem(@Nullable final MessagesListAdapter.MessageItemViews item) {
		if(item != null) {
			// The local row is removed only in onRequestCompleted, so a failed request leaves the
			// message in the list and shows a toast instead.
			mServer.deleteRecentActivity(
					"SMS",
					Long.toString(item.serverMessageId),
					new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
						@Override
						public void onRequestCompleted(@NonNull EmptyResult result) {
							mDbAdapter.deleteMessage(item.messageId);
							// The refresh is posted to the main thread because it restarts the
							// loader and touches views; doNotScroll keeps the current position and
							// leaves the load block as it is.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshMessageList(ScrollAction.doNotScroll);
								}
							});
						}

						@Override
						public void onRemoteServiceException(@NonNull RemoteServiceException exception) {
							// Both failure paths show the same text, filled with the error's
							// message.
							showToast(getString(R.string.err_failed_to_delete_message,
									exception.getResultMessage()), Toast.LENGTH_LONG);
						}

						@Override
						public void onThrowable(@NonNull Throwable t) {
							showToast(getString(R.string.err_failed_to_delete_message,
									t.getMessage()), Toast.LENGTH_LONG);
						}
					}
			);
		}
	}

	@Override
	public void onMessageDeliveryFailed(final long messageId) {
		// Event callbacks post to the main thread before they touch the loader or views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// As on delivery, a thread created by this send is looked up, so its row shows.
				if(mThreadId == -1L){
					setupForSingleTarget(mTargetNumbers[0]);
				}
				refreshMessageList(ScrollAction.scrollToBottom);
			}
		});
	}

	@Override
	public void onMessageDelivered(final long messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// restartLoader below creates a new query, so a thread id found here is used by
				// that same refresh.
				if(mThreadId == -1L){
					setupForSingleTarget(mTargetNumbers[0]);
				}
				refreshMessageList(ScrollAction.scrollToBottom);
			}
		});
	}

	@Override
	public void onMessageReceived(String senderId, IXmppMessage message) {
		// A received message triggers a refresh with scrollToBottom whatever its sender.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshMessageList(ScrollAction.scrollToBottom);
			}
		});
	}

	/**
	 * The id at the top is captured before the new cursor replaces the items, so restorePosition
	 * can find that message in the new list.
	 */
	private void updateMessageCursor(Cursor cursor) {
		int pos = mListView.getFirstVisiblePosition();
		long currentItemId = mListViewAdapter.getMessageIdInThePosition(pos);
		mListViewAdapter.updateCursor(cursor);
		switch (mLastScrollAction) {
			// scrollTo has no break: it swaps in the saved target id and falls through to
			// restorePosition's lookup.
			case scrollTo: currentItemId = mLastItemToScroll;
			case restorePosition:
				// For example, after the limit grows from 20 to 40, a message that was at the top
				// at index 0 may now sit at index 24 behind older rows and separators, and
				// setSelection(24) keeps it in view.
				int position = mListViewAdapter.findItemPositionByItemId(currentItemId);
				// An id that is not in the new list, or -1, puts the selection on the last row.
				if (position == -1) {
					position = mListView.getCount() - 1;
				}
				mListView.setSelection(position);
				// Only the cases that scroll clear the load block; doNotScroll leaves it as it
				// was.
				isDynamicLoadBlocked = false;
				break;
			case scrollToBottom:
				mListView.setSelection(mListView.getCount() - 1);
				isDynamicLoadBlocked = false;
				break;
			case doNotScroll: break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		String order;
		switch (id) {
			case LOADER_ID:
				// Sorting newest first with a LIMIT appended to the order clause fetches only the
				// newest rows of the thread, and the adapter reverses them; a limit of 40 gives
				// "local_timestamp DESC LIMIT 40".
				order = "local_timestamp DESC";
				// A limit of zero or less leaves the query without a limit.
				if (mCurrentListLengthLimit > 0) {
					order += " LIMIT " + mCurrentListLengthLimit;
				}
				// The thread id is bound as an argument, so it is read each time the loader is
				// created.
				String selection = "thread_id=?";
				cursorLoader = new CursorLoader(
						this,
						MessagingContentProvider.MESSAGES_CONTENT_URI,
						MESSAGES_PROJECTION,
						selection,
						new String[]{String.valueOf(mThreadId)},
						order
				);
				break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// The total is refreshed on every load so the scroll listener sees added or deleted
		// messages.
		mTotalListLength = mDbAdapter.getThreadLength(mThreadId);
		updateMessageCursor(cursor);
		// Stops the swipe spinner whether or not a swipe started this load.
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's reference to the cursor the loader is releasing.
		mListViewAdapter.reset();
	}

	/**
	 * Records how updateMessageCursor should position the list, then restarts the loader; the
	 * result arrives in onLoadFinished.
	 */
	private void refreshMessageList(ScrollAction action) {
		mLastScrollAction = action;
		mLastItemToScroll = -1L;
		getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	/**
	 * Used on resume to select one message by its id.
	 */
	private void refreshMessageList(long messageId) {
		mLastScrollAction = ScrollAction.scrollTo;
		mLastItemToScroll = messageId;
		getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	/**
	 * doNotScroll keeps the position, scrollTo selects mLastItemToScroll, scrollToBottom selects
	 * the last row, and restorePosition selects the message that was at the top before the load.
	 */
	private enum ScrollAction {
		doNotScroll,
		scrollTo,
		scrollToBottom,
		restorePosition
	}

	/**
	 * Read by updateMessageCursor on each load; set only through refreshMessageList.
	 */
	private ScrollAction mLastScrollAction = ScrollAction.doNotScroll;
	private long         mLastItemToScroll = -1;

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

		@Override
		public void onScroll(AbsListView
									 absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, with a step of 20, a threshold of 5 and 50 messages, once the first
			// visible row is 5 or less and the limit 20 is below 50, the limit becomes 40 and a
			// restorePosition load starts; the block stays set until that load repositions the
			// list.
			if(!isDynamicLoadBlocked) {
				// firstVisibleItem is a list position, so separator rows count too.
				if (firstVisibleItem <= LIST_LOADING_THRESHOLD
						&& mCurrentListLengthLimit < mTotalListLength) {
					mCurrentListLengthLimit += LIST_LENGTH_LIMIT_STEP;
					isDynamicLoadBlocked = true;
					refreshMessageList(ScrollAction.restorePosition);
				}
			}
		}
	};


	//! List adapter implementation to show messages in message list

	private static class MessagesListAdapter extends BaseAdapter {
		/**
		 * Turns the cursor into a cached list of message and separator items, oldest first; the
		 * ListView asks these items for view type, view creation and binding. Message items keep
		 * only their cursor position and reread the shared cursor when bound.
		 */
		private static final int INCOMING_MESSAGE_TYPE = 0;
		private static final int OUTGOING_MESSAGE_TYPE = 1;
		private static final int TIMESTAMP_TYPE = 2;

		private Cursor mCursor;
		private final Context mContext;
		private int maxItemWidth;
		private int listTextSize = -1;

		private static final long TIMESTAMP_SHOW_GAP = 300000L; // 5 minutes

		/**
		 * Rebuilt on each updateCursor; ListView positions are indexes into this list.
		 */
		private final List<IListItem> mItemsCache = new ArrayList<IListItem>();

		public void updateCursor(Cursor cursor) {
			mCursor = cursor;
			mItemsCache.clear();
			long prevTimestamp = 0L;
			// Walks the newest-first cursor from its end, so the oldest message ends up at index
			// 0.
			for (int i = mCursor.getCount() - 1; i >= 0; i--) {
				mCursor.moveToPosition(i);
				int id = mCursor.getInt(ID_COLUMN);
				int direction = mCursor.getInt(DIRECTION_COLUMN);
				long timestamp = mCursor.getLong(LOCAL_TIMESTAMP_COLUMN);
				// A separator goes before any message more than the gap after the previous one;
				// since prevTimestamp starts at 0, the oldest row gets one for any timestamp above
				// 300000. For example, rows at 1000000 and 1200000 ms share one separator, and a
				// row at 1600000 gets a new one.
				if (timestamp - prevTimestamp > TIMESTAMP_SHOW_GAP) {
					mItemsCache.add(new TimestampItem(mContext, timestamp));
				}
				// The previous time advances for every row, including rows whose direction is
				// neither 0 nor 1, which get no item.
				prevTimestamp = timestamp;
				// direction 0 is incoming, 1 is outgoing
				if (direction == 0) {
					mItemsCache.add(new IncomingMessageItem(i, id));
				} else if (direction == 1) {
					mItemsCache.add(new OutgoingMessageItem(i, id));
				}
			}
			// Makes the ListView rebuild its rows from the new cache.
			notifyDataSetChanged();
		}

		/**
		 * Clears the cache without notifying the list.
		 */
		public void reset() {
			mCursor = null;
			mItemsCache.clear();
		}

		MessagesListAdapter(Context context) {
			mContext = context;

			// The display size is read once, when the adapter is built.
			Point size = CompUtils.getDisplaySize(((Activity)context).getWindowManager().getDefaultDisplay());
			// Message bubbles are capped at 75% of the display's x size, for example 810 px on a
			// 1080 px wide display.
			maxItemWidth = (int) (size.x * 0.75);
		}

		@Override
		public int getCount() {
			return mItemsCache.size();
		}

		/**
		 * Returns the shared cursor moved to the item's row, or null for a separator.
		 */
		@Override
		public Object getItem(int position) {
			IListItem listItem = mItemsCache.get(position);
			return listItem.getCursor();
		}

		@Override
		public long getItemId(int position) {
			IListItem listItem = mItemsCache.get(position);
			return listItem.getId();
		}

		/**
		 * ListView passes a recycled view only of the same view type, so its tag holder matches
		 * the item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			IListItem listItem = mItemsCache.get(position);
			View v = convertView;
			if (v == null) {
				v = listItem.instantiateView(mContext, viewGroup);
			}
			// Bound on every call, fresh views included.
			listItem.bindView(mContext, v);
			return v;
		}

		/**
		 * Must equal the number of distinct values getViewType returns: incoming, outgoing and
		 * timestamp.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return mItemsCache.get(position).getViewType();
		}
		/**
		 * Separator rows report themselves as disabled, so they do not act as clickable list
		 * items.
		 */
		@Override
		public boolean isEnabled(int position) {
			return mItemsCache.get(position).isEnabled();
		}

		/**
		 * Uses only the common message views.
		 */
		class IncomingMessageItem extends MessageItem {

			public IncomingMessageItem(int positionInCursor, int id) {
				super(positionInCursor, id);
			}

			@Override
			public int getViewType() {
				return INCOMING_MESSAGE_TYPE;
			}

			@Override
			public View instantiateView(Context context, ViewGroup viewGroup) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View v = inflater.inflate(R.layout.msg_incoming_message, viewGroup, false);

				IncomingMessageItemViews views = new IncomingMessageItemViews();

				setupCommonViews(v, views);

				// The holder is stored as the tag, and both bindView and the context menu read it
				// back.
				v.setTag(views);
				return v;
			}

			@Override
			public void bindView(Context context, View view) {
				Cursor c = getCursor();
				IncomingMessageItemViews pv = (IncomingMessageItemViews) view.getTag();
				bindCommonViews(c, pv);
			}
		}


		/**
		 * Adds a send-status icon to the common views.
		 */
		class OutgoingMessageItem extends MessageItem {

			public OutgoingMessageItem(int positionInCursor, int id) {
				super(positionInCursor, id);
			}

			@Override
			public int getViewType() {
				return OUTGOING_MESSAGE_TYPE;
			}

			@Override
			public View instantiateView(Context context, ViewGroup viewGroup) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View v = inflater.inflate(R.layout.msg_outgoing_message, viewGroup, false);

				OutgoingMessageItemViews views = new OutgoingMessageItemViews();

				setupCommonViews(v, views);

				views.sendStatus = (ImageView) v.findViewById(R.id.send_status);
				v.setTag(views);
				return v;
			}

			@Override
			public void bindView(Context context, View view) {
				Cursor c = getCursor();
				OutgoingMessageItemViews pv = (OutgoingMessageItemViews) view.getTag();
				bindCommonViews(c, pv);
				// send status 1 means the message was sent
				boolean sent = c.getInt(SEND_STATUS_COLUMN) == 1;
				pv.sendStatus.setVisibility(sent ? View.GONE : View.VISIBLE);
			}
		}

		/**
		 * Separator row that shows one time value; it has no cursor row.
		 */
		class TimestampItem implements IListItem {
			private Context mContext;
			private long mValue;

			TimestampItem(Context context, long value) {
				mContext = context;
				mValue = value;
			}

			@Override
			public boolean isEnabled() {
				return false;
			}

			@Override
			public int getViewType() {
				return TIMESTAMP_TYPE;
			}

			@Override
			public View instantiateView(Context context, ViewGroup viewGroup) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View v = inflater.inflate(R.layout.msg_timestamp, viewGroup, false);

				TimestampItemViews views = new TimestampItemViews();
				views.text = (TextView) v.findViewById(R.id.text);

				v.setTag(views);
				return v;
			}

			@Override
			public void bindView(Context context, View view) {
				TimestampItemViews pv = (TimestampItemViews) view.getTag();
				pv.text.setText(getStringFromDate(mContext, mValue));
			}

			@Override
			public Cursor getCursor() {
				return null;
			}

			/**
			 * findItemPositionByItemId treats -1 as no match, so separators are never found by id.
			 */
			@Override
			public long getId() {
				return -1;
			}
		}


		/**
		 * Base for message rows: holds the row's cursor position and its _id.
		 */
		public abstract class MessageItem implements IListItem {
			private int mCursorPosition;
			private int mId;

			public MessageItem(int positionInCursor, int id) {
				mCursorPosition = positionInCursor;
				mId = id;
			}

			@Override
			public boolean isEnabled() {
				return true;
			}

			/**
			 * Moves the shared cursor, so the caller must read the row before another item moves
			 * it again.
			 */
			public Cursor getCursor() {
				mCursor.moveToPosition(mCursorPosition);
				return mCursor;
			}

			public long getId() {
				return mId;
			}

			/**
			 * Finds the common child views; the first message view inflated sets listTextSize.
			 */
			protected void setupCommonViews(View v, MessageItemViews views) {
				views.parent = v;
				views.message = (TextView) v.findViewById(R.id.message_text);
				views.timestampView = (TextView) v.findViewById(R.id.timestamp);

				if (listTextSize < 0) {
					listTextSize = (int) views.message.getTextSize();
				}
			}

			/**
			 * Copies the row's ids into the holder, so the context menu reads the ids of the row
			 * the view shows now.
			 */
			protected void bindCommonViews(Cursor c, MessageItemViews views) {
				views.messageId = c.getInt(ID_COLUMN);
				views.serverMessageId = c.getInt(SERVER_ID_COLUMN);
				views.message.setMaxWidth(maxItemWidth);
				views.message.setVisibility(View.GONE);
				long timestamp = c.getLong(LOCAL_TIMESTAMP_COLUMN);
				views.timestampView.setText(getStringFromDate(mContext, timestamp));
				views.message.setVisibility(View.VISIBLE);

				String strTextItem = c.getString(TEXT_COLUMN);
				views.message.setText(strTextItem);
			}
		}

		/**
		 * View holder kept as each message row's tag.
		 */
		private static class MessageItemViews {
			View parent;
			TextView message;
			TextView timestampView;
			int messageId;
			public int serverMessageId;
		}

		private static class TimestampItemViews {
			TextView text;
		}

		private static class OutgoingMessageItemViews extends MessageItemViews {
			ImageView sendStatus;
		}

		private static class IncomingMessageItemViews extends MessageItemViews {
		}

		/**
		 * Contract that each cached row implements for the adapter.
		 */
		private interface IListItem {

			int getViewType();

			boolean isEnabled();

			View instantiateView(Context context, ViewGroup viewGroup);

			void bindView(Context context, View view);

			Cursor getCursor();

			long getId();
		}

		/**
		 * Returns -1 for a tag that is not a message holder, such as a separator's.
		 */
		int extractMessageId(Object messageItemViews) {
			if (!(messageItemViews instanceof MessageItemViews)) {
				return -1;
			}
			MessageItemViews views = (MessageItemViews)messageItemViews;
			return views.messageId;
		}


		/**
		 * Returns -1 for an empty list; a separator position uses the item after it, which is the
		 * message it heads.
		 */
		long getMessageIdInThePosition(int listPosition) {
			if (mItemsCache.isEmpty()){
				return -1L;
			} else {
				IListItem listItem = mItemsCache.get(listPosition);

				if(listItem instanceof TimestampItem) {
					listItem = mItemsCache.get(listPosition + 1);
				}
				return listItem.getId();
			}
		}

		/**
		 * Linear scan by id; returns -1 for itemId -1 or when nothing matches.
		 */
		int findItemPositionByItemId(long itemId) {
			if(itemId != -1) {
				for (int itemPosition = 0; itemPosition < mItemsCache.size(); ++itemPosition) {
					if (mItemsCache.get(itemPosition).getId() == itemId) {
						return itemPosition;
					}
				}
				return -1;
			}
			return -1;
		}

		/**
		 * Formats a time with both date and time, for separators and message rows.
		 */
		private static CharSequence getStringFromDate(Context context, long time) {
			return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
		}
	}

}
