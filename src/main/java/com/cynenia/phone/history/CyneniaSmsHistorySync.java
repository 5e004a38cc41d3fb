/*
 * Pages SMS records from the remote recent-activity service into the local messaging content
 * provider, starting at master id 0 for a full load or at a persisted id for an incremental one.
 * Each page is fetched, parsed with Gson, sorted by ascending master id, logged and written as one
 * batch of provider operations, and paging stops at the first empty page, after which the highest
 * master id reached is persisted. Outbound records matching a locally stored message by hash get
 * their master id written into that row rather than being inserted twice. Listeners get SyncEvent
 * notifications, and a listener registered in the constructor schedules the next load on the
 * main-thread Handler 15 minutes after each completion, interruption, failure or unblock. The
 * public entry points cancel that pending load before handing off to SmsSyncService.
 */
package com.cynenia.phone.history;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.utils.SyncSession;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.data.MessagingContentProvider;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;
import com.cynenia.phone.remote.results.FetchRecentActivitiesResult;
import com.cynenia.phone.xmpp.MessagingDbAdapter;
import com.cynenia.phone.xmpp.XmppMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Guice singleton, so every injection point shares one listener set, Handler, pending runnable and
 * session.
 */
@Singleton
public class CyneniaSmsHistorySync {
    public static final String TAG = CyneniaSmsHistorySync.class.getSimpleName();
    /**
     * Activity type filter passed on each fetch, so only SMS entries come back.
     */
    private static final String TYPES_TO_FETCH = "SMS";
    /**
     * Page size requested from the server; paging goes on until a page comes back empty, not until
     * one is shorter than this.
     */
    private static final int MAX_RECORDS = 100;
    /**
     * 15 minutes is 900000 ms, well inside int range, so the cast loses nothing.
     */
    private static final int PERIODICITY = (int)TimeUnit.MINUTES.toMillis(15);

    /**
     * This class fires only UpdateStarted, UpdateCompleted and UpdateFailed itself; the
     * constructor's listener reschedules a load on UpdateCompleted, UpdateInterrupted,
     * UpdateFailed and SyncUnblocked.
     */
    public enum SyncEvent {
        UpdateStarted,
        UpdateCompleted,
        UpdateInterrupted,
        UpdateFailed,
        SyncBlocked,
        SyncUnblocked,
    }

    /**
     * Called synchronously on whichever thread fires the event, while the listener set's lock is
     * held.
     */
    public interface ISmsHistorySyncEventListener {
        void onSmsSyncEvent(SyncEvent event);
    }

    /**
     * Guice fills these fields only after the constructor returns, so the constructor must not use
     * them; the runnable reads mContext only when it runs.
     */
    @Inject
    private Context mContext;
    @Inject
    private MessagingDbAdapter mMessagingDb;
    @Inject
    private ICyneniaSyncRemoteService mServer;
    @Inject
    private RecentActivitySyncDataPersistent mPersistent;

    /**
     * Guarded by synchronizing on the set itself in add, remove and fire.
     */
    private final Set<ISmsHistorySyncEventListener> mListeners;
    private SyncSession mSession;
    /**
     * Starts true and changes only through setBlocked.
     */
    private boolean mIsBlocked;

    /**
     * Bound to the main looper, so the delayed load runs on the main thread whichever thread fired
     * the event that scheduled it.
     */
    private final Handler mHandler;
    /**
     * Catches every exception from the scheduled load and logs it, so a failure does not escape
     * into the main looper.
     */
    private final Runnable mLoadHistoryRunnable;

    /**
     * Guice can call this private constructor, so instances come only from the injector.
     */
    @Inject
    private CyneniaSmsHistorySync() {
        mListeners = new HashSet<>();
        mSession = new SyncSession();
        mIsBlocked = true;
        mHandler = new Handler(Looper.getMainLooper());
        mLoadHistoryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SmsSyncService.loadHistory(mContext);
                } catch (Exception e) {
                    PtLog.wtf(TAG, e);
                }
            }
        };

        // Removing callbacks before posting keeps at most one scheduled load pending, and each
        // qualifying event pushes the next run a full 15 minutes out.
        addSyncEventListener(new ISmsHistorySyncEventListener() {
            @Override
            public void onSmsSyncEvent(SyncEvent event) {
                switch(event) {
                    case UpdateCompleted:
                    case UpdateInterrupted:
                    case UpdateFailed:
                    case SyncUnblocked:
                        mHandler.removeCallbacks(mLoadHistoryRunnable);
                        mHandler.postDelayed(mLoadHistoryRunnable, PERIODICITY);
                        break;
                }
            }
        });
    }

    /**
     * Cancels any scheduled load first, then starts the service for this user and asks for a
     * history load right away.
     */
    public void startService(String username) {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        SmsSyncService.startUp(mContext, username);
        SmsSyncService.loadHistory(mContext);
    }

    /**
     * Runs a load now instead of waiting for the scheduled one, which is cancelled.
     */
    public void launchHistoryUpdate() {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        SmsSyncService.loadHistory(mContext);
    }

    /**
     * Cancels the scheduled load so it cannot restart syncing after the force stop.
     */
    public void forceStop() {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        SmsSyncService.launchForceStop(mContext);
    }

    public void unblockSync() {
        SmsSyncService.unblockSync(mContext);
    }

    public void addSyncEventListener(ISmsHistorySyncEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeSyncEventListener(ISmsHistorySyncEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Listeners must not add or remove listeners from inside the callback on this same thread,
     * because the HashSet is being iterated while they run.
     */
    void fireContactSyncEvent(SyncEvent event) {
        synchronized (mListeners) {
            for (ISmsHistorySyncEventListener listener : mListeners) {
                listener.onSmsSyncEvent(event);
            }
        }
    }

    /**
     * Paired with stopSession; loadHistoryInternal calls stop in its finally block, so the session
     * ends even when a load fails.
     */
    void startSession() {
        mSession.start();
    }

    void stopSession() {
        mSession.stop();
    }

    public boolean isBlocked() {
        return mIsBlocked;
    }
    void setBlocked(boolean isBlocked){
        mIsBlocked = isBlocked;
    }

    /**
     * Reads the persisted initial-sync flag, so the answer survives restarts.
     */
    boolean needToLoadFullHistory() {
        return mPersistent.getSmsSyncData().isInitialSync();
    }

    /**
     * Pages from master id 0 and records the full sync as performed only when the whole paging
     * loop succeeded.
     */
    void loadFullHistory() {
        if (loadHistoryInternal(0)) {
            mPersistent.getSmsSyncData().setFullSyncPerformed(true);
        }
    }
    /**
     * Resumes from the master id persisted by the last successful load; a failed load is not
     * reported here beyond the UpdateFailed event.
     */
    void loadLatestHistory() {
        loadHistoryInternal(mPersistent.getSmsSyncData().getLastSmsMinMasterId());
    }

    /**
     * Returns true only if every page was fetched and written; any exception is logged, fires
     * UpdateFailed and returns false, leaving the persisted id untouched. Pages written before the
     * failure stay in the database, and writeToDatabase skips them by master id when they are
     * fetched again.
     */
    private boolean loadHistoryInternal(long minMasterId){
        boolean result = false;
        try {
            startSession();

            fireContactSyncEvent(SyncEvent.UpdateStarted);

            boolean isCompleted = false;
            // Example: starting at 0, a page with ids 1..100 moves this to 100, the next fetch
            // asks from 100, and an empty page then ends the loop with 100 persisted.
            long currentMinMasterId = minMasterId;

            while (!isCompleted) {
                LinkedList<RecentActivityRecord> activityRecords = loadSmsRecords(currentMinMasterId);
                // A failed fetch throws out of loadSmsRecords, so a remote error fails the load
                // rather than ending paging as a completed one.
                if (activityRecords.isEmpty()) {
                    isCompleted = true;
                } else {
                    // The page is sorted ascending, so its last element holds the highest master
                    // id and becomes the lower bound for the next request.
                    currentMinMasterId = activityRecords.getLast().getMasterId();
                    printRecords(activityRecords);
                    writeToDatabase(activityRecords);
                }
            }

            // Written only after an empty page, so an interrupted run resumes from the previously
            // persisted id.
            mPersistent.getSmsSyncData().setLastSmsMinMasterId(currentMinMasterId);
            fireContactSyncEvent(SyncEvent.UpdateCompleted);
            result = true;
        } catch (Exception e) {
            PtLog.wtf(TAG, e);
            fireContactSyncEvent(SyncEvent.UpdateFailed);
        } finally {
            stopSession();
        }
        return result;
    }

    /**
     * Requests at most MAX_RECORDS (100) SMS records. An entry that fails to parse is skipped on
     * its own. A remote failure is thrown. The result is sorted ascending by master id.
     */
    private LinkedList<RecentActivityRecord> loadSmsRecords(long minMasterId){
        LinkedList<RecentActivityRecord> records = new LinkedList<>();
        try {
            // Arguments are the type filter, the lower master-id bound, the page size and a true
            // flag passed as is.
            FetchRecentActivitiesResult recentActivityResult = mServer.fetchRecentActivity(TYPES_TO_FETCH, minMasterId, MAX_RECORDS, true);
            String preparedString = recentActivityResult.getRecentActivitiesList();
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            // A malformed payload or a non-array top level throws here, outside the per-entry
            // catch, so the whole load fails.
            JsonArray array = parser.parse(preparedString).getAsJsonArray();
            for (int i=0; i < array.size(); ++i) {
                try {
                    RecentActivityRecord record = gson.fromJson(array.get(i), RecentActivityRecord.class);
                    records.add(record);
                } catch (JsonSyntaxException e) {
                    PtLog.wtf(TAG, e);
                }
            }
        } catch (RemoteServiceException e) {
            // Rethrown unchecked so the catch-all in loadHistoryInternal fails the load and fires
            // UpdateFailed.
            throw new RuntimeException(e);
        }

        sortRecords(records);
        return records;
    }

    /**
     * Builds every operation first and applies them in one applyBatch call; the threads map caches
     * thread ids for this batch so each number is looked up or created once. Batch errors are
     * thrown to the caller.
     */
    private void writeToDatabase(List<RecentActivityRecord> records) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Map<String, Long> threads = new HashMap<>();
        SparseArray<List<RecentActivityRecord>> outboundMessagesByHash = new SparseArray<>();

        for (RecentActivityRecord record : records){
            try {
                // Skips records already stored under this master id, which makes re-fetching a
                // page harmless.
                if(!mMessagingDb.containsMessage(record.getMasterId())){
                    // Direction 0 means incoming; any other value is treated as outgoing.
                    boolean incomingMessage = record.getDirection() == 0;
                    String otherPartyPublicNumber = record.getOtherPartyNumber();

                    // Records with no other-party number are dropped.
                    if (otherPartyPublicNumber != null) {
                        // Hash of number and text, used to match outbound records against locally
                        // stored messages.
                        int hash = XmppMessage.calculateHashCode(otherPartyPublicNumber, record.getMessageText());
                        // outbound messages already stored locally only get their master id filled in later
                        if (!incomingMessage && mMessagingDb.isKnownHash(hash)) {
                            // Groups identical outbound records (same number and text) under one
                            // hash so fillUpMasterIds can pair them with local rows one by one.
                            List<RecentActivityRecord> list = outboundMessagesByHash.get(hash);
                            if (list == null) {
                                list = new ArrayList<>();
                                outboundMessagesByHash.put(hash, list);
                            }
                            list.add(record);
                        } else {
                            // Incoming records, and outbound ones with an unknown hash, are
                            // inserted as new rows.
                            long threadId = getThreadId(threads, otherPartyPublicNumber);
                            addItemInsertion(record, threadId, hash, operations);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one record is logged and only that record is skipped.
                PtLog.warn(TAG, e);
            }
        }

        // Runs before applyBatch so the master-id updates and any overflow inserts go into the
        // same batch.
        fillUpMasterIds(outboundMessagesByHash, operations, threads);

        mContext.getContentResolver().applyBatch("com.cynenia.messages", operations);
        // Runs after the batch so the thread update sees the new rows; only threads looked up
        // through getThreadId are included.
        mMessagingDb.updateThreads(threads.values());
    }

    /**
     * For each hash, pairs remote records sorted newest master id first with the local message ids
     * in the order getMessageIdsForHash returns them; records beyond the local ids are inserted.
     * Example: remote ids 50, 40, 30 and local ids [a, b] give a=50, b=40, and 30 is inserted.
     */
    private void fillUpMasterIds(SparseArray<List<RecentActivityRecord>> outboundMessages, ArrayList<ContentProviderOperation> operations, Map<String, Long> threads) {
        for (int i = 0 ; i < outboundMessages.size() ; ++i){
            int hash = outboundMessages.keyAt(i);
            List<RecentActivityRecord> records = outboundMessages.get(hash);
            long[] messageIds = mMessagingDb.getMessageIdsForHash(hash);
            sortRecordsBackward(records);
            for (int j = 0 ; j < records.size(); ++j){
                RecentActivityRecord record = records.get(j);
                if(j < messageIds.length){
                    long messageId = messageIds[j];
                    addItemUpdate(messageId, record.getMasterId(), operations);
                }else{
                    long threadId = getThreadId(threads, record.getOtherPartyNumber());
                    addItemInsertion(record, threadId, hash, operations);
                }
            }
        }
    }

    /**
     * Incoming records store 0 and outgoing ones 1 in the direction-dependent column; the other
     * literal arguments are passed as is for every inserted row.
     */
    private static void addItemInsertion(RecentActivityRecord record, long threadId, int hash, ArrayList<ContentProviderOperation> operations){
        boolean incomingMessage = record.getDirection() == 0;

        ContentValues cv = MessagingDbAdapter.fillUpMessageColumns(threadId,
                record.getPublicNumber(),
                record.getOtherPartyNumber(),
                1,
                1,
                incomingMessage ? 0 : 1,
                0,
                record.getMessageText(),
                record.getStartTime(),
                hash,
                record.getMasterId()
        );
        operations.add(ContentProviderOperation.newInsert(MessagingContentProvider.MESSAGES_CONTENT_URI).withValues(cv).build());
    }

    /**
     * Updates only the external_id column of the row whose _id equals messageId.
     */
    private static void addItemUpdate(long messageId, long messageMasterId, ArrayList<ContentProviderOperation> operations){
        ContentValues cv = new ContentValues(1);
        cv.put("external_id", messageMasterId);
        operations.add(ContentProviderOperation.newUpdate(MessagingContentProvider.MESSAGES_CONTENT_URI).withValues(cv).withSelection("_id=?", new String[]{String.valueOf(messageId)}).build());
    }

    /**
     * getOrCreateThread is called at most once per number per batch; later calls reuse the cached
     * id.
     */
    private long getThreadId(Map<String, Long> threads, String otherPartyNumber) {
        long threadId;
        if (!threads.containsKey(otherPartyNumber)) {
           threadId = mMessagingDb.getOrCreateThread(otherPartyNumber, 1);
            threads.put(otherPartyNumber, threadId);
        } else {
            threadId = threads.get(otherPartyNumber);
        }
        return threadId;
    }

    /**
     * Three-way comparison instead of subtracting longs, so large master ids cannot overflow into
     * a wrong sign.
     */
    private static void sortRecords(List<RecentActivityRecord> records){
        Collections.sort(records, new Comparator<RecentActivityRecord>() {
            @Override
            public int compare(RecentActivityRecord lhs, RecentActivityRecord rhs) {
                return lhs.getMasterId() < rhs.getMasterId() ? -1 : (lhs.getMasterId() == rhs.getMasterId() ? 0 : 1);
            }
        });
    }

    /**
     * Same comparison with operands swapped, giving descending master-id order.
     */
    private static void sortRecordsBackward(List<RecentActivityRecord> records){
        Collections.sort(records, new Comparator<RecentActivityRecord>() {
            @Override
            public int compare(RecentActivityRecord lhs, RecentActivityRecord rhs) {
                return rhs.getMasterId() < lhs.getMasterId() ? -1 : (rhs.getMasterId() == lhs.getMasterId() ? 0 : 1);
            }
        });
    }

    public void resetPersistent() {
        mPersistent.resetSmsData();
    }

    /**
     * Clears the persisted sync state first, then wipes the local message store.
     */
    public void resetSmsData() {
        resetPersistent();
        mMessagingDb.wipeAll();
    }

    /**
     * Logs each record at debug level through its toString.
     */
    public static void printRecords(Collection<RecentActivityRecord> records) {
        for (RecentActivityRecord record : records) {
            PtLog.debug(TAG, record.toString());
        }
    }
}
