/*
 * Shows voicemail rows from the app's call-log content provider in a swipe-to-refresh list. A
 * CursorLoader picks rows with subtype 1, and can narrow them to the active caller number and to a
 * search string. Each load result is swapped into a CursorAdapter. Each row view carries a holder
 * with its local number, remote number and server call id, which list clicks, context-menu and
 * options-menu handlers read to call, message, play audio or delete. Deletes go to the remote
 * service first, and matching local rows are removed only in its success callback. A history-sync
 * listener, registered between onResume and onPause, stops the refresh spinner when a sync ends.
 */
package com.cynenia.phone.ui.recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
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
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.data.ContactDetails;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.ui.CallLauncher;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.PlayAudioActivity;
import com.cynenia.phone.ui.ext.Searchable;
import com.cynenia.phone.ui.ext.XmlClickable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import roboguice.fragment.RoboListFragment;

/**
 * Acts as loader callback, refresh listener, sync listener, XML click target and search target, so
 * all these entry points share the same adapter, search string and injected services.
 */
public class VoiceMailListFragment extends RoboListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener,
        CyneniaCallHistorySync.ICallHistorySyncEventListener,
        XmlClickable,
        Searchable {
    public static final String TAG = VoiceMailListFragment.class.getSimpleName();

    /**
     * Options menu id; the context menu ids below use a separate range so the two menus' ids never
     * collide.
     */
    private static final int OPTIONS_MENU_ITEM_DELETE_ALL = 225;

    private static final int CONTEXT_MENU_CALL_CONTACT = 240;
    private static final int CONTEXT_MENU_SMS_CONTACT = 241;
    private static final int CONTEXT_MENU_ITEM_DELETE = 242;
    private static final int CONTEXT_MENU_ITEM_PLAY_AUDIO = 243;
    private static final int CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT = 244;
    
    /**
     * Derived from the class's simple name, so every instance uses the same id, and
     * onSearchRequested can restart exactly this loader.
     */
    private final static int LOADER_ID = VoiceMailListFragment.class.getSimpleName().hashCode();

    /**
     * Column order here must match the *_COLUMN_INDEX constants below; reordering one without the
     * other makes bindView and the context menu read the wrong columns.
     */
    static final String[] CALL_LOG_PROJECTION = new String[] { 
        "_id",
        "call_id",
        "start_time",
        "public_number",
        "cached_remote_number",
        "cached_display_name",
        "is_new"
    };

    private static final int RAW_ID_COLUMN_INDEX = 0;
    private static final int SERVER_CALL_ID_COLUMN_INDEX = 1;
    private static final int START_TIME_COLUMN_INDEX = 2;
    private static final int PUBLIC_NUMBER_COLUMN_INDEX = 3;
    private static final int REMOTE_NUMBER_COLUMN_INDEX = 4;
    private static final int DISPLAY_NAME_COLUMN_INDEX = 5;

    /**
     * Has two placeholders, so onCreateLoader adds the search value twice: for "ann" it appends "
     * AND (cached_display_name like ? OR cached_remote_number like ?)" with "%ann%" bound to both.
     */
    private final static String SEARCH_WHERE = String.format(" AND (%s like ? OR %s like ?)", "cached_display_name",
            "cached_remote_number");

    /**
     * Filled in by RoboGuice injection, so these are usable from onCreate onward but not in the
     * constructor.
     */
    @Inject private ISipCallManager mCallManager;
    @Inject private CyneniaAccountManager mAccountManager;
    @Inject private CyneniaApplicationSettings mSettings;
    @Inject private ICyneniaAsyncRemoteService mServer;
    @Inject private Context mAppContext;
    @Inject private CyneniaCallHistorySync mHistorySync;

    /**
     * Null means no search filter; set only through onSearchRequested and read when the loader is
     * created.
     */
    private String mSearchStr;
    private VoiceMailListAdapter mAdapter;
    /**
     * Set when the no-cynenia dialog is shown, and cleared by its OK button or by onPause.
     */
    private AlertDialog mAskCyneniaDialog;

    /**
     * Null until onCreateView runs, which is why the sync callback checks it before use.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor and is attached before initLoader, so onLoadFinished
        // always finds it through getListAdapter().
        mAdapter = new VoiceMailListAdapter(getActivity(), null);
        setListAdapter(mAdapter);

        getLoaderManager().initLoader(LOADER_ID, null, this);

        // Without this, onCreateOptionsMenu is not called and the delete-all item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreate because the list view exists only after onCreateView.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is active only while resumed, so sync events that arrive while paused do
        // not reach this fragment.
        mHistorySync.addSyncEventListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mHistorySync.removeSyncEventListener(this);

        // Dismissed so the dialog does not outlive the paused screen, and nulled so a later pause
        // does not dismiss it again.
        if (mAskCyneniaDialog != null) {
            mAskCyneniaDialog.dismiss();
            mAskCyneniaDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a SwipeRefreshLayout with id refresher; the cast fails
        // otherwise.
        View view = inflater.inflate(R.layout.swipable_list_fragment, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresher);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.top_bar_color, R.color.holo_green_light, 
                R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onRefresh() {
        // Only starts the sync; the spinner keeps spinning until onHistorySyncEvent gets a
        // terminal event.
        mHistorySync.launchHistoryUpdate();
    }

    @Override
    public void onHistorySyncEvent(final CyneniaCallHistorySync.SyncEvent event) {
        // Posted to the UI thread because the spinner view may only be changed there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Completed, failed and interrupted all end the refresh; any other event leaves
                // the spinner as it is.
                switch(event) {
                case UpdateCompleted:
                case UpdateFailed:
                case UpdateInterrupted:
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String where = "subtype=?";
        
        ArrayList<String> whereArgs = new ArrayList<String>();
        whereArgs.add(Integer.toString(1));

        // The leading % matches numbers that end with the active caller number, so "5551234" also
        // matches "+15551234".
        if (mSettings.isDisplayCallsAndMessagesCurrentNumberOnly()) {
            where += " AND public_number like ?";
            whereArgs.add("%" + mAccountManager.getActiveCallerNumber());
        }

        // The search text is wrapped in % on both sides, so it matches anywhere in the name or
        // number.
        if (mSearchStr != null) {
            final String val = "%" + mSearchStr + "%";
            where += SEARCH_WHERE;
            whereArgs.add(val);
            whereArgs.add(val);
        }

        // The selection arguments are handed over as an array in the same order their placeholders
        // were appended.
        return new CursorLoader(
                getActivity(),
                CyneniaCallLog.Calls.CONTENT_URI,
                CALL_LOG_PROJECTION,
                where,
                whereArgs.toArray(new String[whereArgs.size()]),
                CyneniaCallLog.Calls.DEFAULT_SORT_ORDER);
    }

    /**
     * swapCursor, not changeCursor, because the loader owns the cursor and closes the old one
     * itself.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((VoiceMailListAdapter) getListAdapter()).swapCursor(data);
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((VoiceMailListAdapter) getListAdapter()).swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        // Only the play button id is handled; clicks from any other view are ignored.
        switch(v.getId()) {
        case R.id.play_audio_button:
            onPlayAudioButtonClicked(v);
            break;
        default:
            break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Calling requires an active cynenia; otherwise the user is shown an explanation dialog
        // instead.
        if (!mAccountManager.hasActiveCynenia()) {
            askToAddCynenia();
        } else {
            // The tag is the holder attached in findAndCacheViews, so its numbers come from the
            // last bindView of this row.
            VoiceMailItemViews views = (VoiceMailItemViews) v.getTag();
            CallLauncher.startSipCallIfPossible(mAppContext, views.localNumber, views.remoteNumber, -1L);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
        // If the menu info has an unexpected type, the error is logged and no menu is built.
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            PtLog.wtf(TAG, e);
            return;
        }

        // CursorAdapter.getItem moves the shared cursor to the long-pressed row, so the two reads
        // below come from that row.
        Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
        String number = cursor.getString(REMOTE_NUMBER_COLUMN_INDEX);
        String displayName = cursor.getString(DISPLAY_NAME_COLUMN_INDEX);

        menu.setHeaderTitle(displayName);
        menu.add(0, CONTEXT_MENU_ITEM_PLAY_AUDIO, 0, getResources().getString(R.string.rc_play));
        menu.add(0, CONTEXT_MENU_CALL_CONTACT, 0, getResources().getString(R.string.rc_call_number, number));
        menu.add(0, CONTEXT_MENU_SMS_CONTACT, 0, getResources().getString(R.string.rc_sms_number));

        // The lookup decides the entry type: a known contact gets a view intent, an unknown number
        // gets an insert-or-edit intent with the number prefilled.
        ContactDetails details = ContactsDbUtils.findContactDetailsByPhoneNumber(mAppContext.getContentResolver(), number);

        if (details != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + details.contactId));
            // The item carries its own intent and has no case in onContextItemSelected, so the
            // default branch returns super's result and the framework launches the intent.
            menu.add(0, CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT, 0, R.string.menu_view_contact).setIntent(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);

            menu.add(0, CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT, 0, R.string.desc_btn_add_contact).setIntent(intent);
        }

        menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        final Activity theActivity = getActivity();

        // Context item selections are dispatched to the activity's fragments in turn, so the
        // visible-hint check keeps a hidden instance from acting on another list's item.
        if (theActivity != null && !theActivity.isFinishing() && getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info;
            try {
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            } catch (ClassCastException e) {
                PtLog.wtf(TAG, e);
                return handled;
            }

            // Kept final so the confirmation dialog's callback can still use the row's holder
            // after the menu has closed.
            final VoiceMailItemViews views = (VoiceMailItemViews) info.targetView.getTag();

            switch(item.getItemId()) {
            case CONTEXT_MENU_CALL_CONTACT:
                CallLauncher.tryToCall(theActivity, mAccountManager, views.localNumber, views.remoteNumber);
                handled = true;
                break;
            case CONTEXT_MENU_SMS_CONTACT:
                MessageListActivity.startMessageListActivity(theActivity, new String[] { views.remoteNumber });
                handled = true;
                break;
            case CONTEXT_MENU_ITEM_DELETE:
                new AlertDialog.Builder(theActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.delete_call_confirmation)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecentActivityItem(views);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

                handled = true;
                break;
            case CONTEXT_MENU_ITEM_PLAY_AUDIO:
                // The play button's tag holds the row's _id (rawId) set in bindView, not the
                // server call id.
                PlayAudioActivity.startPlayingAudio(theActivity, (Long) views.playAudioButton.getTag());
                handled = true;
                break;
            default:
                // Reached by the add-or-edit-contact item, whose attached intent is then started
                // by the framework.
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added on every menu creation; the confirmation dialog below guards the actual delete.
        menu.add(0, OPTIONS_MENU_ITEM_DELETE_ALL, 0, R.string.recent_calls_delete_all).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case OPTIONS_MENU_ITEM_DELETE_ALL:
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_voice_mails_confirmation_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.remove_voice_mails_confirmation_text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllVoiceMails();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * Sends one server call id with type "VOICE"; only on success are local rows with that call_id
     * deleted, and on either failure path a toast is shown and the local row stays.
     */
    private void deleteRecentActivityItem(final VoiceMailItemViews item) {
        mServer.deleteRecentActivity(
                "VOICE", Long.toString(item.serverCallId), 
                new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
                    @Override
                    public void onRequestCompleted(EmptyResult result) {
                        // Locale.US keeps the formatted selection as the plain "call_id=?"
                        // whatever the device locale is.
                        mAppContext.getContentResolver().delete(
                                CyneniaCallLog.Calls.CONTENT_URI, 
                                String.format(Locale.US, "%s=?", "call_id"),
                                new String[] { Long.toString(item.serverCallId) }
                                );
                    }

                    @Override
                    public void onRemoteServiceException(RemoteServiceException exception) {
                        Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, exception.getResultMessage()));
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, t.getMessage()));
                    }
                });
    }

    /**
     * Collects the call_id of every row whose cached_category is 3, whatever the current search or
     * number filter, then asks the server to delete them all in one request.
     */
    private void deleteAllVoiceMails() {
        Cursor c = mAppContext.getContentResolver().query(
                CyneniaCallLog.Calls.CONTENT_URI, 
                new String[] { "call_id" },
                String.format(Locale.US, "%s = ?", "cached_category"),
                new String[] { Integer.toString(3) }, 
                null);

        final ArrayList<Long> callIds;

        try {
            callIds = new ArrayList<Long>();
            while (c.moveToNext()) {
                callIds.add(c.getLong(0));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            c.close();
        }

        // Ids are sent as one comma-separated string, e.g. [12, 15] becomes "12,15".
        final String callsToRemove = TextUtils.join(",", callIds);

        mServer.deleteRecentActivity("VOICE", callsToRemove, new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
            @Override
            public void onRequestCompleted(EmptyResult result) {
                // Builds one placeholder per id so the values are bound rather than pasted in: two
                // ids give "call_id IN (?,?)" with {"12","15"}; the capacity of length*2 fits each
                // "?,".
                final String[] vals = new String[callIds.size()];
                final StringBuilder binds = new StringBuilder(vals.length * 2);
                for (int i=0; i<callIds.size(); i++) {
                    if (i > 0) {
                        binds.append(",");
                    }

                    binds.append("?");

                    vals[i] = Long.toString(callIds.get(i));
                }

                mAppContext.getContentResolver().delete(
                        CyneniaCallLog.Calls.CONTENT_URI,
                        String.format(Locale.US, "%s IN (%s)", "call_id", binds.toString()),
                        vals);
            }

            @Override
            public void onRemoteServiceException(RemoteServiceException exception) {
                // Failures are both shown to the user and logged; local rows are left in place.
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
    /**
     * The button's tag is the boxed rawId set in bindView, and it is handed straight to the
     * player.
     */
    private void onPlayAudioButtonClicked(View view) {
        Activity theActivity = getActivity();

        // Skipped when detached or finishing, since there is then no activity to start the player
        // from.
        if (theActivity != null && !theActivity.isFinishing()) {
            Long callId = (Long) view.getTag();
            PlayAudioActivity.startPlayingAudio(theActivity, callId);
        }
    }

    /**
     * The dialog is kept so that onPause can dismiss it. Pressing OK only drops the reference.
     */
    private void askToAddCynenia() {
        // Built with the hosting activity as its context, not the injected application context.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setTitle(R.string.nvd_no_cynenia_title)
              .setMessage(R.string.nvd_no_cynenia_message)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      mAskCyneniaDialog = null;
                  }
              });

        // show() returns the created dialog, which is stored so onPause can dismiss it.
        mAskCyneniaDialog = dialog.show();
    }
    
    /**
     * Binds call-log rows to voicemail item views and reuses the host activity's photo cache.
     */
    public class VoiceMailListAdapter extends CursorAdapter {
        private HashMap<String, SoftReference<Bitmap>> mBitmapCache;
        private Drawable mDrawableNoPhoto;

        public VoiceMailListAdapter(Context context, Cursor c) {
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);

            mDrawableNoPhoto = getResources().getDrawable(R.drawable.user_face_no_photo_72);
            
            // The host must be a RecentCallsListActivity or this cast throws; the photo cache,
            // keyed by remote number, belongs to that activity.
            RecentCallsListActivity theActivity = (RecentCallsListActivity) getActivity(); 
            mBitmapCache = theActivity.getBitmapCache();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.rc_voice_mail_list_item, parent, false);

            findAndCacheViews(view);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            VoiceMailItemViews views = (VoiceMailItemViews) view.getTag();

            long rawId = c.getLong(RAW_ID_COLUMN_INDEX);
            long serverCallId = c.getLong(SERVER_CALL_ID_COLUMN_INDEX);
            String fromCynenia = c.getString(PUBLIC_NUMBER_COLUMN_INDEX);
            String remoteNumber = c.getString(REMOTE_NUMBER_COLUMN_INDEX);
            String callerName = c.getString(DISPLAY_NAME_COLUMN_INDEX);
            long date = c.getLong(START_TIME_COLUMN_INDEX);

            // The cache is only read here; a missing entry or a soft reference cleared under
            // memory pressure both fall back to the no-photo drawable.
            final SoftReference<Bitmap> userPhoto = mBitmapCache.get(remoteNumber);
            final Bitmap photo = userPhoto != null ? userPhoto.get() : null;

            if (photo != null) {
                views.callerPhotoView.setImageBitmap(photo);
            } else {
                views.callerPhotoView.setImageDrawable(mDrawableNoPhoto);
            }

            views.callerNameView.setText(callerName);
            views.callDateView.setText(Utils.getRelativeDateString(date));
            // Row views are recycled, so every holder field is overwritten on each bind; click
            // handlers read these fields instead of the cursor, which may have moved.
            views.localNumber = fromCynenia;
            views.remoteNumber = remoteNumber;
            views.serverCallId = serverCallId;

            // A focusable ImageButton in a list row keeps the row itself from getting clicks, so
            // it is made non-focusable to keep onListItemClick working.
            views.playAudioButton.setFocusable(false);
            // Stored as a boxed Long, which onPlayAudioButtonClicked and the play context item
            // cast back.
            views.playAudioButton.setTag(rawId);
        }

        /**
         * Runs once per inflated row; bindView depends on the holder being attached as the view's
         * tag.
         */
        private void findAndCacheViews(View view) {
            VoiceMailItemViews views = new VoiceMailItemViews();
            views.callerNameView = (TextView) view.findViewById(R.id.caller_name);
            views.callDateView = (TextView) view.findViewById(R.id.date);
            views.callerPhotoView = (ImageView) view.findViewById(R.id.rc_caller_photo);
            views.playAudioButton = (ImageButton) view.findViewById(R.id.play_audio_button);

            view.setTag(views);
        }

    }

    /**
     * Per-row holder of the view lookups and of the row's numbers and server id, set by bindView
     * and read by click and menu handlers.
     */
    public static final class VoiceMailItemViews {
        TextView callerNameView;
        TextView callDateView;
        ImageView callerPhotoView;
        ImageButton playAudioButton;
        String localNumber;
        String remoteNumber;
        long serverCallId;
    }

    static final class CallerInfoQuery {
        int position;
        String name;
        String number;

        /**
         * Falls back to the number when Strings.hasContent rejects the name, e.g. name "" and
         * number "555" give "555".
         */
        public String getDisplayName() {
            return Strings.hasContent(name) ? name : number;
        }
    }

    @Override
    public void onSearchRequested(String searchStr) {
        // Ignored while not attached, because the loader manager needs an attached fragment.
        if (isAdded()) {
            mSearchStr = searchStr;
            // Restarting with the same id discards the old query and calls onCreateLoader again
            // with the new string; a null string removes the search filter.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

}
