/*
 * Pulls VOICE recent-activity records from the remote sync service page by page and mirrors them
 * into the call log content provider, reporting each stage to registered listeners. A load runs
 * loadHistoryInternal, which for each page calls loadCallRecords to fetch, parse and sort, then
 * validateRecords, then writeToDatabase, which builds one insert or update per record through
 * createContentProviderOperation. The persistent sync data holds the shared paging state: the
 * master id to resume from and whether the initial sync is still pending. The completion,
 * interruption, failure and unblock events re-arm a main-thread timer that asks HistorySyncService
 * for another load 15 minutes later.
 */
package com.cynenia.phone.history;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.SyncSession;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.data.ContactDetails;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;
import com.cynenia.phone.remote.results.FetchRecentActivitiesResult;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Singleton
public class CyneniaCallHistorySync {

    @Inject
    private Context mContext;

    @Inject
    private ICyneniaSyncRemoteService mServer;

    @Inject
    private RecentActivitySyncDataPersistent mPersistent;

    public interface ICallHistorySyncEventListener {
        public void onHistorySyncEvent(SyncEvent event);
    }

    public enum SyncEvent {
        UpdateStarted,
        UpdateCompleted,
        UpdateInterrupted,
        UpdateFailed,
        SyncBlocked,
        SyncUnblocked,
    }

    /**
     * Guarded by its own monitor, which fireContactSyncEvent holds while calling listeners, so a
     * callback that adds or removes a listener on the same thread would change the set during
     * iteration and throw ConcurrentModificationException.
     */
    private final Set<ICallHistorySyncEventListener> mListeners = new HashSet<CyneniaCallHistorySync.ICallHistorySyncEventListener>();

    private SyncSession mSession = new SyncSession();
    /**
     * Starts as true and changes only through setBlocked.
     */
    private boolean mIsBlocked = true;

    public static final String TAG = CyneniaCallHistorySync.class.getSimpleName();
    private static final String TYPES_TO_FETCH = "VOICE";
    private static final int MAX_RECORDS = 100;
    /**
     * 8 h × 3,600,000 ms = 28,800,000 ms, the age after which an in-progress call is dropped by
     * shouldSkipRecord.
     */
    private static final long GUARD_PERIOD = 28800000L; // +8 hours to current
                                                        // time

    private static final int PERIODICITY = 1000 * 60 * 15;
    /**
     * Yields "call_id=?", filled with the record's master id when an existing row is updated.
     */
    private static final String UPDATE_SELECTION = String.format("%s=?",
            "call_id");
    /**
     * Bound to the main looper, so the delayed reload is posted from the main thread whichever
     * thread fired the event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoadHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                HistorySyncService.loadHistory(mContext);
            } catch (final Exception e) {
                PtLog.wtf(TAG, e);
            }
        }
    };

    @Inject
    private CyneniaCallHistorySync() {
        // Reschedule a periodic history load after each finished or interrupted update
        addSyncEventListener(new ICallHistorySyncEventListener() {
            @Override
            public void onHistorySyncEvent(SyncEvent event) {
                switch (event) {
                case UpdateCompleted:
                case UpdateInterrupted:
                case UpdateFailed:
                case SyncUnblocked:
                    mHandler.removeCallbacks(mLoadHistoryRunnable);
                    // PERIODICITY is 1000 × 60 × 15 = 900,000 ms. Removing the pending runnable
                    // first keeps at most one reload queued when several events arrive close
                    // together.
                    mHandler.postDelayed(mLoadHistoryRunnable, PERIODICITY);
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Clears any queued periodic reload, then asks HistorySyncService to start up for the user and
     * to load history.
     */
    public void startService(String userName) {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        HistorySyncService.startUp(mContext, userName);
        HistorySyncService.loadHistory(mContext);
    }

    /**
     * Launches update flow.
     */
    public void launchHistoryUpdate() {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        HistorySyncService.loadHistory(mContext);
    }

    public void forceStop() {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        // Cancels the queued periodic reload before asking HistorySyncService to stop, so the
        // timer does not request another load afterwards.
        HistorySyncService.launchForceStop(mContext);
    }

    public void unblockSync() {
        HistorySyncService.unblockSync(mContext);
    }

    public void addSyncEventListener(ICallHistorySyncEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeSyncEventListener(ICallHistorySyncEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    void fireContactSyncEvent(SyncEvent event) {
        synchronized (mListeners) {
            for (final ICallHistorySyncEventListener listener : mListeners)
                listener.onHistorySyncEvent(event);
        }
    }

    void startSession() {
        mSession.start();
    }

    void stopSession() {
        mSession.stop();
    }

    public boolean isBlocked() {
        return mIsBlocked;
    }

    void setBlocked(boolean isBlocked) {
        mIsBlocked = isBlocked;
    }

    // Actual update logic

    boolean needToLoadFullHistory() {
        // True until loadFullHistory completes successfully and records that a full sync was
        // performed.
        return mPersistent.getHistorySyncData().isInitialSync();
    }

    void loadFullHistory() {
        // Starts paging from master id 0. The full-sync flag is set only when loadHistoryInternal
        // returns true, so a failed full load is attempted again next time.
        if (loadHistoryInternal(0L)) {
            mPersistent.getHistorySyncData().setFullSyncPerformed(true);
        }
    }

    void loadLatestHistory() {
        loadHistoryInternal(mPersistent.getHistorySyncData().getLastCallsMinMasterId());
    }

    /**
     * Returns true only when paging reached an empty page without an exception. Every path stops
     * the session in the finally block, and any exception, including a remote error wrapped by
     * loadCallRecords or a batch failure, fires UpdateFailed instead of UpdateCompleted.
     */
    private boolean loadHistoryInternal(long statingMasterId) {
        try {
            startSession();
            fireContactSyncEvent(SyncEvent.UpdateStarted);

            boolean isLoadComplete = false;
            boolean isCallInProgressFound = false;
            // Holds the highest master id seen so far and is the start point passed to the next
            // fetch.
            long points = statingMasterId;

            do {
                final LinkedList<RecentActivityRecord> records = loadCallRecords(points);
                // A failed fetch throws out of loadCallRecords, so a remote error fails the load
                // rather than ending paging as a completed one.
                if (records.isEmpty()) {
                    isLoadComplete = true;
                } else {
                    // Read before validateRecords filters the page, so paging moves past records
                    // that are later skipped. Records are sorted ascending, so the last one has
                    // the highest id.
                    points = records.getLast().getMasterId();

                    validateRecords(records);
                    printRecords(records);

                    // The page is written before the in-progress scan, and that scan runs over the
                    // filtered list, so calls older than the guard period have already been
                    // dropped and cannot pin the resume point.
                    writeToDatabase(records);
                    // Check if there was a call-in-progress activity returned
                    // if we already have it, than do not check anymore
                    if (!isCallInProgressFound) {
                        for (int i = 0; i < records.size(); i++) {
                            final RecentActivityRecord record = records.get(i);
                            if (record.getSubtype() == 5) {
                                PtLog.debugf(TAG, "Found in-progress call %s", record.toString());
                                isCallInProgressFound = true;
                                // Here we found call-in-progress. We have to
                                // return here for the next start point.
                                // If it is first in the list, keep the current
                                // start point; otherwise use the previous call id
                                if (i > 0) {
                                    // For example, a page [101, 102, 103 (subtype 5), 104] gives i
                                    // = 2, so the resume point becomes 102 and the next
                                    // latest-history load fetches call 103 again. At index 0 the
                                    // value passed to this method is kept.
                                    statingMasterId = records.get(i - 1).getMasterId();
                                }
                                break;
                            }
                        }
                    }
                }
            } while (!isLoadComplete);

            // If call in progress was not found, use the last returned
            // top call id
            mPersistent.getHistorySyncData().setLastCallsMinMasterId(
                    isCallInProgressFound ? statingMasterId : points);

            fireContactSyncEvent(SyncEvent.UpdateCompleted);
            return true;
        } catch (final Exception e) {
            PtLog.wtf(TAG, e);
            fireContactSyncEvent(SyncEvent.UpdateFailed);
        } finally {
            stopSession();
        }

        return false;
    }

    private LinkedList<RecentActivityRecord> loadCallRecords(long startPoint) {
        final LinkedList<RecentActivityRecord> records = new LinkedList<RecentActivityRecord>();

        try {
            // Requests up to MAX_RECORDS (100) VOICE activities starting at startPoint.
            final FetchRecentActivitiesResult result = mServer.fetchRecentActivity(TYPES_TO_FETCH,
                    startPoint, MAX_RECORDS, true);
            final String listString = result.getRecentActivitiesList();
            final Gson gson = new Gson();
            final JsonParser parser = new JsonParser();
            // A malformed whole list is not caught here and propagates to loadHistoryInternal,
            // which then reports UpdateFailed.
            final JsonArray array = parser.parse(listString).getAsJsonArray();

            for (int i = 0; i < array.size(); i++) {
                try {
                    final RecentActivityRecord record = gson.fromJson(array.get(i),
                            RecentActivityRecord.class);
                    records.add(record);
                } catch (final JsonSyntaxException e) {
                    PtLog.wtf(TAG, e);
                }
            }
        } catch (final RemoteServiceException e) {
            // Wrapping in an unchecked exception carries the remote failure out to
            // loadHistoryInternal's catch instead of returning an empty list, which would look
            // like the end of paging.
            throw new RuntimeException(e);
        }

        sortRecords(records);

        return records;
    }

    private void writeToDatabase(List<RecentActivityRecord> records) throws RemoteException,
            OperationApplicationException {
        // Create operations batch
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (final RecentActivityRecord record : records) {
            try {
                // A record whose operation cannot be built is logged and left out, and the rest of
                // the batch still applies.
                operations.add(createContentProviderOperation(mContext, record));
            } catch (final Exception e) {
                // Let it go
                PtLog.warn(TAG, e);
            }
        }

        // A failure while applying the batch propagates as a checked exception and fails the whole
        // load.
        mContext.getContentResolver().applyBatch("com.cynenia.phone.calls", operations);
    }

    private static void validateRecords(LinkedList<RecentActivityRecord> records) {
        for (final Iterator<RecentActivityRecord> iterator = records.listIterator(); iterator
                .hasNext();) {
            final RecentActivityRecord next = iterator.next();
            if (shouldSkipRecord(next)) {
                iterator.remove();
            }
        }
    }

    private static boolean shouldSkipRecord(RecentActivityRecord record) {
        final boolean isInbound = record.getDirection() == 0;
        // Direction 0 is inbound, so the remote party is the caller (ANI). Any other direction
        // uses the destination number.
        final String remoteNumber = isInbound ? record.getANI() : record.getDestNumber();

        // If not valid number
        if (Strings.isEmpty(remoteNumber)) {
            return true;
        }

        // For example, a subtype 5 record that started 9 h ago exceeds the 8 h guard and is
        // skipped, while one started 7 h ago is kept.
        final boolean isCallInProgress = record.getSubtype() == 5;
        // If call is in progress, but not in initiated state (more 8 hours
        // passed)
        if (isCallInProgress
                & System.currentTimeMillis() - record.getStartTime() > GUARD_PERIOD) {
            return true;
        }

        return false;
    }

    private ContentProviderOperation createContentProviderOperation(Context context,
            RecentActivityRecord record) throws ParseException {

        final boolean isInbound = record.getDirection() == 0;
        final String remoteNumber = isInbound ? record.getANI() : record.getDestNumber();

        final ContentValues values = new ContentValues();
        values.put("call_id", record.getMasterId());
        values.put("start_time", record.getStartTime());
        values.put("direction", record.getDirection());
        values.put("type", record.getType());
        values.put("subtype", record.getSubtype());
        values.put("billed_minutes", record.getBilledMinutes());
        values.put("ani_number", record.getANI());
        values.put("dest_number", record.getDestNumber());
        values.put("public_number", record.getPublicNumber());
        values.put("file_name", record.getFileName());
        values.put("flag", record.getFlag());
        values.put("notes", record.getNotes());
        values.put("label", record.getLabel());

        values.put("cached_category", record.getCategory());
        values.put("cached_remote_number", remoteNumber);

        // Looks up the remote number in the address book. When there is no match, the number
        // becomes the display name and the number type is -1.
        final ContactDetails details = ContactsDbUtils.findContactDetailsByPhoneNumber(
                context.getContentResolver(), remoteNumber);
        // Numbers not in the address book are shown as numbers
        final String displayName = details != null ? details.displayName : remoteNumber;
        final int numberType = details != null ? details.numberType : -1;
        values.put("cached_display_name", displayName);
        values.put("cached_number_type", numberType);

        final ContentProviderOperation operation;
        // Checks whether a row with this call id already exists: if it does the row is updated,
        // otherwise one is inserted. The update sets no is_new column, so a stored row keeps its
        // current new flag.
        if (CyneniaCallLog.Calls.hasCallRecord(context, record.getMasterId())) {
            operation = ContentProviderOperation
                    .newUpdate(CyneniaCallLog.Calls.CONTENT_URI)
                    .withSelection(UPDATE_SELECTION,
                            new String[] {
                                Long.toString(record.getMasterId())
                            }).withValues(values).build();
        } else {
            // After initial update, show new status only if the record is
            // marked as new
            values.put(
                    "is_new",
                    !mPersistent.getHistorySyncData().isInitialSync() ? record.getIsNewValue()
                            : false);
            // While the initial sync is pending, is_new is forced to false, so a full load does
            // not mark old calls as new.
            operation = ContentProviderOperation.newInsert(CyneniaCallLog.Calls.CONTENT_URI)
                    .withValues(values).build();
        }

        return operation;
    }

    private static void sortRecords(List<RecentActivityRecord> records) {
        Collections.sort(records, new Comparator<RecentActivityRecord>() {
            @Override
            public int compare(RecentActivityRecord lhs, RecentActivityRecord rhs) {
                // Compares the longs directly rather than subtracting them, since their difference
                // can overflow the int result.
                return lhs.getMasterId() < rhs.getMasterId() ? -1
                        : (lhs.getMasterId() == rhs.getMasterId() ? 0 : 1);
            }
        });
    }

    public void resetPersistent() {
        mPersistent.resetHistoryData();
    }

    public void resetHistory() {
        // Clears the persistent paging state first, so the next load starts a full sync into the
        // now-empty call log.
        resetPersistent();
        CyneniaCallLog.Calls.wipeAll(mContext);
    }

    public static void printRecords(Collection<RecentActivityRecord> records) {
        for (RecentActivityRecord record : records) {
            PtLog.debug(TAG, record.toString());
        }
    }

}
