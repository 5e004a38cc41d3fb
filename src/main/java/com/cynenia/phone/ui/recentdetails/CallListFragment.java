/*
 * Shows the calls exchanged with one remote number, read from the hosting activity's intent,
 * limited to one call category that a subclass supplies and, when a setting is on, to the active
 * caller number. A CursorLoader queries the call log provider, and the result is swapped into the
 * inner CursorAdapter. That adapter stores each row's views and numbers in a tag holder, which the
 * click and context-menu handlers read back to place a call, open messaging, or delete the record
 * on the server and then locally. Pull-to-refresh starts a history sync, and sync events, received
 * only between onResume and onPause, stop the spinner. Subclasses supply the loader id, the
 * category and the format string for the local number.
 */
package com.cynenia.phone.ui.recentdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.ui.CallLauncher;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.ext.XmlClickable;

import java.util.Locale;

import roboguice.fragment.RoboListFragment;

public abstract class CallListFragment extends RoboListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener,
        CyneniaCallHistorySync.ICallHistorySyncEventListener, XmlClickable {
    /** Tag for logging */
    public static final String TAG = CallListFragment.class.getSimpleName();

    /**
     * Context menu item ids; onContextItemSelected handles these three and passes any other id to
     * the base class.
     */
    private static final int CONTEXT_MENU_CALL_CONTACT = 240;
    private static final int CONTEXT_MENU_SMS_CONTACT = 241;
    private static final int CONTEXT_MENU_ITEM_DELETE = 242;

    /**
     * Column order matters: the *_COLUMN_INDEX constants below are positions in this array, so
     * adding or reordering columns means updating them. CursorAdapter requires a column named
     * "_id", which is why it comes first even though no index constant reads it.
     */
    static final String[] CALL_LOG_PROJECTION = {
        "_id",
        "call_id",
        "start_time",
        "public_number",
        "billed_minutes",
        "cached_category",
        "cached_remote_number",
    };

    /**
     * For example, BILLED_MINUTES_COLUMN_INDEX 4 selects "billed_minutes", the fifth entry of
     * CALL_LOG_PROJECTION.
     */
    private static final int SERVER_CALL_ID_COLUMN_INDEX = 1;
    private static final int START_TIME_COLUMN_INDEX = 2;
    private static final int PUBLIC_NUMBER_COLUMN_INDEX = 3;
    private static final int BILLED_MINUTES_COLUMN_INDEX = 4;
    private static final int CACHED_CATEGORY_COLUMN_INDEX = 5;
    private static final int CACHED_REMOTE_NUMBER_COLUMN_INDEX = 6;

    @Inject
    private ICyneniaAsyncRemoteService mServer;

    @Inject
    private CyneniaAccountManager mAccountManager;

    @Inject
    private CyneniaApplicationSettings mSettings;

    @Inject
    private CyneniaCallHistorySync mHistorySync;

    @Inject
    private Context mAppContext;

    /**
     * Set by askToAddCynenia and cleared either when its OK button is pressed or in onPause.
     */
    private AlertDialog mAskCyneniaDialog;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The remote number whose calls are listed; it becomes the last segment of the loader URI and
     * appears in the "call" context menu label.
     */
    private String mPhoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment depends on its activity having been started with the TARGET_PHONE extra, as
        // launchRecentCallDetailsActivity does.
        mPhoneNumber = getActivity().getIntent().getStringExtra(RecentCallDetailsActivity.TARGET_PHONE);

        // The adapter starts with no cursor, so the list is empty until onLoadFinished swaps one
        // in.
        setListAdapter(new CallListAdapter(getActivity(), null));
 		LoaderManager lm = getLoaderManager();
        // initLoader reuses a loader that already exists under this id, for example after a
        // configuration change, instead of starting a new query.
        lm.initLoader(getLoaderId(), null, this);
    }

    /**
     * Override from base class to register the list for the context menu.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //
        // Context menu gives access to calling, text messaging and deleting
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so sync events reach the fragment only while it is
        // resumed.
        mHistorySync.addSyncEventListener(this);
    }

    @Override
    public void onPause() {
        mHistorySync.removeSyncEventListener(this);
        // The "no cynenia" dialog is hidden and dropped on pause, so a later pause does not act on
        // a stale dialog.
        if (mAskCyneniaDialog != null) {
            mAskCyneniaDialog.hide();
            mAskCyneniaDialog = null;
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.swipable_list_fragment, container, false);
        // The inflated layout must contain a SwipeRefreshLayout with id refresher, otherwise the
        // cast or the calls below fail.
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresher);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.top_bar_color, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    @Override
    public void onRefresh() {
        // Starts a sync; the spinner shown by the swipe is turned off only in onHistorySyncEvent,
        // once a completed, failed or interrupted event arrives.
        mHistorySync.launchHistoryUpdate();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: with category 1 and the current-number setting on, an active caller number
        // "1234" gives "cached_category=? AND public_number like ?" with arguments {"1", "%1234"},
        // so public numbers ending in 1234 match.
        String selection = "cached_category=?";
        String[] selectionArgs = new String[] { Integer.toString(getCallCategory()) };
        if (mSettings.isDisplayCallsAndMessagesCurrentNumberOnly()) {
            selection += " AND public_number like ?";
            // The argument array is rebuilt so its two values line up, in order, with the two ?
            // placeholders.
            selectionArgs = new String[] { Integer.toString(getCallCategory()),
                    "%" + mAccountManager.getActiveCallerNumber() };
        }
        // Uri.encode keeps characters such as '+' or '#' in the number from breaking the path
        // segment.
        return new CursorLoader(getActivity(),
                Uri.withAppendedPath(CyneniaCallLog.Calls.FROM_NUMBER_URI, Uri.encode(mPhoneNumber)),
                CALL_LOG_PROJECTION,
                selection,
                selectionArgs,
                CyneniaCallLog.Calls.DEFAULT_SORT_ORDER);
    }

    /**
     * swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and closes
     * its cursors.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CallListAdapter)getListAdapter()).swapCursor(data);
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CallListAdapter)getListAdapter()).swapCursor(null);
    }

    @Override
    public void onHistorySyncEvent(final CyneniaCallHistorySync.SyncEvent event) {
        // The spinner is a view, so the event is handled on the UI thread whatever thread the sync
        // reports from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case UpdateCompleted:
                    case UpdateFailed:
                    case UpdateInterrupted:
                        // The null check covers events that arrive before onCreateView has set the
                        // layout.
                        if (mSwipeRefreshLayout != null)
                            mSwipeRefreshLayout.setRefreshing(false);
                        break;
                    // Ignore other events
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Called when the user clicks an item of the list: places a call if there is an active cynenia.
     *
     * @param listView
     *            The ListView where the click happened
     * @param view
     *            The view that was clicked within the ListView
     * @param position
     *            The position of the view in the list
     * @param id
     *            The row id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (mAccountManager.hasActiveCynenia()) {
            // The holder was created in findAndCacheViews and filled in bindView, so it carries
            // this row's local and remote numbers.
            CallListItemViews viewTag = (CallListItemViews)view.getTag();
            // -1L matches the contact id RecentCallDetailsActivity uses while no contact is
            // loaded.
            CallLauncher.startSipCallIfPossible(mAppContext, viewTag.localNumber, viewTag.remoteNumber, -1L);
        } else {
            askToAddCynenia();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
        // Context menu options: call the number, send an sms message, delete the record.
        menu.add(0, CONTEXT_MENU_CALL_CONTACT, 0, getResources().getString(R.string.rc_call_number, mPhoneNumber));
        // All items share order 0, so they appear in the order they are added.
        menu.add(0, CONTEXT_MENU_SMS_CONTACT, 0, getResources().getString(R.string.rc_sms_number));
        menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Activity theActivity = getActivity();

        // Context menu selections are offered to every fragment of the activity, so a fragment the
        // user cannot see (another pager page) returns false and leaves the item to the visible
        // one.
        if (theActivity == null || theActivity.isFinishing() || !getUserVisibleHint())
            return false;

        AdapterView.AdapterContextMenuInfo info;
        try {
            // Menu info is an AdapterContextMenuInfo only for menus opened from an AdapterView;
            // anything else is logged and declined.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            PtLog.wtf(TAG, e);
            return false;
        }

        // targetView is the long-pressed row, whose tag holds the numbers and server id bound to
        // it.
        final CallListItemViews views = (CallListItemViews) info.targetView.getTag();

        switch (item.getItemId()) {
            case CONTEXT_MENU_CALL_CONTACT: {
                // This path hands the account manager to tryToCall, while a plain item click
                // checks hasActiveCynenia itself.
                CallLauncher.tryToCall(theActivity, mAccountManager, views.localNumber, views.remoteNumber);
                break;
            }

            case CONTEXT_MENU_SMS_CONTACT: {
                // Messaging opens with a single recipient, the row's remote number.
                MessageListActivity.startMessageListActivity(theActivity, new String[]{views.remoteNumber});
                break;
            }

            case CONTEXT_MENU_ITEM_DELETE: {
                // Deletion runs only after confirmation; with cancelable off, only OK or Cancel
                // closes the dialog, and Cancel has no listener, so it just dismisses.
                new AlertDialog.Builder(theActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.delete_call_confirmation)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        deleteRecentActivityItem(views);
                    }
                })
                        .setCancelable(false)
                        .create()
                        .show();
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Must be overridden to establish the loader id that this fragment uses.
     */
    abstract int getLoaderId();

    /**
     * The fragment needs to know call category it is serving
     *
     * @return call category that corresponds to what are we showing
     */
    abstract int getCallCategory();

    /**
     * Format string used to compose the local number displayed in the list.
     *
     * @param localNumber
     * @return format string applied to the local number
     */
    abstract String composeCyneniaString(String localNumber);

    abstract Drawable getCallTypeIcon();

    @Override
    public void onClick(View v) {
        // No-op; required by XmlClickable
    }

    /**
     * newView inflates a row and attaches its holder once; bindView refills that holder for
     * whichever cursor row the recycled view now shows.
     */
    public class CallListAdapter extends CursorAdapter {
        /**
         * For example, 3 billed minutes become "3 min".
         */
        private static final String TIME_PERIOD_TEMPLATE = "%d min";

        public CallListAdapter(Context context, Cursor c) {
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.rcd_calls_list_item, parent, false);
            // bindView reads the tag without checking it, so every view it receives must have
            // passed through here.
            findAndCacheViews(view);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CallListItemViews views = (CallListItemViews)view.getTag();
            views.callDateView.setText(Utils.getRelativeDateString(cursor.getLong(START_TIME_COLUMN_INDEX)));

            final int category = cursor.getInt(CACHED_CATEGORY_COLUMN_INDEX);
            // Category 2 shows no billed minutes
            views.billedMinutesView.setText(category != 2 ? billedMinutes(cursor.getLong(BILLED_MINUTES_COLUMN_INDEX)) : "");

            // Every holder field is overwritten on each bind, because a recycled view may still
            // carry another row's values.
            views.serverCallId = cursor.getLong(SERVER_CALL_ID_COLUMN_INDEX);
            views.remoteNumber = cursor.getString(CACHED_REMOTE_NUMBER_COLUMN_INDEX);

            String localPublicNumber = cursor.getString(PUBLIC_NUMBER_COLUMN_INDEX);
            views.localNumber = localPublicNumber;

            // Display local public number that this call was registered for,
            // formatted as the concrete tab decides
            String formatString = composeCyneniaString(localPublicNumber);
            views.publicNumberView.setText(String.format(Locale.US, formatString, localPublicNumber));
        }

        public void findAndCacheViews(View view) {
            // Get the views associated with the item and recache them as tags
            CallListItemViews views = new CallListItemViews();
            views.callDateView = (TextView)view.findViewById(R.id.call_date);
            views.publicNumberView = (TextView)view.findViewById(R.id.public_number);
            views.billedMinutesView = (TextView)view.findViewById(R.id.call_duration);

            view.setTag(views);
        }

        private String billedMinutes(long minutes) {
            return String.format(Locale.US, TIME_PERIOD_TEMPLATE, minutes);
        }
    }

    /**
     * UI values container
     */
    public static class CallListItemViews {
        TextView callDateView; // Call date
        TextView publicNumberView; // Celco or VU/VA number
        TextView billedMinutesView; // call duration
        /**
         * The account's public number for this call; the click handlers pass it as the caller
         * number.
         */
        String localNumber;
        String remoteNumber;
        /**
         * The server's call_id: the key of the server delete request and of the local row delete.
         */
        long serverCallId;
    }

    /**
     * The server is asked to delete first; local rows with the same call_id are removed only after
     * the request succeeds, so on failure the list stays as it was and a toast shows the error
     * message.
     */
    private void deleteRecentActivityItem(final CallListItemViews item) {
        mServer.deleteRecentActivity("VOICE", Long.toString(item.serverCallId),
                new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
            @Override
            public void onRequestCompleted(EmptyResult result) {
                // The application context's resolver is used here, since this callback may run
                // after the fragment has left its activity.
                mAppContext.getContentResolver().delete(CyneniaCallLog.Calls.CONTENT_URI,
                          "call_id=?", new String[]{Long.toString(item.serverCallId) });
            }

            @Override
            public void onRemoteServiceException(RemoteServiceException e) {
				Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, e.getResultMessage()));
            }

            @Override
            public void onThrowable(Throwable e) {
				Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, e.getMessage()));
            }
        });

    }

    /**
     * The dialog is kept in mAskCyneniaDialog so onPause can hide it; pressing OK dismisses it and
     * clears the field.
     */
    private void askToAddCynenia() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.nvd_no_cynenia_title)
                .setMessage(R.string.nvd_no_cynenia_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mAskCyneniaDialog = null;
                    }
                });

        // show() both creates the dialog and displays it, returning the instance that is stored.
        mAskCyneniaDialog = dialog.show();
    }
}
