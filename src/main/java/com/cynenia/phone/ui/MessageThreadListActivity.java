/*
 * Shows the message threads, newest first. It reads them from the messaging content provider
 * through a cursor loader, and an inner cursor adapter binds them to rows. Each row keeps its
 * views, thread id and remote number in a tag. The click, long-click and context-menu handlers
 * read that tag back to open the conversation, place a call, view or add a contact, or delete the
 * thread. Deleting asks the server to remove the thread's messages and drops the local thread only
 * on success. Creation and swipe-to-refresh start an SMS history sync, whose terminal events stop
 * the spinner; account changes refresh the active cynenia label and reload the list.
 */
package com.cynenia.phone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.account.CyneniaAccountData;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.data.ContactDetails;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.data.MessagingContentProvider;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.history.CyneniaSmsHistorySync;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.utils.SelectCyneniaDialog;
import com.cynenia.phone.xmpp.MessagingDbAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import roboguice.inject.InjectView;

public class MessageThreadListActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
        , CyneniaSmsHistorySync.ISmsHistorySyncEventListener, CyneniaAccountData.IAccountDataChangeListener
{
    public static final String TAG = MessageThreadListActivity.class.getSimpleName();

    /**
     * The order of these columns defines the column index constants below, so adding, removing or
     * reordering an entry means updating those constants to match.
     */
    public static final String[] MESSAGE_THREAD_PROJECTION = new String[]
            {
                    "threads._id",
                    "threads.display_name",
                    "threads.remote_number",
                    "threads.last_date",
                    "threads.last_text",
                    "threads.read_status"
            };

    /**
     * Builds a plain explicit intent with no extras; the list needs no arguments because it always
     * loads every thread.
     */
    public static Intent getStartActivityIntent(Context context)
    {
        Intent in = new Intent(context, MessageThreadListActivity.class);
        return in;
    }

    /**
     * Identifies the thread loader in initLoader, restartLoader and onCreateLoader; any other id
     * yields a null loader.
     */
    private static final int LOADER_ID = 161;

    private static final int ID_COLUMN_INDEX = 0;
    private static final int DISPLAY_NAME_COLUMN_INDEX = 1;
    private static final int REMOTE_NUMBER_COLUMN_INDEX = 2;
    private static final int LAST_MESSAGE_TIMESTAMP_COLUMN_INDEX = 3;
    private static final int LAST_MESSAGE_TEXT_COLUMN_INDEX = 4;
    private static final int READ_STATUS_COLUMN_INDEX = 5;

    /**
     * Row holder kept as each row view's tag, so binding skips repeated findViewById calls.
     * targetNumber and threadId are refreshed on every bind and are what the click, context-menu
     * and delete paths act on.
     */
    static class ItemCache
    {
        TextView displayName;
        TextView date;
        TextView text;
        ImageView unreadMarker;
        String targetNumber;
        int threadId;
    }

    @InjectView(android.R.id.list) private ListView mListView;
    @InjectView(R.id.active_cynenia) private TextView mActiveCyneniaView;

    @Inject private CyneniaSmsHistorySync mSmsSync;
    @Inject private CyneniaAccountManager mAccountManager;

    private ThreadListAdapter mThreadListAdapter;
    @InjectView(R.id.refresher) private SwipeRefreshLayout mSwipeRefreshLayout;
    private AlertDialog mAskCyneniaDialog;
    private AlertDialog mSelectCyneniaDialog;

    @Inject private ICyneniaAsyncRemoteService mServer;
    @Inject private MessagingDbAdapter mDbAdapter;
    @Inject private CyneniaApplicationSettings mSettings;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps below run in order before the layout is set: send a pending crash log, make
        // sure the backend state machine is running, then start a history sync so the loader soon
        // sees fresh rows.
        super.onCreate(savedInstanceState);

        //Check if the error handler has an email log to send.
        {
            if (UncaughtExceptionManager.getInstance().hasLog())
            {
                EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
            }
        }

        //Make sure that the backend services are alive.
        {
            Softphone.kickUpStateMachine();
        }

        //Launch a history synchronization process if required.
        {
            mSmsSync.launchHistoryUpdate();
        }

        setContentView(R.layout.message_threads_page);

        //Add account data events listener to get updates about active cynenia
        mAccountManager.addAccountDataChangeListener(this);

        // The adapter starts with no cursor; rows appear only once onLoadFinished swaps in the
        // loader's cursor.
        this.mThreadListAdapter = new ThreadListAdapter(this);
        mListView.setAdapter(this.mThreadListAdapter);

        // Registering the list lets the list supply an AdapterContextMenuInfo with the row
        // position, which the context menu callbacks cast to.
        registerForContextMenu(mListView);

        // initLoader reuses an existing loader with this id, such as one kept across a
        // configuration change, and creates one through onCreateLoader only if none exists.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.top_bar_color,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);

        // A swipe starts another history sync. Nothing here stops the spinner; onSmsSyncEvent does
        // that when the sync completes, is interrupted or fails.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            public void onRefresh()
            {
                mSmsSync.launchHistoryUpdate();
            }
        });

        setupActiveCyneniaView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The sync and account listeners are registered only while the activity is in the
        // foreground and are removed in onPause.
        mSmsSync.addSyncEventListener(this);
        mAccountManager.addAccountDataChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mSmsSync.removeSyncEventListener(this);
        mAccountManager.removeAccountDataChangeListener(this);

        // Open dialogs are dismissed and forgotten when the activity pauses, so neither stays
        // attached to a window that is no longer in front.
        if (mAskCyneniaDialog != null)
        {
            mAskCyneniaDialog.dismiss();
            mAskCyneniaDialog = null;
        }

        if (mSelectCyneniaDialog != null)
        {
            mSelectCyneniaDialog.dismiss();
            mSelectCyneniaDialog = null;
        }

    }

    public void onAccountDataChanged()
    {
        // The work is posted with runOnUiThread because it touches views and the loader manager.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setupActiveCyneniaView();
                // Restarting re-queries the threads so the list follows the new active cynenia.
                getSupportLoaderManager().restartLoader(LOADER_ID, null, MessageThreadListActivity.this);
            }
        });

    }



    /**
     * Called when the user tap the Send button
     *
     * @param view the clicked view.
     */
    public void sendButtonClicked(View view)
    {
    }

    /**
     * Both the view-contact and add-contact entries share this id. Each entry carries its own
     * intent, and neither has a case in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT = 240;

    private static final int CONTEXT_MENU_CALL_CONTACT = 241;

    /** {@inheritDoc} */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_threads_list_menu, menu);

        // The inflated menu supplies the delete entry, which onContextItemSelected handles through
        // R.id.delete; the call and contact entries are added per row below.
        menu.setHeaderTitle(getString(R.string.message_thread_menu_header_title));

        String number;
        AdapterView.AdapterContextMenuInfo menuInfo;
        try
        {
            // If the cast fails the method returns early, and the menu holds only the inflated
            // entries with no call or contact option.
            menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        }
        catch (ClassCastException e)
        {
            PtLog.wtf(TAG, e);
            // Should never happen
            return;
        }

        // getItem moves the adapter's cursor to the pressed row, so the read below returns that
        // row's remote number.
        final Cursor cursor = (Cursor) mThreadListAdapter.getItem(menuInfo.position);
        number = cursor.getString(REMOTE_NUMBER_COLUMN_INDEX);

        menu.add(0, CONTEXT_MENU_CALL_CONTACT, 0, getResources().getString(R.string.rc_call_number, number));

        // The contact lookup decides which entry is added. A known number gets a view-contact
        // entry built from the contact id; an unknown one gets an insert-or-edit entry prefilled
        // with the number.
        ContactDetails cd = ContactsDbUtils.findContactDetailsByPhoneNumber(getContentResolver(), number);
        if (cd != null)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cd.contactId + ""));
            menu.add(0, CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT, 0, R.string.menu_view_contact).setIntent(intent);
        }
        if (cd == null)
        {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            menu.add(0, CONTEXT_MENU_ITEM_ADD_OR_EDIT_CONTACT, 0, R.string.desc_btn_add_contact).setIntent(intent);
        }


    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row's ItemCache comes from the tag set in newView and refreshed in bindView, so it
        // describes the row the menu was opened on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final ItemCache cache = (ItemCache) info.targetView.getTag();

        switch (item.getItemId())
        {
            case CONTEXT_MENU_CALL_CONTACT:
                // Calls from the account manager's active caller number to the row's remote
                // number.
                CallLauncher.tryToCall(this, mAccountManager, mAccountManager.getActiveCallerNumber(), cache.targetNumber);

                break;

            case R.id.delete:
                // Deletion needs confirmation; the dialog cannot be cancelled by back or an
                // outside tap, so the user must choose OK or cancel.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.delete_thread_confirmation)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                deleteMessageThread(cache);
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialog.show();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    public void onAddNewButtonClick(View view)
    {
        Intent intent = SelectRecipientsActivity.getStartActivityIntent(this, "Select recipients");
        startActivity(intent);
    }

    /**
     * Deletes a whole thread. First it collects the external id of every message stored for the
     * thread and joins them with commas, so ids 12, 15 and 31 become "12,15,31". It sends that
     * list to the server as SMS activity to delete. The local thread is removed only in the
     * success callback, so on an error or exception the thread stays and a toast shows the reason.
     */
    private void deleteMessageThread(@NonNull final ItemCache item)
    {
        // fetch message Ids to be removed
        List<Long> messageIds = new ArrayList<Long>();
        Cursor cursor = getContentResolver().query(MessagingContentProvider.MESSAGES_CONTENT_URI,
                new String[]{"external_id"},
                "thread_id=?",
                new String[]{String.valueOf(item.threadId)},
                null);
        // The try/finally closes the cursor even if reading a row throws.
        try
        {
            while (cursor.moveToNext())
            {
                messageIds.add(cursor.getLong(0));
            }
        }
        finally
        {
            cursor.close();
        }
        final String messageIdsToRemove = TextUtils.join(",", messageIds);
        mServer.deleteRecentActivity("SMS",
                messageIdsToRemove,
                new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>()
                {
                    @Override
                    public void onRequestCompleted(@NonNull EmptyResult result)
                    {
                        mDbAdapter.deleteThread(item.threadId);
                    }

                    @Override
                    public void onRemoteServiceException(@NonNull RemoteServiceException exception)
                    {
                        showToast(getString(R.string.err_failed_to_delete_message_thread, exception.getResultMessage()), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onThrowable(@NonNull Throwable t)
                    {
                        showToast(getString(R.string.err_failed_to_delete_message_thread, t.getMessage()), Toast.LENGTH_LONG);
                    }
                });
    }

    ///////////////////////////////////////////////////////////////////////////
    // loaders
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader loader = null;
        switch (id)
        {
            case LOADER_ID:

                // Rows come back sorted by last_date descending, so the thread with the newest
                // message is shown first.
                Uri contentUri = MessagingContentProvider.THREADS_CONTENT_URI;
                loader = new CursorLoader(this,
                        contentUri,
                        MESSAGE_THREAD_PROJECTION,
                        null,
                        null,
                        "last_date DESC");
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Loader cursors are owned by the loader, so swapCursor is used rather than changeCursor;
        // it hands the old cursor back without closing it.
        mThreadListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Dropping the adapter's reference keeps the list from reading a cursor the loader is
        // about to close.
        mThreadListAdapter.swapCursor(null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SMS sync event listener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onSmsSyncEvent(final CyneniaSmsHistorySync.SyncEvent event)
    {
        // Only the three terminal events stop the refresh spinner; any other event leaves it as it
        // is.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (event)
                {
                    case UpdateCompleted:
                    case UpdateInterrupted:
                    case UpdateFailed:
                        if (mSwipeRefreshLayout != null)
                        {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        break;

                    default:
                        break;

                }
            }
        });

    }

    ///////////////////////////////////////////////////////////////////////////
    // list adapter
    ///////////////////////////////////////////////////////////////////////////

    class ThreadListAdapter extends CursorAdapter
    {
        ThreadListAdapter(Context context)
        {
            // Starts without a cursor. The flag makes the adapter watch each cursor it is given
            // for content changes.
            super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ItemCache cache = (ItemCache) view.getTag();

            cache.threadId = cursor.getInt(ID_COLUMN_INDEX);
            String displayName = cursor.getString(DISPLAY_NAME_COLUMN_INDEX);
            String remoteNumber = cursor.getString(REMOTE_NUMBER_COLUMN_INDEX);
            // Falls back to the remote number when the thread has no display name; for example, an
            // empty name with number 5551234 shows 5551234 as the title.
            if (Strings.isEmpty(displayName))
            {
                displayName = remoteNumber;
            }
            cache.displayName.setText(displayName);
            cache.targetNumber = remoteNumber;

            long date = cursor.getLong(LAST_MESSAGE_TIMESTAMP_COLUMN_INDEX);
            // The timestamp is shown as a relative date string from Utils.
            CharSequence dateString = getStringFromDate(context, date);
            cache.date.setText(dateString);

            String lastMessage = cursor.getString(LAST_MESSAGE_TEXT_COLUMN_INDEX);
            cache.text.setText(lastMessage);

            int readStatus = cursor.getInt(READ_STATUS_COLUMN_INDEX);
            // read status 2 marks a thread with unread messages
            cache.unreadMarker.setVisibility(readStatus == 2 ? View.VISIBLE : View.GONE);

            view.setTag(cache);
            view.setBackgroundColor(getResources().getColor(R.color.normal_item_color));
        }

        private CharSequence getStringFromDate(Context context, long date)
        {
            CharSequence dateTime = Utils.getRelativeDateString(date);
            return dateTime;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Inflating with the parent but attachToRoot false gives the row the list's layout
            // params without adding it to the list, which the adapter does itself.
            View rowView = LayoutInflater.from(context).inflate(R.layout.message_thread_item, parent, false);
            ItemCache cache = new ItemCache();

            cache.displayName = (TextView) rowView.findViewById(R.id.contact_name_text);
            cache.date = (TextView) rowView.findViewById(R.id.date_text);
            cache.text = (TextView) rowView.findViewById(R.id.message_text);
            cache.unreadMarker = (ImageView) rowView.findViewById(R.id.unread_marker);

            rowView.setTag(cache);
            // Click and long-click listeners are set on each row instead of on the list, and both
            // read the row's ItemCache tag.
            rowView.setOnClickListener(ON_CLICK_LISTENER);
            rowView.setOnLongClickListener(ON_LONG_CLICK_LISTENER);
            return rowView;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // active Cynenia
    ///////////////////////////////////////////////////////////////////////////

    public void setupActiveCyneniaView()
    {
        boolean activeCyneniaExists = false;

        // A null alias means there is no active cynenia, and a placeholder string is shown instead.
        String activeCyneniaAlias = mAccountManager.getActiveCyneniaAlias();
        activeCyneniaExists = activeCyneniaAlias != null;

        // When an alias exists it is shown as is; otherwise the label falls back to the
        // no-active-cynenia string.
        mActiveCyneniaView.setText(activeCyneniaExists ? activeCyneniaAlias : getString(R.string.no_active_cynenia));

        // Zero means no end drawable, so the dropdown arrow appears only when a cynenia is active
        // and selection is allowed.
        int drawableId = 0;
        if (activeCyneniaExists == true)
        {
            if (mAccountManager.canSelectCynenia())
            {
                drawableId = R.drawable.dropdown;
            }
        }

        // The third argument is the right-hand drawable; passing 0 for it removes any arrow shown
        // earlier, so this call also clears the indicator when the state changes.
        mActiveCyneniaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    public void onSelectActiveCyneniaClick(View v)
    {
        // Clicks do nothing unless the account manager is in the Ready state.
        boolean shouldChange = mAccountManager.isInState(CyneniaAccountManager.State.Ready);
        if (shouldChange)
        {
            //shows dialog with vumbers, allows you to select a new one
            Set<CyneniaInfo> vumbers = mAccountManager.getVumbers();
            // With no vumbers, the user is told to add one instead of being shown an empty
            // selection list.
            if (vumbers.isEmpty())
            {
                askToAddCynenia();
            }
            else
            {
                SelectCyneniaDialog dlg = new SelectCyneniaDialog(mAccountManager, this);
                // The shown dialog is kept so onPause can dismiss it.
                mSelectCyneniaDialog = dlg.show();
            }
        }
    }

    private void askToAddCynenia()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.nvd_no_cynenia_title)
                .setMessage(R.string.nvd_no_cynenia_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Clearing the field once the user confirms keeps onPause from dismissing
                        // a dialog that is already closed.
                        mAskCyneniaDialog = null;
                    }
                });

        // Keeping the shown dialog lets onPause dismiss it if the activity pauses while it is
        // open.
        mAskCyneniaDialog = dialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // handlers
    ///////////////////////////////////////////////////////////////////////////

    private View.OnClickListener ON_CLICK_LISTENER = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ItemCache cache = (ItemCache) v.getTag();

            // A row without a remote number does not open a conversation; otherwise the
            // conversation opens with that number as its only recipient.
            if (Strings.hasContent(cache.targetNumber))
            {
                MessageListActivity.startMessageListActivity(MessageThreadListActivity.this,
                        new String[]{cache.targetNumber});
            }
        }
    };

    private View.OnLongClickListener ON_LONG_CLICK_LISTENER = new View.OnLongClickListener()
    {
        public boolean onLongClick(View v)
        {
            // Opening the menu from the row view lets the list, which was registered for context
            // menus, build the AdapterContextMenuInfo for that row's position. Returning true
            // marks the long press as consumed.
            openContextMenu(v);
            return true;
        }
    };
}
