/*
 * Collects a new display name and number type for each normalized phone number, then writes them
 * into the call log rows and message threads that store that number. A single shared instance
 * holds two pieces of state: a snapshot of system contacts keyed by contact id, and the pending
 * replacements keyed by number. Callers call startSession with the contacts, then add
 * replacements, then commit. Commit sends one batch to each provider and clears both maps whether
 * or not it succeeds.
 */
package com.cynenia.phone.data;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;

import com.obririo.voip.CommonException;
import com.obririo.voip.utils.Pair;
import com.cynenia.phone.contacts.SystemContactRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RelatedTablesUpdater {

    private final static RelatedTablesUpdater sInstance = new RelatedTablesUpdater();

    private final Map<String, Pair<String, Integer>> mReplacements;
    private final LongSparseArray<SystemContactRecord> mSystemContacts;

    public static RelatedTablesUpdater getCallLogUpdater() {return sInstance;}

    private RelatedTablesUpdater() {
        // Keyed by number, so a later replacement for the same number overwrites an earlier one.
        mReplacements = new HashMap<String, Pair<String,Integer>>();
        mSystemContacts = new LongSparseArray<SystemContactRecord>();
    }

    /**
     * Drops any state left from an earlier session and copies the given contacts into the sparse
     * array.
     */
    public void startSession(Map<Long, SystemContactRecord> systemContacts) {

        mReplacements.clear();
        mSystemContacts.clear();
        for (Map.Entry<Long, SystemContactRecord> entry : systemContacts.entrySet()) {
            mSystemContacts.append(entry.getKey(), entry.getValue());
        }
    }


    /**
     * A contact missing from the session snapshot is treated as a deletion. Otherwise the name is
     * the contact's display name, and the type comes from the item whose value equals
     * contactValue, or 0 when no item matches. For example, addAdditionReplacement(7, "555-0100",
     * "5550100") with contact 7 absent stores name "5550100" and type 0.
     */
    public void addAdditionReplacement(long contactId, String contactValue, String normalizedNumber) {

        if (mSystemContacts.get(contactId) == null) {
            addDeletionReplacement(normalizedNumber);
        } else {
            SystemContactRecord contact = mSystemContacts.get(contactId);
            SystemContactRecord.Item item = contact.getItemByItemValue(contactValue);
            int i = item != null ? item.itemType : 0;
            addReplacement(normalizedNumber, contact.getDisplayName(), i);
        }
    }

    /**
     * Sets the cached name back to the number itself and the type to 0.
     */
    public void addDeletionReplacement(String normalizedNumber) {
        addReplacement(normalizedNumber, normalizedNumber, 0);
    }

    public void addReplacement(String number, String newValue, int newType) {
        mReplacements.put(number, new Pair<String, Integer>(newValue, Integer.valueOf(newType)));
    }

    public void commit(Context context) throws CommonException {
        ArrayList<ContentProviderOperation> operations1 = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> operations2 = new ArrayList<ContentProviderOperation>();
        try {
            ContentProviderOperation operation;
            for(Map.Entry<String, Pair<String, Integer>> entry : mReplacements.entrySet()) {

                Pair<String, Integer> values = entry.getValue();
                String number = entry.getKey();

                operation = ContentProviderOperation.newUpdate(
                        CyneniaCallLog.Calls.CONTENT_URI)
                        .withValue(CyneniaCallLog.Calls.CACHED_DISPLAY_NAME, values.first)
                        .withValue(CyneniaCallLog.Calls.CACHED_NUMBER_TYPE, values.second)
                        .withSelection(DbStruct.CallHistoryColumns.CACHED_REMOTE_NUMBER + "=?",
                                new String[]{number})
                        .build();
                operations1.add(operation);

                // Threads receive only the display name, matched on remote_number; the number type
                // is not written there.
                operation = ContentProviderOperation.newUpdate(
                        MessagingContentProvider.THREADS_CONTENT_URI)
                        .withValue(DbStruct.MessageThreadColumns.DISPLAY_NAME, values.first)
                        .withSelection(DbStruct.MessageThreadColumns.REMOTE_PHONE_NUMBER + "=?",
                                new String[]{number})
                        .build();
                operations2.add(operation);
            }

            // The two batches go to different authorities one after the other, so if the first
            // throws, the second is never sent.
            if (!operations1.isEmpty()) {
                context.getContentResolver().applyBatch(CyneniaCallLog.AUTHORITY, operations1);
            }

            if (!operations2.isEmpty()) {
                context.getContentResolver().applyBatch(MessagingContentProvider.AUTHORITY, operations2);
            }

        } catch (RemoteException e) {
            throw new CommonException("Failed to apply batch to call log tables", e);
        } catch (OperationApplicationException e) {
            throw new CommonException("Failed to apply batch to call log tables", e);
        } finally {
            // Because the contacts are cleared too, startSession must run again before the next
            // addAdditionReplacement; otherwise every addition becomes a deletion.
            mReplacements.clear();
            mSystemContacts.clear();
        }
    }

}
