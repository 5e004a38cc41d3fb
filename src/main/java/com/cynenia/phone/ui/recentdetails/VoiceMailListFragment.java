/*
 * Lists voicemail entries from the local call log for one phone number, which is read from the
 * hosting activity's intent extra. onCreate sets a CursorAdapter and starts a CursorLoader. Its
 * query filters on subtype 1 and, when the settings ask for it, on the active caller number, and
 * each loaded cursor is swapped into the adapter. Pulling to refresh starts a call history sync,
 * and the spinner stops when that sync reports completion, failure or interruption while the
 * fragment is resumed. Tapping a row starts a call or asks for a cynenia. The context menu plays
 * the recording, calls, opens messages or deletes the entry on the server and then locally.
 */
package com.cynenia.phone.ui.recentdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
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
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.ui.CallLauncher;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.PlayAudioActivity;
import com.cynenia.phone.ui.ext.XmlClickable;

import java.util.Locale;

import roboguice.fragment.RoboListFragment;

public class VoiceMailListFragment extends RoboListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        CyneniaCallHistorySync.ICallHistorySyncEventListener, XmlClickable
{

    /**
     * Item ids for this fragment's context menu; they must stay distinct from each other and from
     * other ids handled in the same menu.
     */
    private static final int CONTEXT_MENU_CALL_CONTACT = 240;
    private static final int CONTEXT_MENU_SMS_CONTACT = 241;
    private static final int CONTEXT_MENU_ITEM_DELETE = 242;
    private static final int CONTEXT_MENU_ITEM_PLAY_AUDIO = 243;

    public static final String TAG = VoiceMailListFragment.class.getSimpleName();

    private static final int LOADER_ID = VoiceMailListFragment.class.getSimpleName().hashCode();

    /**
     * Column positions into CALL_LOG_PROJECTION; reordering that array without changing these
     * makes bindView read the wrong columns.
     */
    private static final int ROW_ID_COLUMN_INDEX = 0;
    private static final int SERVER_CALL_ID_COLUMN_INDEX = 1;
    private static final int START_TIME_COLUMN_INDEX = 2;
    private static final int PUBLIC_NUMBER_COLUMN_INDEX = 3;
    private static final int REMOTE_NUMBER_COLUMN_INDEX = 4;

    static final String[] CALL_LOG_PROJECTION = new String[]
            {
                    "_id",
                    "call_id",
                    "start_time",
                    "public_number",
                    "cached_remote_number"
            };

    @Inject
    private CyneniaApplicationSettings mSettings;
    @Inject
    private Context mAppContext;
    @Inject
    private CyneniaCallHistorySync mHistorySync;
    @Inject
    private CyneniaAccountManager mAccountManager;
    @Inject
    private ICyneniaAsyncRemoteService mServer;
    /**
     * Assigned in onCreateView, so it is null before the view exists, which onHistorySyncEvent
     * checks.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String mPhoneNumber;
    /**
     * Holds the dialog shown by askToAddCynenia so onPause can hide it; it is null when no such
     * dialog is tracked.
     */
    private AlertDialog mAskCyneniaDialog;
    @Inject
    private ISipCallManager mCallManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent i = getActivity().getIntent();
        String targetPhoneNumber = i.getStringExtra("com.cynenia.TARGET_PHONE");
        // The number must be stored before initLoader, because onCreateLoader builds its URI from
        // it.
        mPhoneNumber = targetPhoneNumber;
        // The adapter starts with no cursor and must be set before the loader delivers one, since
        // onLoadFinished casts getListAdapter to this adapter type.
        setListAdapter(new VoiceMailListAdapter(getActivity(), null));
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The sync listener is registered only between onResume and onPause, so sync events while
        // paused are not delivered here.
        mHistorySync.addSyncEventListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mHistorySync.removeSyncEventListener(this);
        if (mAskCyneniaDialog != null)
        {
            mAskCyneniaDialog.hide();
            mAskCyneniaDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View resultView = inflater.inflate(R.layout.swipable_list_fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) resultView.findViewById(R.id.refresher);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.top_bar_color,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        return resultView;
    }

    @Override
    public void onRefresh()
    {
        mHistorySync.launchHistoryUpdate();
    }

    @Override
    public void onHistorySyncEvent(final CyneniaCallHistorySync.SyncEvent event)
    {
        // Posted so that the view is touched on the UI thread whatever thread reports the event.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // All three terminal outcomes stop the refresh spinner; any other event is
                // ignored.
                switch (event)
                {
                    case UpdateCompleted:
                    case UpdateFailed:
                    case UpdateInterrupted:
                        if (mSwipeRefreshLayout != null)
                        {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        break;
                }
            }
        });
    }

    static final class CallerInfoQuery
    {
        String name;
        String number;
        int position;

        public String getDisplayName()
        {
            // Falls back to the number when Strings.hasContent rejects the name.
            return Strings.hasContent(name) ? name : number;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String selection = "subtype" + "=?";
        String[] selectionArgs;
        Uri dataUri;
        // When enabled, an extra LIKE clause with a leading % keeps only rows whose public_number
        // ends with the active caller number; for example, an active number "5551234" matches both
        // "+15551234" and "5551234".
        if (true == mSettings.isDisplayCallsAndMessagesCurrentNumberOnly())
        {
            selection += " AND " + "public_number" + " like ?";
            // The first argument "1" fills subtype=?, so only rows with subtype 1 are listed in
            // either branch.
            selectionArgs = new String[]{Integer.toString(1), "%" + mAccountManager.getActiveCallerNumber()};
        }
        else
        {
            selectionArgs = new String[]{Integer.toString(1)};
        }
        // The target number is URI-encoded and appended as one path segment of FROM_NUMBER_URI, so
        // characters such as '+' or spaces stay inside that segment.
        dataUri = Uri.withAppendedPath(CyneniaCallLog.Calls.FROM_NUMBER_URI, Uri.encode(mPhoneNumber));
        return new CursorLoader(getActivity(), dataUri, CALL_LOG_PROJECTION, selection, selectionArgs, CyneniaCallLog.Calls.DEFAULT_SORT_ORDER);
    }

    /**
     * swapCursor hands over the new cursor without closing the old one, which the loader still
     * owns and closes itself.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        ((VoiceMailListAdapter) getListAdapter()).swapCursor(data);
    }

    /**
     * Clearing the cursor on reset drops the adapter's reference before the loader closes it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        ((VoiceMailListAdapter) getListAdapter()).swapCursor(null);
    }

    @Override
    public void onClick(View view)
    {
        // Only the play button's id is handled; clicks routed here from any other view do nothing.
        switch (view.getId())
        {
            case R.id.play_audio_button:
                onPlayAudioButtonClick(view);
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Without an active cynenia there is no local number to call from, so the user is prompted
        // instead.
        if (!mAccountManager.hasActiveCynenia())
        {
            askToAddCynenia();
        }
        else
        {
            // The tag is the holder created in newView and filled in bindView, so the numbers are
            // those of the tapped row.
            VoiceMailItemViews views = (VoiceMailItemViews) v.getTag();
            CallLauncher.startSipCallIfPossible(mAppContext, views.localNumber, views.remoteNumber, -1L);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn)
    {
        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_PLAY_AUDIO, 0, getResources().getString(R.string.rc_play));
        // The label shows the fragment's target number, while the selected action calls the row's
        // remote number.
        menu.add(Menu.NONE, CONTEXT_MENU_CALL_CONTACT, 0, getResources().getString(R.string.rc_call_number, mPhoneNumber));
        menu.add(Menu.NONE, CONTEXT_MENU_SMS_CONTACT, 0, getResources().getString(R.string.rc_sms_number));
        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_DELETE, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        final Activity theActivity = getActivity();
        // Context item selections are offered to every fragment until one returns true, so a pager
        // page the user cannot see declines here and returns false.
        if (theActivity != null && !theActivity.isFinishing() && getUserVisibleHint())
        {
            AdapterView.AdapterContextMenuInfo info;
            try
            {
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            }
            catch (ClassCastException e)
            {
                // A menu info of another type is logged and the selection is left unhandled.
                PtLog.wtf(TAG, e);
                return result;
            }
            final VoiceMailItemViews views = (VoiceMailItemViews) info.targetView.getTag();
            switch (item.getItemId())
            {
                case CONTEXT_MENU_CALL_CONTACT:
                    CallLauncher.tryToCall(theActivity, mAccountManager, views.localNumber, views.remoteNumber);
                    result = true;
                    break;
                case CONTEXT_MENU_SMS_CONTACT:
                    MessageListActivity.startMessageListActivity(theActivity, new String[]{views.remoteNumber});
                    result = true;
                    break;
                case CONTEXT_MENU_ITEM_DELETE:
                    // Deletion runs only after the user confirms; the dialog is not cancelable, so
                    // only the cancel or OK button closes it.
                    new AlertDialog.Builder(theActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.delete_call_confirmation)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    deleteRecentActivityItem(views);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                    result = true;
                    break;
                case CONTEXT_MENU_ITEM_PLAY_AUDIO:
                    // The play button's tag holds the local row id, which bindView sets as a Long.
                    PlayAudioActivity.startPlayingAudio(theActivity, (Long) views.playAudioButton.getTag());
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    private void deleteRecentActivityItem(final VoiceMailItemViews item)
    {
        // The server record is deleted first, keyed by the server call id. Local call log rows
        // with that call_id are removed only when the server reports success. On either failure
        // callback the local row stays and a toast shows the error message.
        mServer.deleteRecentActivity(
                "VOICE",
                Long.toString(item.serverCallId),
                new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>()
                {
                    @Override
                    public void onRequestCompleted(EmptyResult result)
                    {
                        mAppContext.getContentResolver().delete(
                                CyneniaCallLog.Calls.CONTENT_URI,
                                String.format(Locale.US, "%s=?", "call_id"),
                                new String[]{Long.toString(item.serverCallId)});
                    }

                    @Override
                    public void onRemoteServiceException(RemoteServiceException exception)
                    {
                        Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, exception.getResultMessage()));
                    }

                    @Override
                    public void onThrowable(Throwable t)
                    {
                        Const.showToast(getActivity(), mAppContext.getString(R.string.err_failed_to_delete_call_record, t.getMessage()));
                    }
                }
        );
    }

    private void onPlayAudioButtonClick(View view)
    {
        final Activity theActivity = getActivity();
        if (theActivity != null && !theActivity.isFinishing())
        {
            // The tag is the local row id that bindView set as a Long.
            Long callId = (Long) view.getTag();
            PlayAudioActivity.startPlayingAudio(theActivity, callId);
        }
    }

    private void askToAddCynenia()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.nvd_no_cynenia_title)
                .setMessage(R.string.nvd_no_cynenia_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mAskCyneniaDialog = null;
            }
        });
        // show returns the dialog, which is kept so onPause can hide it; the OK button clears the
        // reference.
        mAskCyneniaDialog = dialog.show();
    }

    /**
     * Row view holder stored as the row view's tag. The three views are found once in
     * findAndCacheViews, while each bindView overwrites the numbers and server call id for the row
     * now shown.
     */
    public static final class VoiceMailItemViews
    {
        TextView callDateView;
        TextView publicNumberView;
        ImageButton playAudioButton;
        String localNumber;
        String remoteNumber;
        long serverCallId;
    }

    public class VoiceMailListAdapter extends CursorAdapter
    {
        public VoiceMailListAdapter(Context context, Cursor c)
        {
            // With this flag the adapter registers a content observer on its cursor.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View resultingView;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultingView = inflater.inflate(R.layout.rcd_voice_mail_list_item, parent, false);
            // Caching the holder in the tag lets bindView, which runs again each time a row view
            // is reused, skip the view lookups.
            findAndCacheViews(resultingView);
            return resultingView;
        }

        @Override
        public void bindView(View view, Context context, Cursor c)
        {
            VoiceMailItemViews views = (VoiceMailItemViews) view.getTag();
            final long rowId = c.getLong(ROW_ID_COLUMN_INDEX);
            final long serverCallId = c.getLong(SERVER_CALL_ID_COLUMN_INDEX);
            final String localNumber = c.getString(PUBLIC_NUMBER_COLUMN_INDEX);
            final String remoteNumber = c.getString(REMOTE_NUMBER_COLUMN_INDEX);
            long date = c.getLong(START_TIME_COLUMN_INDEX);

            views.callDateView.setText(Utils.getRelativeDateString(date));
            views.localNumber = localNumber;
            views.remoteNumber = remoteNumber;
            views.serverCallId = serverCallId;
            // For example, a local number "5551234" gives "to cynenia 5551234".
            String from = "to cynenia %s";
            views.publicNumberView.setText(String.format(Locale.US, from, localNumber));
            // An ImageButton in a row is focusable by default, which keeps ListView from
            // delivering row clicks. Clearing that keeps onListItemClick and the context menu
            // working, and the button still gets its own clicks.
            views.playAudioButton.setFocusable(false);
            // The button carries the local row id, which is used to play the recording, while the
            // holder's serverCallId is what delete sends to the server.
            views.playAudioButton.setTag(rowId);
        }

        private void findAndCacheViews(View view)
        {
            VoiceMailItemViews views = new VoiceMailItemViews();
            views.callDateView = (TextView) view.findViewById(R.id.call_date);
            views.publicNumberView = (TextView) view.findViewById(R.id.public_number);
            views.playAudioButton = (ImageButton) view.findViewById(R.id.play_audio_button);
            view.setTag(views);
        }
    }
}
