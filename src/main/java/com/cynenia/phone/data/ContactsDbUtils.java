/*
 * Keeps the app's contacts and contact_items tables in step with system contacts and with the
 * call-rate data carried by ContactMatchRecord, and reads single values back through the content
 * provider. Most write helpers don't change data themselves: they append ContentProviderOperations
 * to a list owned by the caller, who applies them later as a batch. Rows they must compare against
 * are queried at once, and removed or newly normalized numbers are reported to
 * RelatedTablesUpdater's call-log updater along the way. setContactFavorite and wipeContacts are
 * the exceptions and write immediately, while the phone-number lookups go through the provider's
 * exact-match URI.
 */
package com.cynenia.phone.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Pair;

import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Utils;
import com.cynenia.phone.contacts.ContactMatchRecord;
import com.cynenia.phone.contacts.SystemContactRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContactsDbUtils {
    public static final Uri CONTACTS_CONTENT_URI = CyneniaContactsProvider.CONTACTS_CONTENT_URI;
    public static final Uri CONTACT_ITEMS_CONTENT_URI = CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI;

    /**
     * syncItems reads these by index: 0 is value and 1 is _id.
     */
    private static String[] SYNC_ITEMS_PROJECTION = { "value", "_id" };
    private static final String[] HASH_PROJECTION = { "_id", "data_hash" };
    /**
     * Expands to "contact_id=? AND value=?", which selects an item by its owning contact and its
     * exact stored value.
     */
    private static final String WHERE_CLAUSE_1 = String.format(Locale.US, "%s=? AND %s=?",
            "contact_id", "value");

    /**
     * The names are table-qualified because the columns come from both contacts and contact_items.
     * findContactDetailsByPhoneNumber reads them by index, in this order.
     */
    private static final String[] CONTACT_DETAILS_PROJECTION = { "contacts._id", "contacts.display_name", "contacts.photo_id", "contact_items.type" };

    /**
     * The same condition as WHERE_CLAUSE_1, used by the rate lookups; the phone number must equal
     * the stored value text exactly.
     */
    private static final String CALL_RATE_WHERE = String.format(Locale.US,
                                                        "%s = ? AND %s = ?",
                                                        "contact_id",
                                                        "value");

    /**
     * Queues the insert of the contact row under the system contact's own id, then one insert per
     * item. Because the contact insert comes first, the contact row exists before its items once
     * the batch is applied. Callable and rate fields stay unset here and are filled later by
     * updateContactData.
     */
    public static void addContact(List<ContentProviderOperation> ops, SystemContactRecord record) {
        ContentValues values = new ContentValues(7);
        values.put("_id", record.getId());
        values.put("first_name", record.getFirstName());
        values.put("last_name", record.getLastName());
        values.put("display_name", record.getDisplayName());
        values.put("photo_id", record.getPhotoId());
        values.put("is_favorite_user", record.getFavorite());
        // Change detection through this column only covers what SystemContactRecord.hashCode()
        // covers.
        values.put("data_hash", record.hashCode());

        ops.add(ContentProviderOperation.newInsert(CONTACTS_CONTENT_URI).withValues(values).build());

        for (SystemContactRecord.Item item : record.getItems()) {
            addContactItem(ops, record.getId(), item.mimeType, item.value, item.itemType);
        }
    }

    /**
     * Before queuing the two deletes, reads every item of the contact and reports each number to
     * the call-log updater for deletion. Both tables need a delete because no foreign key cascades
     * from contacts to contact_items.
     */
    public static void removeContact(ContentResolver resolver, List<ContentProviderOperation> ops, long id) {
        Cursor cursor = resolver.query(CONTACT_ITEMS_CONTENT_URI,
                                       new String[] { "search_value",
                                                      "value" },
                                       "contact_id=?",
                                       new String[] { Long.toString(id) }, null);

        try {
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(0);

                // search_value is set only after updateContactItem has run for the item, so an
                // item without it falls back to its raw value.
                if (Strings.isEmpty(phoneNumber)) {
                    phoneNumber = cursor.getString(1);
                }

                RelatedTablesUpdater.getCallLogUpdater().addDeletionReplacement(phoneNumber);
            }
        } finally {
            cursor.close();
        }

        ops.add(ContentProviderOperation.newDelete(CONTACTS_CONTENT_URI)
                        .withSelection("_id=?", new String[] { Long.toString(id) }).build());

        ops.add(ContentProviderOperation.newDelete(CONTACT_ITEMS_CONTENT_URI)
                        .withSelection("contact_id=?", new String[] { Long.toString(id) })
                        .build());
    }

    /**
     * Queues an update of the contact row's system fields, leaving _id and the cached rate columns
     * untouched. syncItems then reconciles the stored items against the record.
     */
    public static void updateContact(ContentResolver resolver, List<ContentProviderOperation> ops, SystemContactRecord record) {
        ContentValues values = new ContentValues(6);
        values.put("first_name", record.getFirstName());
        values.put("last_name", record.getLastName());
        values.put("display_name", record.getDisplayName());
        values.put("photo_id", record.getPhotoId());
        values.put("is_favorite_user", record.getFavorite());
        values.put("data_hash", record.hashCode());

        ops.add(ContentProviderOperation.newUpdate(CONTACTS_CONTENT_URI).withValues(values)
                        .withSelection("_id=?", new String[] { Long.toString(record.getId()) })
                        .build());

        syncItems(resolver, ops, record);
    }

    /**
     * Matches stored items to the record's items by exact value text: a matching value is updated
     * in place (its row and rate columns kept), a new value is inserted, and a stored value
     * missing from the record is deleted. Example: stored {A→5, B→6} and record {B, C} give an
     * update of row 6, an insert for C and a delete of row 5. If two stored rows share a value,
     * only the _id read last stays in the map.
     */
    private static void syncItems(ContentResolver resolver, List<ContentProviderOperation> ops, SystemContactRecord record) {
        Cursor cursor = resolver.query(CONTACT_ITEMS_CONTENT_URI,
                                       SYNC_ITEMS_PROJECTION,
                                       "contact_id=?",
                                       new String[] { Long.toString(record.getId()) }, null);
        Map<String, Long> systemItemValueToIdMap = new HashMap<String, Long>();

        while (cursor.moveToNext()) {
            systemItemValueToIdMap.put(cursor.getString(0), cursor.getLong(1));
        }

        cursor.close();

        for (SystemContactRecord.Item item : record.getItems()) {
            if (!systemItemValueToIdMap.containsKey(item.value)) {
                addContactItem(ops, record.getId(), item.mimeType, item.value, item.itemType);
            } else {
                updateContactItemBasicValues(ops, systemItemValueToIdMap.get(item.value), item.mimeType, item.value, item.itemType);
                // Removing each matched entry leaves in the map only the stored rows to delete
                // below. A value listed twice in the record is therefore updated once and then
                // inserted a second time.
                systemItemValueToIdMap.remove(item.value);
            }
        }

        // Items left over no longer exist in the system contact
        for (Map.Entry<String, Long> entry : systemItemValueToIdMap.entrySet()) {
            String value = entry.getKey();
            long id = entry.getValue();
            ops.add(ContentProviderOperation.newDelete(CONTACT_ITEMS_CONTENT_URI)
                            .withSelection("_id=?", new String[] { Long.toString(id) }).build());

            // This path normalizes the raw value with Utils.normalizePhoneNumber before reporting
            // it, whereas removeContact reports search_value or the raw value as stored.
            value = Utils.normalizePhoneNumber(value);
            RelatedTablesUpdater.getCallLogUpdater().addDeletionReplacement(value);
        }
    }

    /**
     * Writes only the four basic columns; is_callable, the rate columns and search_value stay NULL
     * until updateContactItem fills them.
     */
    private static void addContactItem(List<ContentProviderOperation> ops, long id, int mimeType, String value, int itemType) {
        ContentValues values = new ContentValues(4);
        values.put("contact_id", id);
        values.put("mimetype", mimeType);
        values.put("value", value);
        values.put("type", itemType);

        ops.add(ContentProviderOperation.newInsert(CONTACT_ITEMS_CONTENT_URI).withValues(values).build());
    }

    /**
     * Rewrites mimetype, value and type of an existing item by _id and leaves its callable, rate
     * and search_value columns as they are.
     */
    private static void updateContactItemBasicValues(List<ContentProviderOperation> ops, long id, int mimeType, String value, int itemType) {
        ContentValues values = new ContentValues(3);

        values.put("mimetype", mimeType);
        values.put("value", value);
        values.put("type", itemType);

        ops.add(ContentProviderOperation.newUpdate(CONTACT_ITEMS_CONTENT_URI).withValues(values)
                .withSelection("_id=?", new String[] { Long.toString(id) }).build());
    }

    /**
     * Returns a map from each contact _id to its stored data_hash; an empty table gives an empty
     * map.
     */
    public static Map<Long, Integer> getContactHashes(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTACTS_CONTENT_URI, HASH_PROJECTION, null, null, null);

        try {
            Map<Long, Integer> result = new HashMap<Long, Integer>();

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int hash = cursor.getInt(1);
                result.put(id, hash);
            }

            return result;
        } finally {
            cursor.close();
        }
    }

	/**
	 * Queues one item update per match record, then the contact-level updates computed over the
	 * same set, so the contact updates come after the item updates in the list.
	 */
	public static void updateContactData(List<ContentProviderOperation> ops, long id, Set<ContactMatchRecord> records) {
		for (ContactMatchRecord item : records) {
			updateContactItem(ops, item);
		}

		fillCyneniaFieldsForContact(ops, id, records);
	}

    /**
     * Builds one update for the item selected by the record's uid and exact value. is_callable is
     * written on every call, and the rate columns only for parts that parse. search_value is
     * written only when a normalized value exists, and in that case the call-log updater learns
     * which uid and value map to that normalized number.
     */
    private static void updateContactItem(List<ContentProviderOperation> ops, ContactMatchRecord contactItem) {
        ContentValues values = new ContentValues();

        fillUpPstnCallRateFields(contactItem, values);
        fillUpCallRateFields(contactItem, values);

        values.put("is_callable", contactItem.isCallable() ? "1" : "0");

        if (contactItem.hasNormalizedValue()) {
            values.put("search_value", contactItem.getNormalizedValue());
            RelatedTablesUpdater.getCallLogUpdater().addAdditionReplacement(contactItem.getUid(),
                                                                                        contactItem.getContactValue(),
                                                                                        contactItem.getNormalizedValue());
        }

        // If no stored item has exactly this contact id and value, the update matches no rows and
        // changes nothing.
        ops.add(ContentProviderOperation.newUpdate(CONTACT_ITEMS_CONTENT_URI)
                .withValues(values)
                .withSelection(WHERE_CLAUSE_1, new String[] { Long.toString(contactItem.getUid()), contactItem.getContactValue() })
                .build());
    }

    /**
     * Splits getCallRate() on commas into country, rate and currency. Example: "US,0.02,USD"
     * writes country=US, call_rate=0.02 and currency=USD. "0.02,USD" has two parts and writes
     * nothing, and so does "US,0.02,", because split drops the trailing empty part. In "US,,USD"
     * the empty rate is skipped, so the stored call_rate keeps its earlier value.
     */
    private static void fillUpCallRateFields(ContactMatchRecord contactItem, ContentValues values) {
        if (!Strings.isEmpty(contactItem.getCallRate())) {
            String callRateValue = null;
            String callRateCountry = null;
            String callRateCurrency = null;

            // Format: country,rate,currency
            String[] components = contactItem.getCallRate().split(",");

            if (components.length == 3) {
                callRateCountry = components[0];
                callRateValue = components[1];
                callRateCurrency = components[2];
            }

            if (Strings.hasContent(callRateCountry)) {
                values.put("country", callRateCountry);
            }

            if (Strings.hasContent(callRateValue)) {
                values.put("call_rate", callRateValue);
            }

            if (Strings.hasContent(callRateCurrency)) {
                values.put("currency", callRateCurrency);
            }
        }
    }

    /**
     * Works like fillUpCallRateFields for the PSTN rate, but leaves parsing to
     * Utils.parseCallRate. A null result writes nothing; otherwise indexes 0 to 2 are read as
     * country, rate and currency.
     */
    private static void fillUpPstnCallRateFields(ContactMatchRecord contactItem, ContentValues values) {
        if (!Strings.isEmpty(contactItem.getCallRatePSTN())) {
            String callRateValue = null;
            String callRateCountry = null;
            String callRateCurrency = null;

            String[] components = Utils.parseCallRate(contactItem.getCallRatePSTN());

            if (components != null) {
                callRateCountry = components[0];
                callRateValue = components[1];
                callRateCurrency = components[2];
            }

            if (Strings.hasContent(callRateCountry)) {
                values.put("country_pstn", callRateCountry);
            }

            if (Strings.hasContent(callRateValue)) {
                values.put("call_rate_pstn", callRateValue);
            }

            if (Strings.hasContent(callRateCurrency)) {
                values.put("currency_pstn", callRateCurrency);
            }
        }
    }

    /**
     * Among the PSTN rates that Utils.parseCallRate accepts, picks the one whose rate parses to
     * the smallest float and caches its original string, country and currency on the contact row.
     * Example: rates 0.05 and 0.012 select "0.012". A rate string that doesn't parse counts as
     * Float.MAX_VALUE and so is never selected, and on a tie the record met first in the set's
     * iteration order wins.
     */
    private static void fillCyneniaFieldsForContact(List<ContentProviderOperation> ops, long id, Set<ContactMatchRecord> records) {
        float callRateFloatMin = Float.MAX_VALUE;
        String callRateMin = null;
        String callRateCountryMin = null;
        String callRateCurrencyMin = null;

        for (ContactMatchRecord record : records) {
            String[] components = Utils.parseCallRate(record.getCallRatePSTN());

            if (components != null) {
                String countryCode = components[0];
                String callRateString = components[1];
                String currency = components[2];

                float callRate = Float.MAX_VALUE;

                try {
                    callRate = Float.parseFloat(callRateString);
                } catch (Throwable throwable) {
                }

                if (callRate < callRateFloatMin) {
                    callRateFloatMin = callRate;
                    callRateMin = callRateString;

                    callRateCountryMin = countryCode;
                    callRateCurrencyMin = currency;
                }
            }
        }

        // The contact is marked callable only when at least one rate parsed to a number below
        // Float.MAX_VALUE. Otherwise only is_callable_user is set to 0, and the cached rate
        // columns keep their earlier values.
        if (callRateFloatMin < Float.MAX_VALUE) {
            setupMinCallRate(ops, id, callRateMin, callRateCountryMin, callRateCurrencyMin);
            appendContactCallableOp(ops, id, true);
        } else {
            appendContactCallableOp(ops, id, false);
        }
    }

    /**
     * All four columns go into one update keyed by the contact _id.
     */
    private static void setupMinCallRate(List<ContentProviderOperation> ops, long id, String callRate, String callRateCountry, String callRateCurrency) {
        ContentValues values = new ContentValues(4);
        values.put("is_callable_user", "1");
        values.put("cached_min_rate", callRate);
        values.put("cached_country", callRateCountry);
        values.put("cached_currency", callRateCurrency);

        ops.add(ContentProviderOperation.newUpdate(CONTACTS_CONTENT_URI)
                .withValues(values)
                .withSelection("_id=?", new String[] { Long.toString(id) }).build());
    }

    private static void appendContactCallableOp(List<ContentProviderOperation> ops, long id, boolean isCallable) {
        ops.add(ContentProviderOperation.newUpdate(CONTACTS_CONTENT_URI)
                .withValue("is_callable_user", isCallable ? "1" : "0")
                .withSelection("_id=?", new String[] { Long.toString(id) }).build());
    }

    /**
     * Applies its single update at once as a batch sent to the "com.cynenia.contacts" authority;
     * failures surface as the declared exceptions.
     */
    public static void setContactFavorite(Context context, long id, boolean isFavorite)
            throws RemoteException, OperationApplicationException {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        appendContactFavoriteOp(ops, id, isFavorite);

        context.getContentResolver().applyBatch("com.cynenia.contacts", ops);
	}

    private static void appendContactFavoriteOp(List<ContentProviderOperation> ops, long id, boolean isFavorite) {
        ops.add(ContentProviderOperation.newUpdate(CONTACTS_CONTENT_URI)
                .withValue("is_favorite_user", isFavorite ? "1" : "0")
                .withSelection("_id=?", new String[] { Long.toString(id) }).build());
    }

	/**
	 * Deletes every row of both tables immediately, outside any batch, because the selection is
	 * null.
	 */
	public static void wipeContacts(Context context) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(CONTACTS_CONTENT_URI, null, null);
		resolver.delete(CONTACT_ITEMS_CONTENT_URI, null, null);
	}

	/**
	 * Both print methods query every column of every row, pass the cursor to
	 * Utils.printCursorContents and then close it.
	 */
	public static void printContacts(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CONTACTS_CONTENT_URI, null, null, null, null);
		Utils.printCursorContents(cursor);
		cursor.close();
	}

	public static void printContactItems(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CONTACT_ITEMS_CONTENT_URI, null, null, null, null);
		Utils.printCursorContents(cursor);
		cursor.close();
	}

    /**
     * A value containing '@' is returned unchanged; otherwise every non-digit is removed and a
     * leading '+' is put back. Example: "+1 (555) 010-9999" becomes "+15550109999", and "555-0100"
     * becomes "5550100". value must not be null.
     */
    public static String getCorrectedSearchValue(String value) {
        // E-mail addresses are kept as is; phone numbers keep only digits and a leading '+'
        if (!value.contains("@")) {
            String adjustedValue = value.replaceAll("\\D", "");

            if (Strings.hasContent(value) && value.startsWith("+")) {
                adjustedValue = "+" + adjustedValue;
            }

            value = adjustedValue;
        }

        return value;
    }

    /**
     * Appends the number to the exact-match URI and returns the contact _id from the first row, or
     * -1 for a null number or when no row matches. How the number is matched is up to the
     * provider.
     */
    public static long findContactIdByPhoneNumber(ContentResolver resolver, String phoneNumber) {
        if (phoneNumber == null) {
            return -1;
        }

        Uri uri = Uri.withAppendedPath(CyneniaContactsProvider.CONTACT_BY_PHONE_NUMBER_EXACT_URI, phoneNumber);
        Cursor cursor = resolver.query(uri, new String[] { "contacts._id" }, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return -1;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Does the same lookup as findContactIdByPhoneNumber, but reads the first row's detail columns
     * into a ContactDetails that keeps the queried number, not a stored one. A null number, no row
     * or any exception while reading gives null.
     */
    @Nullable
    public static ContactDetails findContactDetailsByPhoneNumber(@NotNull ContentResolver resolver,
                                                                 @Nullable String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }

        Uri uri = Uri.withAppendedPath(CyneniaContactsProvider.CONTACT_BY_PHONE_NUMBER_EXACT_URI, phoneNumber);
        Cursor cursor = resolver.query(uri, CONTACT_DETAILS_PROJECTION, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                String displayName = cursor.getString(1);
                int photoId = cursor.getInt(2);
                int numberType = cursor.getInt(3);

                return new ContactDetails(id, phoneNumber, displayName, photoId, numberType);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads call_rate of the item matching contactId and the exact value, then parses it as a
     * double. No row, a NULL column or text that doesn't parse gives NaN, so callers must test
     * with Double.isNaN, since NaN never equals itself.
     */
    public static double getItemCallRate(ContentResolver resolver, long contactId, String phoneNumber) {
        Cursor cursor = resolver.query(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI,
                                       new String[]{"call_rate"},
                                       CALL_RATE_WHERE,
                                       new String[]{Long.toString(contactId), phoneNumber}, null);
        try {
            if (cursor.moveToFirst()) {
                String stringValue = cursor.getString(0);

                try {
                    return Double.parseDouble(stringValue);
                } catch (NumberFormatException | NullPointerException ignored) {
                }
            }
        } finally {
            cursor.close();
        }

        return Double.NaN;
    }

    /**
     * Does the same lookup for the PSTN rate and returns it paired with its currency code. When
     * there is no usable rate it returns null instead of NaN, and the currency may be null even
     * when the rate parses.
     */
    public static Pair<Double, String> getItemCallRatePstn(ContentResolver resolver, long contactId, String phoneNumber) {
        Cursor cursor = resolver.query(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI,
                new String[]{"call_rate_pstn",
                        "currency_pstn"},
                CALL_RATE_WHERE,
                new String[]{Long.toString(contactId), phoneNumber}, null);
        try {
            if (cursor.moveToFirst()) {
                String stringValue = cursor.getString(0);
                String currencyCode = cursor.getString(1);

                try {
                    return new Pair<>(Double.parseDouble(stringValue), currencyCode);
                } catch (NumberFormatException | NullPointerException ignored) {
                }
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Reads the cheapest rate cached on the contact row by fillCyneniaFieldsForContact, or returns
     * NaN when there is none.
     */
    public static double getContactCallRate(ContentResolver resolver, long contactId) {
        Cursor cursor = resolver.query(CyneniaContactsProvider.CONTACTS_CONTENT_URI,
                new String[]{"cached_min_rate"},
                "_id=?",
                new String[]{Long.toString(contactId)}, null);

        try {
            if (cursor.moveToFirst()) {
                String stringValue = cursor.getString(0);

                try {
                    return Double.parseDouble(stringValue);
                } catch (NumberFormatException | NullPointerException ignored) {
                }
            }
        } finally {
            cursor.close();
        }

        return Double.NaN;
    }
}
