/*
 * Keeps the app's own contacts store in step with the phone's system contacts and with a remote
 * matching service. getContactListDifference compares the system contacts that have phone numbers
 * against stored per-contact hashes and sorts contact ids into added, changed and removed lists.
 * doSync sends those ids to the server in portions of up to 50 together with the last server
 * timestamp. Each portion's local changes and the server's match records are written in one
 * provider batch. Update requests then repeat until the server returns no records. Progress,
 * interruption and failure are reported to registered listeners, and a failed run that is not a
 * communication failure schedules a forced delta sync 15 minutes later on the main thread.
 */
package com.cynenia.phone.contacts;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.CommonException;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.MatchContactResult;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.SyncSession;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.Const;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.data.RelatedTablesUpdater;
import com.cynenia.phone.diagnostics.DebugUtils;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Injected as a singleton, so the listener set, the blocked flag, the session and the timing
 * counters are shared by every caller that gets this instance.
 */
@Singleton
public class CyneniaContactsSync
{
    private static final String TAG = CyneniaContactsSync.class.getSimpleName();
    /**
     * 15 * 60 * 1000 = 900000 ms, the delay before a failed sync is retried.
     */
    private static final int FIFTEEN_MINUTES = 15 * 60 * 1000;
    /**
     * For phone rows in ContactsContract, the generic data1 column holds the number and data2
     * holds its type.
     */
    private static final String ITEM_TYPE_COLUMN = "data2";
    private static final String VALUE_COLUMN = "data1";
    /**
     * These four private indices point into CONTACTS_QUERY_PROJECTION: 0 is contact id, 1 is
     * mimetype, 2 is value and 3 is item type. They must change together with that array.
     */
    private static final int CONTACT_ID_COLUMN_NUM = 0;
    /**
     * The public indices point into CONTACT_DATA_COLUMNS: 0 is contact id, 1 is given name, 2 is
     * family name, 3 is display name, 4 is photo id and 5 is starred. DISPLAY_NAME_COLUMN_NUM is
     * also read directly in fillContactDataFields.
     */
    public static final int FAMILY_NAME_COLUMN_NUM = 2;
    public static final int GIVEN_NAME_COLUMN_NUM = 1;
    public static final int STARRED_COLUMN_NUM = 5;
    public static final int DISPLAY_NAME_COLUMN_NUM = 3;
    public static final int PHOTO_ID_COLUMN_NUM = 4;
    private static final int ITEM_TYPE_COLUMN_NUM = 3;
    private static final int MIME_TYPE_COLUMN_NUM = 1;
    private static final int VALUE_COLUMN_NUM = 2;
    public static final int ID_COLUMN_NUM = 0;

    @Inject
    private ICyneniaSyncRemoteService mServer;
    @Inject
    private ContactsSyncDataPersistent mPersistent;
    @Inject
    private SharedPreferencesHolder mPreferences;
    /**
     * Checked before every portion in doSyncDelta and before every request in doSyncUpdate. When
     * it is set, the running loop stops and fires UpdateInterrupted instead of sending further
     * requests.
     */
    private boolean mIsBlocked;

    public void verifyUser( String username )
    {
        ContactsSyncService.verifyUser( mContext, username );
    }

    @Inject
    private Context mContext;

    /**
     * Guarded by its own monitor because listeners may be added or removed from any thread. Being
     * a set, it ignores a second add of the same listener.
     */
    private final Set<IContactsSyncEventListener> mListeners = new HashSet<IContactsSyncEventListener>();

    private SyncSession mSession = new SyncSession();

    /**
     * Per-session timing totals in milliseconds. startSession resets them, synchronizeWithServer
     * and saveResultsIntoDatabase add to them, and printSessionStats logs them.
     */
    private long mTotalServerRequestsTimeMs;
    private long mTotalWritingDataMs;
    private long mTotalApplyBatchesMs;

    /**
     * The template expands to "mimetype = ? AND data1 <> ''". Bound with the phone item type, it
     * selects only phone rows with a non-empty number, so contacts without a number never enter
     * the comparison.
     */
    private static final String CONTACTS_QUERY_CLAUSE = String.format( Locale.US,
        "%s = ? AND %s <> ''", ContactsContract.Data.MIMETYPE, VALUE_COLUMN );
    private static String[] CONTACTS_QUERY_PROJECTION = { ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE, VALUE_COLUMN, ITEM_TYPE_COLUMN };
    private static String[] CONTACT_DATA_COLUMNS = { ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.STARRED };
    /**
     * Bound with the structured-name item type in fillContactDataFields to read name, photo and
     * starred data.
     */
    private static final String WHERE_CLAUSE =
        String.format( Locale.US, "%s = ?", ContactsContract.Data.MIMETYPE );

    /**
     * Cancels any pending 15-minute retry first, so an explicit request replaces the scheduled one
     * and does not run alongside it. The three scheduling methods below follow the same rule.
     */
    public void scheduleDeltaSync()
    {
        mHandler.removeCallbacks( mScheduleDeltaSyncRunnable );
        ContactsSyncService.scheduleDeltaSync( mContext );
    }

    public void scheduleDeltaSyncForce()
    {
        mHandler.removeCallbacks( mScheduleDeltaSyncRunnable );
        ContactsSyncService.scheduleDeltaSyncForce( mContext );
    }

    public void scheduleUpdateOnly()
    {
        mHandler.removeCallbacks( mScheduleDeltaSyncRunnable );
        ContactsSyncService.scheduleUpdateOnly( mContext );
    }

    public void scheduleUpdateOnlyForce()
    {
        mHandler.removeCallbacks( mScheduleDeltaSyncRunnable );
        ContactsSyncService.scheduleUpdateOnlyForce( mContext );
    }

    public void launchForceStop()
    {
        ContactsSyncService.launchForceStop( mContext );
    }

    public void unblockSync()
    {
        ContactsSyncService.unblockSync( mContext );
    }

    public void addSyncEventListener( IContactsSyncEventListener listener )
    {
        synchronized( mListeners )
        {
            mListeners.add( listener );
        }
    }

    public void removeSyncEventListener( IContactsSyncEventListener listener )
    {
        synchronized( mListeners )
        {
            mListeners.remove( listener );
        }
    }

    public static enum SyncEvent
    {
        UpdateStarted,
        UpdateCompleted,
        UpdateInterrupted,
        UpdateFailed,
        ProgressUpdated,
        SyncBlocked,
        SyncUnblocked
    }

    /**
     * The meaning of params depends on the event. The internal listener in the constructor only
     * inspects UpdateFailed when exactly one parameter is passed.
     */
    public static interface IContactsSyncEventListener
    {
        void onContactSyncEvent( SyncEvent event, Object... params );
    }

    /**
     * Listeners are called on a copy taken under the lock, outside it, so a callback may add or
     * remove listeners, or wait for another thread that does.
     */
    void fireContactSyncEvent( SyncEvent event, Object... params )
    {
        List<IContactsSyncEventListener> listeners;
        synchronized( mListeners )
        {
            listeners = new ArrayList<IContactsSyncEventListener>( mListeners );
        }
        for( IContactsSyncEventListener listener : listeners )
        {
            listener.onContactSyncEvent( event, params );
        }
    }

    /**
     * Bound to the main looper, so the delayed retry runs on the main thread whichever thread
     * fired UpdateFailed.
     */
    private final Handler mHandler = new Handler( Looper.getMainLooper() );
    /**
     * Logs any exception from scheduling instead of letting it escape into the main looper.
     */
    private final Runnable mScheduleDeltaSyncRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                scheduleDeltaSyncForce();
            }
            catch( Exception e )
            {
                PtLog.wtf( TAG, e );
            }
        }
    };

    /**
     * Registers an internal listener that turns failures into a delayed retry and cancels that
     * retry when sync is blocked.
     */
    @Inject
    private CyneniaContactsSync()
    {
        addSyncEventListener( new IContactsSyncEventListener()
        {
            @Override
            public void onContactSyncEvent( SyncEvent event, Object... params )
            {
                switch( event )
                {
                    case UpdateFailed:
                    {
                        boolean needReschedule = false;

                        // With zero or several parameters needReschedule stays false, so no retry
                        // is scheduled.
                        if( params.length == 1 )
                        {
                            // Communication failures are not rescheduled
                            needReschedule = !( params[ 0 ] instanceof CommunicationFailureException );
                        }

                        if( needReschedule )
                        {
                            // Removing before posting keeps at most one retry pending. For
                            // example, two failures a minute apart leave one retry, 900000 ms
                            // after the second.
                            mHandler.removeCallbacks( mScheduleDeltaSyncRunnable );
                            mHandler.postDelayed( mScheduleDeltaSyncRunnable, FIFTEEN_MINUTES );
                        }

                        break;
                    }
                    case SyncBlocked:
                    {
                        // A blocked sync must not be restarted by a pending retry.
                        mHandler.removeCallbacks( mScheduleDeltaSyncRunnable );
                        break;
                    }
                }
            }
        } );
    }

    public boolean isInProgress()
    {
        return getSession().getCurrentState() == SyncSession.State.InProgress;
    }

    /**
     * Counters are cleared before the session starts, so printSessionStats reports only this
     * session's totals.
     */
    void startSession()
    {
        mTotalServerRequestsTimeMs = 0;
        mTotalWritingDataMs = 0;
        mTotalApplyBatchesMs = 0;
        mSession.start();
    }

    void stopSession()
    {
        mSession.stop();
    }

    public SyncSession getSession()
    {
        return mSession;
    }

    void printSessionStats()
    {
        PtLog.debugf( TAG, "Total time in server requests: %d ms", mTotalServerRequestsTimeMs );
        PtLog.debugf( TAG, "Total time writing into database: %d ms", mTotalWritingDataMs );
        PtLog.debugf( TAG, "Total apply batches: %d", mTotalApplyBatchesMs );
        // Session duration is measured from the start time recorded by mSession.start() in
        // startSession.
        PtLog
            .debugf( TAG, "Total contacts sync session time: %d ms",
                System.currentTimeMillis() - mSession.getStartTime() );
    }

    boolean isBlocked()
    {
        return mIsBlocked;
    }

    void setBlocked( boolean isBlocked )
    {
        mIsBlocked = isBlocked;
    }

    /**
     * An empty diff goes straight to the update loop. A non-empty diff goes through doSyncDelta,
     * which itself finishes with the update loop once every portion is consumed. Stats are logged
     * even when an exception escapes.
     */
    void doSync( ContactListComparisonResult diffResult )
    {
        try
        {
            if( diffResult.isEmpty() )
            {
                // No local changes; still pull pending updates from the server
                doSyncUpdate( diffResult );
            }
            else
            {
                doSyncDelta( diffResult );
            }
        }
        finally
        {
            printSessionStats();
        }
    }

    /**
     * Repeats doSyncPure while the server keeps returning records, sending the same, usually
     * empty, diff each time with the newest stored timestamp. For example, replies of 30 records
     * and then 0 mean two requests. isSyncResultEmpty starts as true, so the blocked break also
     * ends the loop. Any thrown exception leaves the method.
     */
    void doSyncUpdate( ContactListComparisonResult diffResult )
    {
        boolean isSyncResultEmpty = true;

        do
        {
            try
            {
                if( isBlocked() )
                {
                    fireContactSyncEvent( SyncEvent.UpdateInterrupted );
                    break;
                }

                isSyncResultEmpty = doSyncPure( diffResult );
            }
            catch( RemoteServiceException e )
            {
                PtLog.wtf( TAG, e );
                // breakExecutionWithException always throws, so this handler ends the loop. It
                // produces either a CommunicationFailureException or a CommonException.
                breakExecutionWithException( e );
            }
            catch( CommonException e )
            {
                PtLog.wtf( TAG, e );
                throw e;
            }
        }
        while( !isSyncResultEmpty );
    }

    /**
     * Consumes diffResult portion by portion. For example, 120 ids give portions of 50, 50 and 20,
     * with progress 0.417, 0.833 and 1.0.
     */
    void doSyncDelta( ContactListComparisonResult diffResult )
    {
        boolean success = true;

        final int totalCnt = diffResult.getSize();
        int processedCnt = 0;

        while( !diffResult.isEmpty() )
        {
            try
            {
                if( isBlocked() )
                {
                    fireContactSyncEvent( SyncEvent.UpdateInterrupted );
                    break;
                }

                // Detaching removes the ids from diffResult before the request, so a portion whose
                // request fails is not retried in this run.
                ContactListComparisonResult diffResultPortion = diffResult.detachPortion();

                doSyncPure( diffResultPortion );

                processedCnt += diffResultPortion.getSize();
                PtLog.debugf( TAG, "Processed %d of %d", processedCnt, totalCnt );
                mSession.setProgress( (double)processedCnt / (double)totalCnt );
                fireContactSyncEvent( SyncEvent.ProgressUpdated );
            }
            catch( RemoteServiceException e )
            {
                PtLog.wtf( TAG, e );
                breakExecutionWithException( e );
            }
            catch( CommonException e )
            {
                PtLog.wtf( TAG, e );
                // The failure is remembered and the loop moves on to the next portion. The
                // exception is thrown only after the remaining portions and the update loop have
                // run.
                success = false;
            }
        }

        // The diff is still non-empty only when the loop stopped because sync was blocked. In that
        // case the update loop is skipped.
        if( diffResult.isEmpty() )
        {
            doSyncUpdate( diffResult );
        }

        if( !success )
        {
            throw new CommonException();
        }
    }

    /**
     * The server call comes first, then the database write, then the request timestamp refresh.
     * The server timestamp is stored inside synchronizeWithServer, before the write. Returns true
     * when the server sent back no match records.
     */
    private boolean doSyncPure( ContactListComparisonResult diffResultPortion ) throws CommonException
    {
        MatchingResult syncResult = synchronizeWithServer( diffResultPortion );
        saveResultsIntoDatabase( diffResultPortion, syncResult );
        mPersistent.refreshLastRequestToServerTimestamp();

        return syncResult.records.isEmpty();
    }

    /**
     * Set arithmetic on contact ids. For example, with system ids {1,2,3} and stored ids {2,3,4},
     * where contact 3's hash is unchanged, the result is added [1], changed [2] and removed [4].
     */
    ContactListComparisonResult getContactListDifference( Context context ) throws CommonException
    {
        PtLog.info( TAG, "Getting contact list difference..." );
        long start = System.currentTimeMillis();
        Map<Long, SystemContactRecord> systemContactsByIds = loadSystemContacts();
        Map<Long, Integer> localContacts = ContactsDbUtils.getContactHashes( context );

        // Get list of added contacts
        List<Long> contactsToAdd = new ArrayList<Long>( systemContactsByIds.keySet() );
        contactsToAdd.removeAll( localContacts.keySet() );

        // Get list of removed contacts
        List<Long> contactsToRemove = new ArrayList<Long>( localContacts.keySet() );
        contactsToRemove.removeAll( systemContactsByIds.keySet() );

        // Get list of modified contacts
        List<Long> contactsToUpdate = new ArrayList<Long>( systemContactsByIds.keySet() );
        contactsToUpdate.retainAll( localContacts.keySet() );

        for( Iterator<Long> it = contactsToUpdate.iterator(); it.hasNext(); )
        {
            long id = it.next();
            int hash = localContacts.get( id );
            // A contact counts as changed when SystemContactRecord.hashCode() differs from the
            // stored hash. Only what that hash covers is detected.
            if( hash == systemContactsByIds.get( id ).hashCode() )
            {
                it.remove();
            }
        }

        PtLog.debugf( TAG, "Get contact list difference: total %d ms", System.currentTimeMillis() - start );
        return new ContactListComparisonResult( contactsToAdd, contactsToUpdate, contactsToRemove,
                systemContactsByIds );
    }

    /**
     * Always throws. The result code "UNRECOGNIZED_COMMUNICATION_FAILURE" becomes
     * CommunicationFailureException, which the internal listener does not reschedule. Every other
     * code becomes CommonException. Neither is declared here, so both are unchecked.
     */
    private static void breakExecutionWithException( RemoteServiceException reason )
    {
        if( isCommunicationProblem( reason ) )
        {
            throw new CommunicationFailureException( reason );
        }
        
        throw new CommonException( reason );
    }

    /**
     * Builds one record per contact id, adding one item per phone row. A contact with three
     * numbers becomes one record with three items. A null cursor returns an empty map and skips
     * fillContactDataFields.
     */
    @SuppressLint( "UseSparseArrays" )
    private Map<Long, SystemContactRecord> loadSystemContacts() throws CommonException
    {
        Cursor c = mContext.getContentResolver().query(
            ContactsContract.Data.CONTENT_URI, CONTACTS_QUERY_PROJECTION, CONTACTS_QUERY_CLAUSE,
            new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null );

        if( c == null )
        {
            return Collections.emptyMap();
        }
        Map<Long, SystemContactRecord> contacts;
        try
        {
            contacts = new HashMap<Long, SystemContactRecord>();
            while( c.moveToNext() )
            {
                long contactId = c.getLong( CONTACT_ID_COLUMN_NUM );
                SystemContactRecord record = contacts.get( contactId );
                if( record == null )
                {
                    record = new SystemContactRecord( contactId );
                    contacts.put( contactId, record );
                }

                String mimeType = c.getString( MIME_TYPE_COLUMN_NUM );
                String value = c.getString( VALUE_COLUMN_NUM );
                int itemType = c.getInt( ITEM_TYPE_COLUMN_NUM );
                record.addItem( mimeType, value, itemType );
            }
        }
        finally
        {
            c.close();
        }
        fillContactDataFields( contacts );

        return contacts;
    }
    
    /**
     * A second query over structured-name rows. Only contacts already loaded from phone rows
     * receive setData. It also collects the upper-cased first letter of each display name and
     * stores the joined letters as the fast-scroll keys preference.
     */
    private void fillContactDataFields( Map<Long, SystemContactRecord> records )
    {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor dataCursor = resolver.query( ContactsContract.Data.CONTENT_URI, CONTACT_DATA_COLUMNS, WHERE_CLAUSE,
            new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null );

        // TreeSet sorts the letters by char value and drops duplicates. For example, "bob",
        // "Alice" and "ann" give "AB".
        Set<Character> setAlphabet = new TreeSet<Character>();

        try
        {
            while( dataCursor.moveToNext() )
            {
                long id = dataCursor.getLong( 0 );

                if( records.containsKey( id ) )
                {
                    records.get( id ).setData( dataCursor );

                    String displayName = dataCursor.getString( DISPLAY_NAME_COLUMN_NUM );

                    if( displayName != null && displayName.length() > 0 )
                    {
                        setAlphabet.add( Character.toUpperCase( displayName.charAt( 0 ) ) );
                    }
                }
            }
        }
        finally
        {
            dataCursor.close();
        }

        String alphabet = "";
        for( Character c : setAlphabet )
        {
            alphabet += c;
        }

        // commit() writes the preference synchronously on the calling thread.
        mPreferences.getDefaultPreferences().edit().putString( "settings.common.fast_scroll_keys", alphabet )
            .commit();
    }

    /**
     * Sends the portion with the stored server timestamp, then stores the timestamp from the reply
     * so that the next request asks only for later changes.
     */
    private MatchingResult synchronizeWithServer( ContactListComparisonResult comparisonResult )
        throws CommonException
    {
        long start = System.currentTimeMillis();
        String lastSyncTimestamp = mPersistent.getLastServerTimestamp();
        MatchingResult result =
            retrieveRegisteredUsers( comparisonResult.addedContactIds, comparisonResult.changedContactIds,
                comparisonResult.deletedContactIds, comparisonResult.systemContactsByIds, lastSyncTimestamp );
        mPersistent.setLastServerTimestamp( result.timestamp );
        mTotalServerRequestsTimeMs += System.currentTimeMillis() - start;

        return result;
    }

    /**
     * Builds one operation list: contact adds, updates and removals first, then match-record
     * updates grouped by uid. It applies the list in a single batch and then commits the call-log
     * updater. On failure the exception is wrapped in CommonException and the timing counters are
     * left unchanged.
     */
    private void saveResultsIntoDatabase( ContactListComparisonResult comparisonResult, MatchingResult matchingResult )
        throws CommonException
    {
        long start = System.currentTimeMillis();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The call-log updater session is started with the system contacts before any operations
        // are built, and committed only after applyBatch succeeds.
        RelatedTablesUpdater.getCallLogUpdater().startSession( comparisonResult.systemContactsByIds );
        bringChangesIntoDatabase( operations, comparisonResult.systemContactsByIds, comparisonResult.addedContactIds,
            comparisonResult.changedContactIds, comparisonResult.deletedContactIds );

        // Groups server records by uid. LongSparseArray keeps its keys sorted, so records with
        // uids 7, 3 and 7 are written as group 3 and then group 7. The HashSet drops records that
        // are equal by ContactMatchRecord.equals.
        LongSparseArray<Set<ContactMatchRecord>> contactsByIds = new LongSparseArray<Set<ContactMatchRecord>>();

        for( ContactMatchRecord record : matchingResult.records )
        {
            Set<ContactMatchRecord> contactItems = contactsByIds.get( record.getUid() );
            if( contactItems == null )
            {
                contactItems = new HashSet<ContactMatchRecord>();
                contactsByIds.put( record.getUid(), contactItems );
            }
            contactItems.add( record );
        }

        for( int i = 0; i < contactsByIds.size(); i++ )
        {
            ContactsDbUtils.updateContactData( operations, contactsByIds.keyAt( i ), contactsByIds.valueAt( i ) );
        }

        long s1 = System.currentTimeMillis();
        try
        {
            PtLog.debugf( TAG, "Applying batch of %d operations", operations.size() );
            mContext.getContentResolver().applyBatch( "com.cynenia.contacts", operations );
            RelatedTablesUpdater.getCallLogUpdater().commit( mContext );
        }
        catch( RemoteException e )
        {
            throw new CommonException( "Failed to apply batch update", e );
        }
        catch( OperationApplicationException e )
        {
            throw new CommonException( "Failed to apply batch update", e );
        }

        PtLog.debug( TAG, "Total writing db: " + ( System.currentTimeMillis() - start ) );
        // Apply time covers both applyBatch and the call-log commit. Write time also includes
        // building the operations.
        mTotalApplyBatchesMs += System.currentTimeMillis() - s1;
        mTotalWritingDataMs += System.currentTimeMillis() - start;
    }

    /**
     * Adds and updates read their full record from systemContactMap. Removals pass only the id,
     * because removed contacts are absent from that map.
     */
    private void bringChangesIntoDatabase( List<ContentProviderOperation> operations,
            Map<Long, SystemContactRecord> systemContactMap, List<Long> contactsToAdd, List<Long> contactsToUpdate,
            List<Long> contactsToRemove )
    {
        for( long id : contactsToAdd )
        {
            ContactsDbUtils.addContact( operations, systemContactMap.get( id ) );
        }

        for( long id : contactsToUpdate )
        {
            ContactsDbUtils.updateContact( mContext.getContentResolver(), operations, systemContactMap.get( id ) );
        }

        for( long id : contactsToRemove )
        {
            ContactsDbUtils.removeContact( mContext.getContentResolver(), operations, id );
        }
    }

    /**
     * Turns each item of an added or changed contact into a record flagged "add" or "update", and
     * each deleted id into one delete record. For example, a new contact with two numbers plus one
     * deleted id gives three records. These are wrapped in a MatchRequest, serialized to JSON,
     * compressed and sent with the timestamp.
     */
    public MatchingResult retrieveRegisteredUsers( Collection<Long> recordsToAdd, Collection<Long> recordsToUpdate,
            Collection<Long> recordsToDelete, Map<Long, SystemContactRecord> records, String lastSyncTimestamp )
        throws CommonException
    {
        Gson gson = new Gson();

        List<ContactMatchRecord> recordsToSend = new ArrayList<ContactMatchRecord>();

        for( Long id : recordsToAdd )
        {
            extractMatchRecords( records.get( id ), "add", recordsToSend );
        }

        for( Long id : recordsToUpdate )
        {
            extractMatchRecords( records.get( id ), "update", recordsToSend );
        }

        for( Long id : recordsToDelete )
        {
            recordsToSend.add( ContactMatchRecord.createDeleteRecord( id ) );
        }

        String contactsList = gson.toJson( new MatchRequest( recordsToSend ) );
        PtLog.debugf( TAG, "SENT contacts: %s", DebugUtils.cleanupContactsString( contactsList ) );

        PtLog.debugf( TAG, "Sending contacts to match, size: %d, length in characters: %d", recordsToSend.size(),
            contactsList.length() );
        MatchContactResult result =
            mServer.matchContacts( Strings.compressNoThrow( contactsList ), lastSyncTimestamp, true );

        PtLog.debugf( TAG, "RECEIVED contacts: %s",
            DebugUtils.cleanupContactsString( result.getContactList() ) );

        try
        {
            // The reply's contact list uses the same JSON envelope as the request. Malformed JSON
            // becomes a CommonException.
            MatchRequest matchRequest = gson.fromJson( result.getContactList(), MatchRequest.class );
            MatchingResult matchingResult = new MatchingResult( matchRequest.getContacts(), result.getTimestamp() );
            PtLog.debugf( TAG, "Received list size: %d", matchingResult.records.size() );
            return matchingResult;
        }
        catch( JsonSyntaxException e )
        {
            throw new CommonException( e );
        }
    }

    /**
     * Adds one record per item. Each record carries the contact's id, first name and last name.
     * The item's mime type is converted with Const.getContactItemMimeTypeStr.
     */
    private void extractMatchRecords( SystemContactRecord record, String flagValue, Collection<ContactMatchRecord> matchRecords )
    {
        for( SystemContactRecord.Item item : record.getItems() )
        {
            matchRecords.add( new ContactMatchRecord( record.getId(), record.getFirstName(),
                record.getLastName(), Const.getContactItemMimeTypeStr( item.mimeType ), item.value, flagValue ) );
        }
    }

    /**
     * Holds mutable id lists that detachPortion consumes. systemContactsByIds is passed by
     * reference to every portion, so portions share one map.
     */
    public static class ContactListComparisonResult
    {
        /**
         * The cap applies to all three lists combined, not to each list.
         */
        private static final int PORTION_SIZE = 50;

        public final List<Long> addedContactIds;
        public final List<Long> changedContactIds;
        public final List<Long> deletedContactIds;
        public final Map<Long, SystemContactRecord> systemContactsByIds;

        public ContactListComparisonResult( List<Long> addedContactIds, List<Long> changedContactIds,
                List<Long> deletedContactIds, Map<Long, SystemContactRecord> systemContactsByIds )
        {
            this.addedContactIds = addedContactIds;
            this.changedContactIds = changedContactIds;
            this.deletedContactIds = deletedContactIds;
            this.systemContactsByIds = systemContactsByIds;
        }

        public boolean isEmpty()
        {
            return addedContactIds.isEmpty() && changedContactIds.isEmpty() && deletedContactIds.isEmpty();
        }

        public int getSize()
        {
            return addedContactIds.size() + changedContactIds.size() + deletedContactIds.size();
        }

        /**
         * Fills the portion with added ids first, then changed, then deleted. For example, 30
         * added, 40 changed and 10 deleted give a first portion of 30 added plus 20 changed. The
         * second portion holds the remaining 20 changed plus 10 deleted.
         */
        public ContactListComparisonResult detachPortion()
        {
            List<Long> added = new ArrayList<Long>();
            List<Long> changed = new ArrayList<Long>();
            List<Long> deleted = new ArrayList<Long>();

            int positionsRemained = PORTION_SIZE;
            
            int count = Math.min( addedContactIds.size(), positionsRemained );
            added.addAll( addedContactIds.subList( 0, count ) );
            // removeAll removes by value. The ids come from map key sets and are unique, so this
            // removes exactly the copied prefix.
            addedContactIds.removeAll( added );
            positionsRemained -= count;
            
            count = Math.min( changedContactIds.size(), positionsRemained );
            changed.addAll( changedContactIds.subList( 0, count ) );
            changedContactIds.removeAll( changed );
            positionsRemained -= count;
            
            count = Math.min( deletedContactIds.size(), positionsRemained );
            deleted.addAll( deletedContactIds.subList( 0, count ) );
            deletedContactIds.removeAll( deleted );

            return new ContactListComparisonResult( added, changed, deleted, systemContactsByIds );
        }
    }

    /**
     * JSON envelope, with a single "contacts" array, used both for the request sent to
     * matchContacts and for parsing its reply.
     */
    static class MatchRequest
    {
        private List<ContactMatchRecord> contacts;

        MatchRequest( List<ContactMatchRecord> contacts )
        {
            this.contacts = contacts;
        }

        /**
         * Gson uses this no-argument constructor, so a reply without a "contacts" field yields an
         * empty list rather than null.
         */
        MatchRequest()
        {
            contacts = Collections.emptyList();
        }

        public List<ContactMatchRecord> getContacts()
        {
            return contacts;
        }
    }

    /**
     * equals is called on the constant, so a null result code gives false and is treated as a
     * CommonException.
     */
    private static boolean isCommunicationProblem( RemoteServiceException e )
    {
        return "UNRECOGNIZED_COMMUNICATION_FAILURE".equals( e.getResultCode() );
    }
}
